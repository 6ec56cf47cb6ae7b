/*
 * Shows either the browsing history (type 0) or the favorites (type 1) in one RecyclerView,
 * loading pages through an HFApi and getting them back through its own apiResult and apiError
 * callbacks. init picks the API from type and starts the first load, then wires the divider,
 * swipe-to-delete and endless scrolling; onStart calls it again when sign-in state or the history
 * setting changes. apiResult either shows a category list or builds an item adapter, and the
 * shared isLoadingMore flag decides whether a result is appended or replaces the list. setType
 * must run before init, and the host activity must implement HFDelegate.
 */
package com.lanvoza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvoza.adapter.CategoryFavoriteAdapter;
import com.lanvoza.adapter.HFAdapter;
import com.lanvoza.adapter.ViewHolderHeaderFavorite;
import com.lanvoza.api.FavoritesApi;
import com.lanvoza.api.HFApi;
import com.lanvoza.api.HistoryApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.HFDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.FavoritesCategory;
import com.lanvoza.model.HFApiResult;
import com.lanvoza.model.History;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.tools.FavoriteSearchBuilder;
import com.lanvoza.tools.HFUtils;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements ApiDelegate so it can pass itself to hfApi.get and hfApi.list. View changes made from
 * its callbacks are posted through runOnUiThread.
 */
public class HFFragment extends Fragment implements ApiDelegate<HFApiResult<ArrayList<HistoryFavorites>, ArrayList<FavoritesCategory>>> {

    private final String LOGTAG = "IB-"+getClass().getSimpleName();

    private HFApi hfApi;
    private HFAdapter adapter;
    private CategoryFavoriteAdapter categoryFavoriteAdapter;
    /**
     * True only while a scroll-triggered page request is pending, so apiResult appends to the
     * current adapter instead of replacing it. Filtering, refresh, category clicks and back clicks
     * set it to false before they request data.
     */
    private boolean isLoadingMore;
    private int type; // 0: Historique | 1: Favoris
    private boolean isUserSignedIn;
    /**
     * The "disable_history" setting as read by the last init. onStart compares it with the current
     * value to decide whether to rebuild the list.
     */
    private String isUserHistoryDisable;
    private HFDelegate hfDelegate;
    /**
     * Passed to each HFAdapter when it is created in apiResult. Setting it later does not change
     * an adapter that already exists.
     */
    private boolean fromRoutine = false;
    /**
     * Enables swipe-to-delete and load-more. It is false while the favorites category list is
     * shown and true once item results are shown.
     */
    private boolean mSwipable = true;
    /**
     * The last non-empty category list returned by the API. Category clicks, deletion and renaming
     * all change it in place.
     */
    private ArrayList<FavoritesCategory> favoritesCategories;
    /**
     * Filter state sent with every get request. For favorites, an empty category selection makes a
     * result with categories show the category list instead of the items.
     */
    private FavoriteSearchBuilder favoriteSearchBuilder = new FavoriteSearchBuilder();

    @ViewById LinearLayout noHF;
    @ViewById Button buttonLogin;
    @ViewById RecyclerView recyclerViewHF;
    @ViewById SwipeRefreshLayout swipeContainerHF;
    @ViewById ProgressBar progressBarHF;
    @ViewById Button buttonHistoryDisable1;
    @ViewById TextView textViewNoHF;
    /**
     * These three objects are kept in fields so that a repeated init can detach the previous ones
     * and avoid stacking duplicate listeners, decorations or touch helpers.
     */
    RecyclerViewScrollListener recyclerViewScrollListener;
    private RecyclerView.ItemDecoration itemDecoration;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Clears the adapters' clicked flags and re-enables the login button, which validBtClick
     * disabled before it opened the login screen.
     */
    public void onResume() {
        super.onResume();
        if(adapter != null) {
            adapter.setItemClicked(false);
        }
        if(categoryFavoriteAdapter != null) {
            categoryFavoriteAdapter.setItemClicked(false);
        }
        buttonLogin.setEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement HFDelegate. Category
        // filtering, editing and deletion all report to this delegate.
        hfDelegate = (HFDelegate) context;
    }

