/*
 * Passes when the user's current connection state matches the expected one, so a condition built
 * with false targets signed-out users only.
 */
package com.lanvoza.model;

import com.lanvoza.App;
import com.lanvoza.tools.UserUtils;

class HomeCarouselSignedInCondition implements HomeCarouselConditionsInterface {
    boolean is_connected;

    public HomeCarouselSignedInCondition(boolean is_connected) {
        this.is_connected = is_connected;
    }

    @Override
    public boolean isValid() {
        boolean isConnected = UserUtils.getInstance(App.getContext()).isConnect();
        return this.is_connected == isConnected;
    }
}
