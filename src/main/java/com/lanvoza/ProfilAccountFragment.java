/*
 * Builds the signed-in user's account menu in a RecyclerView and sends each tapped entry to its
 * screen, or logs the user out. init reads the connected user from the UserUtils singleton and
 * builds a fixed list of ItemMenu entries, each with an action tag. It wires an adapter whose
 * click callback switches on those tags, installs a divider decoration and swaps the loader for
 * the result panel. onResume later pushes changed notification and photo counts into the adapter,
 * and builds the menu if init found no signed-in user.
 */
package com.lanvoza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.AccountMenuAdapter;
import com.lanvoza.model.User;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.ItemMenu;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;

public class ProfilAccountFragment extends Fragment {

    private final String LOGTAG = "IB-"+this.getClass().getSimpleName();

    private Context mContext;

    LinearLayout loader;

    LinearLayout linearLayoutResult;

    RecyclerView recyclerViewAccountMenu;

    private User user;

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Set only in init, which must have run before onResume reads it.
     */
    private UserUtils userUtils;

    /**
     * Captured in init only while a user is signed in; onResume treats null as "menu not built
     * yet" and calls init.
     */
    private User userConnected;

    private AccountMenuAdapter menuAdapter;

    /**
     * Last counts pushed to the adapter; onResume compares the user's current counts with them so
     * the list is redrawn only when a count changed. Both start at 0, so the photos entry is first
     * built with "0".
     */
    private int notificationCount = 0;
    private int nbUploadPhoto = 0;

