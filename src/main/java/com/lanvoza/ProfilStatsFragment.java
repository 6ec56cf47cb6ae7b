/*
 * Shows five counters from the user's stats map in text views; init needs setUser called and the
 * views bound first, and each of the five keys must be present in getStats().
 */
package com.lanvoza;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanvoza.model.StatCount;
import com.lanvoza.model.User;

public class ProfilStatsFragment extends Fragment {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    TextView textViewCountPhotos;
    TextView textViewCountContributions;
    TextView textViewCountFollowers;
    TextView textViewCountSubscriptions;
    TextView textViewCountComments;

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void init() {
        textViewCountPhotos.setText(user.getStats().get("count_photos").getFormatted());
        textViewCountContributions.setText(user.getStats().get("count_contribute").getFormatted());
        textViewCountFollowers.setText(user.getStats().get("count_followers").getFormatted());
        // The count_following entry fills the subscriptions field.
        textViewCountSubscriptions.setText(user.getStats().get("count_following").getFormatted());
        textViewCountComments.setText(user.getStats().get("count_comments").getFormatted());
    }
}