    /**
     * Runs after views are injected and again from onStart. For this reason each listener it
     * attaches first replaces the one from the previous call.
     */
    @AfterViews
    public void init() {

        isLoadingMore = false;

        final Activity activity = getActivity();
        // Snapshots of the sign-in state and the history setting, which onStart compares with the
        // current values.
        isUserSignedIn = UserUtils.getInstance(activity).isConnect();
        isUserHistoryDisable = UserUtils.getInstance(activity).getSettings("disable_history");

        final UserUtils userUtils = UserUtils.getInstance(App.getContext());

        if(this.type == 0) {
            hfApi = new HistoryApi();
        } else if(this.type == 1) {
            hfApi = new FavoritesApi();
        } else {
            // With a type other than 0 or 1, no API is created and no view setup happens, so hfApi
            // stays null.
            return;
        }

        // A signed-in user loads from the server for either type. A signed-out user only gets the
        // history, built from locally stored entries. Signed-out favorites request nothing here,
        // and onStart shows the message for that case.
        if(userUtils.isConnect()) {
            hfApi.get(userUtils.getId(), favoriteSearchBuilder, this);
        } else if (this.type == 0) {
            final HFUtils hfUtils = HFUtils.getInstance(activity);
            ArrayList<History> histories =  hfUtils.getHistories();
            if (histories.size() > 0) {
                hfApi.list(histories, this);
            } else {
                // With no local history there is nothing to send, so the empty-state message is
                // shown at once.
                showMessage();
            }
        }

        final IBLinearLayoutManager mLayoutManager = new IBLinearLayoutManager(activity);
        recyclerViewHF.setLayoutManager(mLayoutManager);
        recyclerViewHF.setHasFixedSize(true);

        // Both branches call the default offsets, so every row gets the standard vertical divider
        // whatever the adapter is.
        DividerItemDecoration itemDecorator = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL){
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                if(parent.getAdapter() instanceof HFAdapter) {
                    HFAdapter adapter = (HFAdapter) parent.getAdapter();
                    super.getItemOffsets(outRect, view, parent, state);
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };
        itemDecorator.setDrawable(getResources().getDrawable(R.drawable.divider));
        // Removes the decoration added by a previous init so that dividers are not drawn twice.
        if(itemDecoration != null) {
            recyclerViewHF.removeItemDecoration(itemDecoration);
        }
        itemDecoration = itemDecorator;
        recyclerViewHF.addItemDecoration(itemDecorator);

        // Drag directions are 0 and onMove returns false, so rows cannot be reordered. Rows can
        // only be swiped toward START.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START) {

            @Override
            public boolean isItemViewSwipeEnabled() {
                return mSwipable;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 makes favorite header rows unswipeable while other rows keep the
                // START direction.
                if(viewHolder instanceof ViewHolderHeaderFavorite) {
                    return 0;
                } else {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            // Draws the red background over the area the swipe has revealed, then the trash icon,
            // before the row itself is drawn at its offset. In left-to-right layouts the
            // background runs from right+dX to right. In right-to-left layouts it runs from left
            // to left+dX.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                Activity activity = getActivity();
                Drawable icon = getResources().getDrawable(R.drawable.ic_trash_white__32);
                int intrinsicWidth = icon.getIntrinsicWidth();
                Integer intrinsicHeight = icon.getIntrinsicHeight();
                View itemView = viewHolder.itemView;
                Integer itemHeight = itemView.getBottom() - itemView.getTop();
                ColorDrawable background = new ColorDrawable();
                background.setColor(getResources().getColor(R.color.red));
                if(Tools.isRTL(activity)) {
                    background.setBounds(
                            itemView.getLeft(),
                            itemView.getTop(),
                            (int) ((float) itemView.getLeft() + dX),
                            itemView.getBottom()
                    );
                } else {
                    background.setBounds(
                            (int) ((float) itemView.getRight() + dX),
                            itemView.getTop(),
                            itemView.getRight(),
                            itemView.getBottom()
                    );
                }
                background.draw(c);
                // The icon is centred vertically and its side margin equals its top gap. With a
                // row 120 high and an icon 32 high, the margin is (120-32)/2 = 44, so the icon
                // spans top+44 to top+76 and, in left-to-right layouts, right-76 to right-44.
                Integer iconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                Integer iconBottom = iconTop + intrinsicHeight;
                Integer iconMargin = (itemHeight - intrinsicHeight) / 2;
                Integer iconLeft = itemView.getRight() - iconMargin - intrinsicWidth;
                Integer iconRight = itemView.getRight() - iconMargin;
                if(Tools.isRTL(activity)) {
                    // In right-to-left layouts the icon sits at the start edge, 44 to 76 in the
                    // same example. This offset is measured from 0, not from itemView.getLeft().
                    iconLeft = iconMargin;
                    iconRight = iconMargin + intrinsicWidth;
                }
                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                icon.draw(c);
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Removes the swiped row, then shows the empty-state message if that was the last
                // item.
                activity.runOnUiThread(() -> {
                    adapter.removeAt(viewHolder.getAdapterPosition(), true);
                    if(adapter.getHistoryFavorites().size() == 0) {
                        showMessage();
                    }
                });
            }
        };
        // Detaches the helper from the previous init before a new one is attached.
        if(itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerViewHF);

        if(recyclerViewScrollListener != null) {
            recyclerViewHF.removeOnScrollListener(recyclerViewScrollListener);
        }
        recyclerViewScrollListener = new RecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Loads no further pages for an empty list. Pages are fetched only for a signed-in
                // user while the item list is shown, because mSwipable is false while categories
                // are displayed.
                if(totalItemsCount == 0) return;
                if(userUtils.isConnect() && mSwipable) {
                    isLoadingMore = true;
                    hfApi.get(UserUtils.getInstance(activity).getId(), favoriteSearchBuilder, HFFragment.this);
                }
            }
        };
        recyclerViewHF.addOnScrollListener(recyclerViewScrollListener);
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Signed-out favorites always show the login prompt. Each of the two checks below calls init
     * again, so init runs twice when both the sign-in state and the history setting have changed.
     */
    public void onStart() {
        super.onStart();
        final UserUtils userUtils = UserUtils.getInstance(App.getContext());
        Activity activity = getActivity();
        if(!userUtils.isConnect() && type == 1) {
            activity.runOnUiThread(this::showMessage);
        }
        // Reset RecyclerView if connection status has changed
        if(isUserSignedIn != userUtils.isConnect()) {
            isUserSignedIn = userUtils.isConnect();
            init();
        }
        if(!isUserHistoryDisable.equals(userUtils.getSettings("disable_history"))) {
            isUserHistoryDisable = userUtils.getSettings("disable_history");
            init();
        }
    }

    /**
     * Returns early if the fragment has no activity, because every later step needs one for
     * dialogs, utilities and UI posting.
     */
    @Override
    public void apiResult(HFApiResult<ArrayList<HistoryFavorites>, ArrayList<FavoritesCategory>> hfApiResult) {

        final Context context = App.getContext();
        if(getActivity() == null) {
            return;
        }
        final Activity activity = getActivity();
        final ArrayList<HistoryFavorites> histories = hfApiResult.getResults();
        final HFUtils hfUtils = HFUtils.getInstance(activity);
        final UserUtils userUtils = UserUtils.getInstance(activity);

        ArrayList<FavoritesCategory> categories = hfApiResult.getCategories();
        // A non-empty category list replaces the stored one and goes to the delegate's filter.
        // With no categories and a fresh favorites load, the scroll listener is reset so that
        // paging starts from the first page again.
        if( categories != null && categories.size() > 0) {
            this.favoritesCategories = categories;
            this.hfDelegate.prepareFilter(categories);
        } else if(this.type == 1 && !isLoadingMore) {
            recyclerViewScrollListener.resetState();
        }

        // The category list is shown only for favorites when the result has categories and none is
        // selected yet. Clicking a category adds it to the filter, resets the cursor and fetches
        // again. Id -1 also marks every stored category as checked.
        if(type == 1 && categories != null && categories.size() > 0 && favoriteSearchBuilder.getCategories().size() == 0) {
            categoryFavoriteAdapter = new CategoryFavoriteAdapter(context, hfApiResult.getCategories(), (categorie, position) -> {
                isLoadingMore = false;
                favoriteSearchBuilder.addCategories(categorie);
                hfApi.setCursorMark();
                if(categorie.getId() == -1) {
                    for(FavoritesCategory fc: this.favoritesCategories) {
                        fc.setChecked(true);
                    }
                }
                hfDelegate.prepareFilter(this.favoritesCategories);
                hfApi.get(UserUtils.getInstance(activity).getId(), favoriteSearchBuilder, this);
            });
            activity.runOnUiThread(() -> {
                noHF.setVisibility(View.GONE);
                recyclerViewHF.setAdapter(categoryFavoriteAdapter);
                swipeContainerHF.setOnRefreshListener(() -> {
                    isLoadingMore = false;
                    if(userUtils.isConnect()) {
                        hfApi.setCursorMark();
                        hfApi.get(UserUtils.getInstance(activity).getId(), favoriteSearchBuilder, HFFragment.this);
                    }
                    swipeContainerHF.setRefreshing(false);
                });
                // Disables swiping and load-more while categories are shown. The refresh listener
                // above still refetches with the current filter.
                mSwipable = false;
            });
        } else {
            // A page that arrives while paging is appended to the existing adapter. No new adapter
            // or message handling happens in that case.
            if (isLoadingMore) {
                activity.runOnUiThread(() -> adapter.addHistories(histories));
            } else {
                adapter = new HFAdapter(context, histories, this.type, favoriteSearchBuilder, new HFAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(HistoryFavorites item, int position) {
                        Intent intent = new Intent(context, ProductActivity_.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ean", item.getEan());
                        bundle.putBoolean("is_search", true);
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onItemAddToRoutine(HistoryFavorites item) {
                        // Sends the chosen favorite as a broadcast limited to this app's package,
                        // then closes the host activity. The cast requires the host activity to be
                        // an HFActivity.
                        HFActivity ahf = (HFActivity) activity;
                        Intent intent = new Intent("com.lanvoza.FAV_SELECTED");
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("fav", item);
                        intent.putExtras(bundle);
                        intent.setPackage(HFFragment.this.getContext().getPackageName());
                        ahf.sendBroadcast(intent);
                        ahf.finish();
                    }

                    @Override
                    public void onEdit() {
                    }

                    // Clearing the selected categories means that the next result carrying
                    // categories shows the category list again.
                    @Override
                    public void onBackClick() {
                        isLoadingMore = false;
                        hfApi.setCursorMark();
                        favoriteSearchBuilder.setCategories(new ArrayList<>());
                        hfApi.get(UserUtils.getInstance(activity).getId(), favoriteSearchBuilder, HFFragment.this);
                    }

                    @Override
                    public void onDelete(FavoritesCategory categorie) {
                        // A category can be deleted only when this result returned no items for
                        // it. Otherwise only an explanatory dialog is shown.
                        if(histories != null && histories.size() > 0) {
                            activity.runOnUiThread(() -> {
                                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(getString(R.string.cantDeleteCategoryWithProducts));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                                        (dialog, which) -> alertDialog.cancel());
                                alertDialog.show();
                                Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                btnPositive.setTextColor(getResources().getColor(R.color.rose));
                            });
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                    .setTitle(context.getResources().getString(R.string.confirmDeleteCategory))
                                    .setNegativeButton(HFFragment.this.getResources().getString(R.string.No), (dialog, which) -> dialog.dismiss())
                                    .setPositiveButton(HFFragment.this.getResources().getString(R.string.delete), (dialog, which) -> {
                                        ((FavoritesApi) hfApi).deleteCategorie(categorie, new ApiDelegate<Object>() {
                                            @Override
                                            public void apiResult(Object o) {
                                                // After the server confirms the deletion, the
                                                // category is dropped from the stored list and the
                                                // category adapter, the delegate filter is
                                                // refreshed, and the view returns to the category
                                                // list through onBackClick.
                                                int index = favoritesCategories.indexOf(categorie);
                                                favoritesCategories.remove(index);
                                                categoryFavoriteAdapter.notifyItemRemoved(index);
                                                hfDelegate.prepareFilter(favoritesCategories);
                                                onBackClick();
                                            }

                                            @Override
                                            public void apiError(int i, String s) {
                                                activity.runOnUiThread(() ->
                                                        Toast.makeText(activity,
                                                                s,
                                                                Toast.LENGTH_LONG).show());
                                            }
                                        });
                                    });
                            activity.runOnUiThread(builder::show);
                        }
                    }

                    @Override
                    public void onPrepareEdit(FavoritesCategory categorie) {
                        HFFragment.this.hfDelegate.prepareEdit(categorie);
                    }

                }, (hf, position) -> {
                    if(userUtils.isConnect()) {
                        hfApi.delete(hf.getId(), new ApiDelegate<Object>() {
                            @Override
                            public void apiResult(Object o) {
                                if(adapter.getItemCount() == 0) {
                                    activity.runOnUiThread(HFFragment.this::showMessage);
                                }
                            }
                            @Override
                            public void apiError(int i, String s) {
                                activity.runOnUiThread(() -> adapter.addSort(hf));
                            }
                        });
                    } else {
                        hfUtils.deleteHistory(hf.getEan());
                        if(hfUtils.countHistories() == 0) {
                            activity.runOnUiThread(this::showMessage);
                        }
                    }
                });
                adapter.setFromRoutine(fromRoutine);
            }

            // Fresh loads only: shows the message or hides it depending on the results, installs
            // the new adapter and re-enables swiping. The refresh listener for a signed-out user
            // reloads local history and requests nothing if it is empty.
            activity.runOnUiThread(() -> {
                if(!isLoadingMore) {
                    if(histories == null || histories.size() == 0) {
                        showMessage();
                    } else {
                        if (noHF != null) {
                            noHF.setVisibility(View.GONE);
                        }
                    }
                    recyclerViewHF.setAdapter(adapter);
                    mSwipable = true;
                    swipeContainerHF.setOnRefreshListener(() -> {
                        isLoadingMore = false;
                        if(userUtils.isConnect()) {
                            hfApi.setCursorMark();
                            hfApi.get(UserUtils.getInstance(activity).getId(), favoriteSearchBuilder, HFFragment.this);
                        } else {
                            ArrayList<History> buildHistories =  hfUtils.getHistories();
                            if (buildHistories.size() > 0) {
                                hfApi.list(buildHistories, this);
                            }
                        }
                        swipeContainerHF.setRefreshing(false);
                    });
                }
            });
        }
    }

    /**
     * A failed page load leaves the current list as it is. Only a failed fresh load shows the
     * empty-state message.
     */
    @Override
    public void apiError(int i, String s) {
        if(getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if(!isLoadingMore) {
                showMessage();
            }
        });
    }

    /**
     * Both buttons are hidden first, and then at most one is shown. The reactivate button appears
     * only for an empty history while history is disabled, and the login button only for
     * signed-out favorites.
     */
    private void showMessage() {
        buttonHistoryDisable1.setVisibility(View.GONE);
        buttonLogin.setVisibility(View.GONE);
        if(type == 0) {
            if(UserUtils.getInstance(App.getContext()).getSettings("disable_history").equals("1")) {
                textViewNoHF.setText(R.string.noHistoryAndDisableLong);
                buttonHistoryDisable1.setVisibility(View.VISIBLE);
            } else {
                textViewNoHF.setText(R.string.noHistory);
            }
        }
        else if(type == 1) {
            if(UserUtils.getInstance(App.getContext()).isConnect()) {
                textViewNoHF.setText(R.string.noFavorites);
            } else {
                textViewNoHF.setText(R.string.noFavoritesNoConnected);
                buttonLogin.setText(R.string.loginTitle);
                buttonLogin.setVisibility(View.VISIBLE);
            }
        }

        progressBarHF.setVisibility(View.GONE);
        noHF.setVisibility(View.VISIBLE);
        textViewNoHF.setVisibility(View.VISIBLE);
    }

    /**
     * Disabled until onResume so that repeated taps do not launch login again before the user
     * comes back.
     */
    @Click void validBtClick() {
        buttonLogin.setEnabled(false);
        Intent intent = new Intent(App.getContext(), LoginActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Click void reactivateBtClick() {
        Intent intent = new Intent(App.getContext(), ParametersActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Rebuilds the selected categories from the checked entries. Id -1 replaces every other
     * selection and ends the scan: checked ids [3, -1, 5] give [-1], and [3, 5] give [3, 5]. With
     * nothing checked, the selection stays empty, which shows the category list again.
     */
    public void filter(final ArrayList<FavoritesCategory> favoriteCategories) {

        favoriteSearchBuilder.setCategories(new ArrayList<>());
        if(favoriteCategories.size() > 0) {
            for(FavoritesCategory fc: favoriteCategories) {
                if (fc.isChecked()) {
                    if (fc.getId() == -1) {
                        favoriteSearchBuilder.setCategories(new ArrayList<>());
                        favoriteSearchBuilder.addCategories(fc);
                        break;
                    } else {
                        favoriteSearchBuilder.addCategories(fc);
                    }
                }
            }
        }

        // Every filter change is a fresh load from the first page, so the cursor is reset and any
        // pending append is cancelled.
        isLoadingMore = false;
        hfApi.setCursorMark();
        hfApi.get(UserUtils.getInstance(getActivity()).getId(), favoriteSearchBuilder, this);
    }

    /**
     * Sends the category id and the trimmed name. On success it renames the first selected
     * category in the filter, refreshes adapter row 0 and renames the matching stored category,
     * then tells the delegate to refresh its filter and close the edit sheet. On failure it tells
     * the delegate and shows the server's message.
     */
    public void updateCategory(final FavoritesCategory editFavoritesCategory, final String categoryName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", editFavoritesCategory.getId());
        params.put("name", categoryName.trim());
        ((FavoritesApi) hfApi).updateCategory(params, new ApiDelegate<Object>() {

            @Override
            public void apiResult(Object o) {
                // Requires at least one selected category in the filter, because the first one is
                // taken as the category being edited.
                favoriteSearchBuilder.getCategories().get(0).setName(categoryName);
                getActivity().runOnUiThread(() -> adapter.notifyItemChanged(0));
                for(final FavoritesCategory fc: favoritesCategories) {
                    if(fc.getId().equals(editFavoritesCategory.getId())) {
                        fc.setName(categoryName);
                        break;
                    }
                }
                hfDelegate.prepareFilter(favoritesCategories);
                hfDelegate.closeEditFavoriteCategoryBottomSheet();
            }

            @Override
            public void apiError(int i, String s) {
                hfDelegate.favoriteCategoryEditFail();
                getActivity().runOnUiThread(() ->
                        Toast.makeText(getActivity(),
                                s,
                                Toast.LENGTH_LONG).show());
            }
        });
    }

    public boolean isFromRoutine() {
        return fromRoutine;
    }

    /**
     * Must be set before apiResult builds an adapter, because the value is only copied into
     * adapters when they are created.
     */
    public void setFromRoutine(boolean fromRoutine) {
        this.fromRoutine = fromRoutine;
    }
}
