/*
 * Passes only for a connected user who has a matching survey entry that is active, not yet
 * completed, and carries a user key.
 */
package com.lanvoza.model;

import com.lanvoza.App;
import com.lanvoza.tools.UserUtils;

class HomeCarouselSondageCondition implements HomeCarouselConditionsInterface {

    private String sondageId;

    public HomeCarouselSondageCondition(String sondageId) {
        this.sondageId = sondageId;
    }

    @Override
    public boolean isValid() {
        final UserUtils userUtils = UserUtils.getInstance(App.getContext());

        if (!userUtils.isConnect()) {
            return false;
        }

        final User current_user = userUtils.getUser();

        if (current_user.getSondages().size() == 0) {
            return false;
        }

        for (Sondage sondage: current_user.getSondages()) {
            // The id must equal sondageId, and every other flag must agree on the same entry. A
            // completed or inactive copy of the survey does not count.
            if (sondage.getId().equals(this.sondageId) && sondage.getIs_active() && !sondage.getIs_completed() && sondage.getUser_key() != null) {
                return true;
            }
        }

        return false;
    }
}