    /**
     * Does nothing when no user is signed in, leaving the loader visible. Each call builds a fresh
     * adapter and adds a divider decoration to the current RecyclerView.
     */
    public void init() {
        userUtils = UserUtils.getInstance(getActivity());
        if(userUtils.isConnect()){
            userConnected = userUtils.getUser();
            // List order is display order; the third argument is the action tag the click switch
            // matches, and the fourth carries the count shown for photos and notifications.
            ArrayList items = new ArrayList<>();
            items.add(new ItemMenu(getResources().getString(R.string.connectionInformation), R.drawable.ic_lock_phone_grey__32, "INFOS"));
            items.add(new ItemMenu(getResources().getString(R.string.editProfile), R.drawable.ic_edit_grey__32, "PROFILE"));
            items.add(new ItemMenu(getResources().getString(R.string.managerPhoto), R.drawable.ic_photo_grey__48, "PHOTOS", String.valueOf(nbUploadPhoto)));
            items.add(new ItemMenu(getResources().getString(R.string.notifications), R.drawable.ic_bell_grey__32, "NOTIFICATIONS", String.valueOf(userConnected.getNotificationCount())));
            items.add(new ItemMenu(getResources().getString(R.string.myFollows), R.drawable.ic_product_follow_grey__32, "FOLLOWED"));
            items.add(new ItemMenu(getResources().getString(R.string.myUsers), R.drawable.ic_users_follow_block_grey__32, "USERS"));
            items.add(new ItemMenu(getResources().getString(R.string.myRestriction), R.drawable.ic_chemistry_forbidden_grey__32, "RESTRICTIONS"));
            items.add(new ItemMenu(getResources().getString(R.string.logout), R.drawable.ic_logout_grey__32, "LOGOUT"));
            items.add(new ItemMenu(""));
            items.add(new ItemMenu(getResources().getString(R.string.deleteMyAccount), null, "DELETE"));
            // The callback receives the tapped ItemMenu and switches on its action tag; a tag with
            // no matching case does nothing.
            menuAdapter = new AccountMenuAdapter(getContext(), items, item -> {
                switch (((ItemMenu) item).getAction()) {
                    case "INFOS":
                        startActivity(new Intent(getContext(), AccountInfoActivity_.class));
                        break;
                    case "PROFILE":
                        startActivity(new Intent(getContext(), EditProfilActivity_.class));
                        break;
                    case "PHOTOS":
                        startActivity(new Intent(getContext(), ManagerPhotosActivity_.class));
                        break;
                    case "NOTIFICATIONS":
                        startActivity(new Intent(getContext(), NotificationCenterActivity_.class));
                        break;
                    case "FOLLOWED":
                        startActivity(new Intent(getContext(), FollowedActivity_.class));
                        break;
                    case "USERS":
                        startActivity(new Intent(getContext(), UsersActivity_.class));
                        break;
                    case "RESTRICTIONS":
                        startActivity(new Intent(getContext(), RestrictionActivity_.class));
                        break;
                    case "DONATION":
                        Tools.openCustomIntent(getContext(),Constants.URL_DONATION, false);
                        break;
                    case "LOGOUT":
                        // Clears the session, raises the shared REFRESH_HOME flag so the home
                        // screen reloads, finishes the host and restarts HomeActivity_. The intent
                        // is built from the application context, which outlives the finishing
                        // host, and FLAG_ACTIVITY_CLEAR_TOP brings an existing home instance in
                        // the task forward by removing the activities above it.
                        userUtils.logout();
                        Constants.REFRESH_HOME = true;
                        getActivity().finish();
                        Intent intent = new Intent(getActivity().getApplicationContext(), HomeActivity_.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    case "SETTINGS":
                        startActivity(new Intent(getContext(), ParametersActivity_.class));
                        break;
                    case "DELETE":
                        // Opens the first account-deletion step for a result, tagged with request
                        // code 2.
                        startActivityForResult(new Intent(getContext(), AccountDeleteStep1Activity_.class),2);
                        break;
                }
            });

            recyclerViewAccountMenu.setAdapter(menuAdapter);
            recyclerViewAccountMenu.setLayoutManager(new LinearLayoutManager(getContext()));

            //setup Separation bar
            DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL) {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Worked example: with 10 items and a header at position 8, positions 7 and 8
                    // get empty offsets and every other row gets the divider's height. For
                    // position 9 the next-item check is skipped because 9 + 1 equals the item
                    // count, so only its own type is tested. The cast requires this RecyclerView
                    // to hold an AccountMenuAdapter.
                    int position = parent.getChildAdapterPosition(view);
                    AccountMenuAdapter myAdapter = (AccountMenuAdapter) parent.getAdapter();
                    // no divider around header items (view type 1)
                    if (((position + 1) < myAdapter.getItemCount()
                            && myAdapter.getItemViewType(position + 1) == ItemMenu.HEADER)
                            || myAdapter.getItemViewType(position) == ItemMenu.HEADER) {
                        outRect.setEmpty();
                    } else {
                        // DividerItemDecoration's default for VERTICAL reserves the drawable's
                        // intrinsic height below the row.
                        super.getItemOffsets(outRect, view, parent, state);
                    }
                }
            };
            // super.getItemOffsets sizes each row's gap from this drawable, so it must be set
            // before the first layout.
            itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
            recyclerViewAccountMenu.addItemDecoration(itemDecoration);

            // Reached only once the menu is wired; while signed out the loader stays on screen.
            loader.setVisibility(View.GONE);
            linearLayoutResult.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // menuAdapter is null until init has built the menu; otherwise its clicked flag is cleared
        // each time the fragment returns to the foreground.
        if(menuAdapter != null){
            menuAdapter.setItemClicked(false);
        }
        if(userUtils.isConnect()) {
            // Covers a user who signed in after the view was bound, when init had skipped
            // everything.
            if (userConnected == null) {
                init();
            }
            boolean refresh = false;
            // Example: notificationCount is 0 and the user now reports 3, so the field becomes 3,
            // the notifications entry is set to "3" and refresh is raised. init took that entry's
            // count straight from the user, so this first comparison can write the same value
            // again.
            if (userConnected.getNotificationCount() != notificationCount) {
                notificationCount = userConnected.getNotificationCount();
                // onResume runs on the main thread, where runOnUiThread executes at once, so both
                // count updates finish before the single notifyDataSetChanged below. updateCount
                // finds the entry by its label text, so it must use the same string resource as
                // init.
                getActivity().runOnUiThread(() -> menuAdapter.updateCount(getResources().getString(R.string.notifications), String.valueOf(notificationCount)));
                refresh = true;
            }
            if (userConnected.getUploadPhotoCount() != nbUploadPhoto) {
                nbUploadPhoto = userConnected.getUploadPhotoCount();
                getActivity().runOnUiThread(() -> menuAdapter.updateCount(getResources().getString(R.string.managerPhoto), String.valueOf(nbUploadPhoto)));
                refresh = true;
            }
            // One redraw covers both counts.
            if(refresh){
                getActivity().runOnUiThread(() -> menuAdapter.notifyDataSetChanged());
            }
        }
    }
}
