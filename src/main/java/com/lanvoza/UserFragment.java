/*
 * Shows one tab of the user's contacts, either followed users ("SUIVIS") or blocked users
 * ("BLOQUES"), depending on the tab type kept in the fragment arguments. Once the views are bound,
 * init requests the first page from UserApi and sets up the RecyclerView with a UserAdapter. The
 * adapter's row callbacks confirm an unfollow or unblock in a dialog, or open a profile. Every
 * page comes back through apiResult, where isLoadingMore decides whether it replaces the list (and
 * reinstalls scroll paging and pull-to-refresh) or is appended to it. The shared parameters map
 * carries the page number between these calls.
 */
package com.lanvoza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvoza.adapter.UserAdapter;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.CommentInterface;
import com.lanvoza.model.User;
import com.lanvoza.receiver.CommentBroadcastReceiver;
import com.lanvoza.tools.IBLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;

//Fragment utilisé dans UsersActivity
public class UserFragment extends Fragment implements ApiDelegate<ArrayList<User>>, CommentInterface {

    private static final String LOGTAG = "IB-UserFragment";

    private String typeOnglet; //Valeurs possibles SUIVIS ou BLOQUES
    /**
     * Set to true only by the scroll listener just before it requests a page, so that the result
     * is appended. It stays true after that page arrives and only goes back to false through init
     * or pull-to-refresh, which makes the next result replace the list.
     */
    private boolean isLoadingMore;

    private UserApi userApi = new UserApi();
    /**
     * Request map shared by every list call in this fragment. Scroll paging puts "page" in it and
     * pull-to-refresh removes it. init sends it as it is, so a stale page would go along with a
     * later init.
     */
    private HashMap<String, Object> parameters = new HashMap<>();

    private IBLinearLayoutManager linearLayout;
    private UserAdapter adapter;

    private CommentBroadcastReceiver commentBroadcastReceiver;

    /**
     * Kept so that a replacing result can detach the previous paging listener before it adds a new
     * one. Without this, each refresh would stack another listener and send duplicate page
     * requests.
     */
    private RecyclerView.OnScrollListener scrollListener;

    RecyclerView recyclerViewUser;

    SwipeRefreshLayout swipeContainerUser;

    LinearLayout noUser;

    TextView textViewNoUser;

    ProgressBar progressBarUser;

    /**
     * Falls back to the "typeOnglet" argument when the field is empty, for example on an instance
     * built without the setter, such as one from the builder. init calls equals on the result, so
     * one of the two must be set before the views are bound.
     */
    public String getTypeOnglet() {
        if (typeOnglet == null && getArguments() != null) {
            typeOnglet = getArguments().getString("typeOnglet");
        }
        return typeOnglet;
    }

    public void setTypeOnglet(String typeOnglet) {
        this.typeOnglet = typeOnglet;
    }

    /**
     * Returns the generated subclass so that views get bound and init() runs. The tab type is put
     * in a field and also in the fragment arguments, so it survives recreation.
     */
    public static UserFragment_ newInstance(String typeOnglet) {
        UserFragment_ f = new UserFragment_();
        f.setTypeOnglet(typeOnglet);
        Bundle args = new Bundle();
        args.putString("typeOnglet", typeOnglet);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers at most once per instance, with this fragment as the receiver's
        // CommentInterface target. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        // onDestroy unregisters it.
        if (commentBroadcastReceiver == null) {
            commentBroadcastReceiver = new CommentBroadcastReceiver(this);
            IntentFilter intf = new IntentFilter("com.lanvoza.UPDATE_COMMENT_UI");
            getActivity().registerReceiver(commentBroadcastReceiver, intf, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (commentBroadcastReceiver != null) {
            getActivity().unregisterReceiver(commentBroadcastReceiver);
        }
    }

    /**
     * Runs each time the view is bound, so a recreated view sends a new first request and gets a
     * new adapter and layout manager. Any tab type other than the two values sends no request.
     */
    public void init() {
        isLoadingMore = false; //Pas de chargement d'éléments suplémentaires

        //Appel à l'API afin de récupérer la liste des utilisateurs
        if (getTypeOnglet().equals("SUIVIS")) {
            userApi.follow_list(parameters, this);
        }

        if (getTypeOnglet().equals("BLOQUES")) {
            userApi.blocked_list(parameters, this);
        }

        //Adapter et Layout de la RecyclerView
        final Context context = App.getContext();
        final Activity activity = getActivity();
        linearLayout = new IBLinearLayoutManager(context);
        // The tab type goes to the adapter so it can match its rows to the list shown. The
        // listener below handles taps; a plain item click does nothing.
        adapter = new UserAdapter(context, this.getTypeOnglet(), new UserAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(Object item, int position) {
            }

            @Override
            public void onUnFollowClick(final User user) {
                final CommentApi commentApi = new CommentApi();
                // The confirmation title is filled with the user's name. Only the positive button
                // calls the API; the negative button just closes the dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(context.getResources().getString(R.string.confirmUnfollow, user.getUsername()))
                        .setNegativeButton(context.getResources().getString(R.string.No), (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton(context.getResources().getString(R.string.unfollow), (dialog, which) -> {
                            commentApi.followUser(Integer.valueOf(user.getId()), new ApiDelegate() {
                                @Override
                                public void apiResult(Object result) {
                                    // On success the row leaves the list. Once none are left (the
                                    // header row stays), the empty-list message replaces it.
                                    adapter.removeItem(user);
                                    activity.runOnUiThread(() -> {
                                        if (adapter.getItemCount() == 1) {
                                            showMessage();
                                        } else {
                                            noUser.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void apiError(int code, String msg) {
                                    activity.runOnUiThread(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
                                }
                            });
                        });
                // Posted to the UI thread so the dialog is shown correctly whichever thread calls
                // this callback.
                activity.runOnUiThread(() -> builder.show());
            }

            @Override
            public void onUnBlockClick(final User user) {
                final CommentApi commentApi = new CommentApi();
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(context.getResources().getString(R.string.confirmUnblock, user.getUsername()))
                        .setNegativeButton(context.getResources().getString(R.string.No), (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton(context.getResources().getString(R.string.unblock), (dialog, which) -> {
                            // Confirming follows the same path as unfollow: on success the row is
                            // removed and the empty message appears once only the header row is
                            // left, and any error is shown as a long toast.
                            commentApi.blockUser(Integer.valueOf(user.getId()), new ApiDelegate() {
                                @Override
                                public void apiResult(Object result) {
                                    adapter.removeItem(user);
                                    activity.runOnUiThread(() -> {
                                        if (adapter.getItemCount() == 1) {
                                            showMessage();
                                        } else {
                                            noUser.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void apiError(int code, String msg) {
                                    activity.runOnUiThread(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
                                }
                            });
                        });

                activity.runOnUiThread(() -> builder.show());
            }

            @Override
            public void onOpenProfile(User user) {
                // Passes the tapped User as a Serializable extra under "profil" to the profile
                // screen.
                Intent intent = new Intent(UserFragment.this.getContext(), FicheProfilActivity_.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("profil", user);
                intent.putExtras(bundle);
                UserFragment.this.startActivity(intent);
            }
        });

        recyclerViewUser.setAdapter(adapter);
        recyclerViewUser.setLayoutManager(linearLayout);
        // Tells the RecyclerView that item changes never alter its own size, so adding or removing
        // rows doesn't trigger a full re-layout of the list's bounds.
        recyclerViewUser.setHasFixedSize(true);
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerViewUser.addItemDecoration(divider);
    }

    //Résultat de l'API : liste initiale ou page supplémentaire
    @Override
    public void apiResult(ArrayList<User> users) {
        Context context = App.getContext();
        final Activity activity = getActivity();
        final ArrayList<Object> list = new ArrayList<>(users);
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (recyclerViewUser == null) {
                return;
            }
            // Replacing mode, used for the first load and for refreshes: the empty message is
            // hidden, the rows are swapped, and paging and refresh are wired again.
            if (!isLoadingMore) {
                noUser.setVisibility(View.GONE);

                adapter.setItems(list);

                if (scrollListener != null) {
                    recyclerViewUser.removeOnScrollListener(scrollListener);
                }
                scrollListener = new RecyclerViewScrollListener(linearLayout) {
                    @Override
                    public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
                        // No page is requested while the list is empty. Otherwise the page number
                        // from the listener is stored, for example 2 gives {page=2}, and
                        // isLoadingMore is set before the call so that apiResult appends the
                        // result.
                        if (totalItemCount == 0)
                            return;

                        parameters.put("page", page);
                        isLoadingMore = true;
                        //Appel à l'API afin de récupérer la liste des utilisateurs
                        if (getTypeOnglet().equals("SUIVIS")) {
                            userApi.follow_list(parameters, UserFragment.this);
                        }

                        if (getTypeOnglet().equals("BLOQUES")) {
                            userApi.blocked_list(parameters, UserFragment.this);
                        }
                    }
                };
                recyclerViewUser.addOnScrollListener(scrollListener);

                // Resets to replacing mode and drops "page" so that the server returns the first
                // page again. The spinner is hidden as soon as the request is sent, not when the
                // result arrives.
                swipeContainerUser.setOnRefreshListener(() -> {
                    isLoadingMore = false;
                    //Suppression des paramètres page inutiles
                    parameters.remove("page");

                    //Appel à l'API afin de récupérer la liste des utilisateurs
                    if (getTypeOnglet().equals("SUIVIS")) {
                        userApi.follow_list(parameters, this);
                    }

                    if (getTypeOnglet().equals("BLOQUES")) {
                        userApi.blocked_list(parameters, this);
                    }

                    swipeContainerUser.setRefreshing(false);
                });
            } else {
                // Appending mode: a scroll-triggered page is added after the existing rows.
                adapter.addItems(list);
            }
        });
    }

    @Override
    public void apiError(int code, final String msg) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (!isLoadingMore) {
                    if (code == -1) {
                        showMessage();
                    }
                }
            });
        }
    }

    //Message lorsqu'il n'y a aucun utilisateur
    private void showMessage() {
        if (progressBarUser == null) {
            return;
        }
        progressBarUser.setVisibility(View.GONE);
        noUser.setVisibility(View.VISIBLE);
        textViewNoUser.setVisibility(View.VISIBLE);
    }

    @Override
    public void follow(int userId, boolean follow) {
        adapter.follow(userId, follow);
    }

    @Override
    public void blockUser(int userId, boolean blocked) {
        // Passes a block-state change for a user id on to the adapter, with the same requirement
        // that init has run.
        adapter.blockUser(userId, blocked);
    }

    @Override
    public void blockMessage(String message, boolean blocked) {
        //Pas de bloquage d'un message => Pas besoin de cette fonction
    }
}
