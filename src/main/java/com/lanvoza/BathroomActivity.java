/*
 * Shows the signed-in user's bathroom routines as a paged list, lets them create a bathroom and
 * manage who can access one. init() wires the list, scroll paging, pull-to-refresh and the add
 * button, then asks RoutineApi.searchBathrooms for the first page. The answer comes back to
 * apiResult or apiError, which move their work onto the UI thread. The receivers registered in
 * onCreate are given this activity, whose add, update, delete and login callbacks adjust or reload
 * the list. The callbacks share searchBuilder's cursor mark, isLoadingMore (append or replace),
 * isPaginationEnabled and ownerNumFound, which gates the premium limit.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.lanvoza.adapter.BathroomUserAdapter;
import com.lanvoza.adapter.RoutineAdapter;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.SearchBathroomDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.model.LoginInterface;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineInferface;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.User;
import com.lanvoza.receiver.LoginBroadcastReceiver;
import com.lanvoza.receiver.RoutineBroadcastReceiver;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;
import java.util.ListIterator;

public class BathroomActivity extends MasterActivity implements SearchBathroomDelegate, RoutineInferface, LoginInterface  {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    private UserUtils userUtils;
    private User user;
    private RoutineAdapter routineAdapter;
    private BathroomUserAdapter bathroomUserAdapter;
    private RoutineApi routineApi = new RoutineApi();
    /**
     * Query state shared by every search call in this class; each reload sets its cursor mark to
     * "*" before searching, while scroll paging sends it unchanged.
     */
    private SearchBuilder searchBuilder = new SearchBuilder();
    private RoutineBroadcastReceiver routineBroadcastReceiver;
    private LoginBroadcastReceiver loginBroadcastReceiver;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    /**
     * True while the pending answer comes from scrolling, so apiResult appends instead of
     * replacing; refresh and every reload clear it before searching.
     */
    private boolean isLoadingMore = false;
    /**
     * Count of bathrooms the user owns; null until a search answer carries one, then moved by +1
     * on add and -1 on delete. When above zero and the user is neither premium nor an active beta
     * tester, the add button shows the premium alert instead of the name dialog.
     */
    private Integer ownerNumFound = null;
    /**
     * Turned off by the first empty answer, so scrolling to the end stops asking for more pages,
     * and on again by a new first page.
     */
    private boolean isPaginationEnabled = true;

    /**
     * These view fields are filled by BathroomActivity_.onViewChanged before it calls init(), so
     * init() and every callback can use them.
     */
    FrameLayout frameLayoutProgressbar;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerViewBathrooms;

    ScrollView scrollView;
    LinearLayout linearLayoutStart;
    TextView textViewUnlimited;
    Button buttonStart;

    ExtendedFloatingActionButton floatingActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One receiver object serves three filters; RECEIVER_NOT_EXPORTED keeps these actions from
        // being delivered by other apps.
        routineBroadcastReceiver = new RoutineBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.lanvoza.ADD_ROUTINE");
        registerReceiver(routineBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("com.lanvoza.UPDATE_ROUTINE");
        intentFilter3.addAction("com.lanvoza.UPDATE_ROUTINE_PRODUCT");
        registerReceiver(routineBroadcastReceiver, intentFilter3, RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter4 = new IntentFilter("com.lanvoza.DELETE_ROUTINE");
        registerReceiver(routineBroadcastReceiver, intentFilter4, RECEIVER_NOT_EXPORTED);

        loginBroadcastReceiver = new LoginBroadcastReceiver(this);
        IntentFilter intentFilter2 = new IntentFilter("com.lanvoza.REFRESH_AFTER_LOGIN");
        registerReceiver(loginBroadcastReceiver, intentFilter2, RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate; the three filters go with their receiver.
        unregisterReceiver(routineBroadcastReceiver);
        unregisterReceiver(loginBroadcastReceiver);
    }

    /**
     * Builds the list, paging, refresh and add-button handlers, then starts the first load when
     * the user is connected. The reload callbacks call it again, which puts a fresh adapter with
     * no items on the list until the new first page arrives.
     */
    void init() {
        // Tapping a row opens the routine's detail screen by id and hash; tapping its comments
        // passes the whole Routine object instead.
        routineAdapter = new RoutineAdapter(this, null, new RoutineAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Routine item) {
                Intent intent = new Intent(BathroomActivity.this, FicheRoutineActivity_.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("hash", item.getHash());
                startActivity(intent);
            }

            @Override
            public void onItemClickComments(Routine item) {
                Intent intent = new Intent(BathroomActivity.this, CommentsRoutineActivity_.class);
                intent.putExtra("routine", item);
                startActivity(intent);
            }
        });

        final IBLinearLayoutManager linearLayoutManager = new IBLinearLayoutManager(this);
        recyclerViewBathrooms.setAdapter(routineAdapter);
        recyclerViewBathrooms.setLayoutManager(linearLayoutManager);
        final DividerItemDecoration itemDecor = new DividerItemDecoration(BathroomActivity.this, DividerItemDecoration.VERTICAL);
        Drawable dr = getDrawable(R.drawable.divider);
        itemDecor.setDrawable(dr);
        recyclerViewBathrooms.addItemDecoration(itemDecor);


        recyclerViewBathrooms.addOnScrollListener(new RecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Skips the request once an empty answer has turned paging off, and when the list
                // holds no rows, so an empty list never asks for a next page.
                if (isPaginationEnabled) {
                    if (totalItemsCount != 0) {
                        isLoadingMore = true;
                        // Sends searchBuilder as it stands, without resetting the cursor mark as
                        // refresh does.
                        routineApi.searchBathrooms(searchBuilder, BathroomActivity.this);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down (dy > 0) shrinks the button and scrolling up extends it; the
                // isExtended checks keep each animation from restarting on every scroll event.
                if (dy > 0) {
                    if (floatingActionButton.isExtended()) floatingActionButton.shrink();
                } else if (dy < 0) {
                    if (!floatingActionButton.isExtended()) floatingActionButton.extend();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Clearing isLoadingMore and resetting the cursor to "*" makes the answer replace the list
        // rather than append to it.
        onRefreshListener = () -> {
            isLoadingMore = false;
            searchBuilder.setCursorMark("*");
            routineApi.searchBathrooms(searchBuilder, BathroomActivity.this);
        };
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);


        userUtils = UserUtils.getInstance(this);
        // The connected user is cached here for the premium check and for new routines; a visitor
        // sees the empty-state screen and no request is sent.
        if (userUtils.isConnect()) {
            frameLayoutProgressbar.setVisibility(View.VISIBLE);
            user = userUtils.getUser();
            routineApi.searchBathrooms(searchBuilder, this);
        } else {
            // on invite a se logguer
            scrollView.setVisibility(View.VISIBLE);
        }

        // Creates with a null name, unlike the add button's dialog, which only creates with a
        // non-blank name.
        buttonStart.setOnClickListener((View) -> {
            bathroomCreate(null);
        });


        floatingActionButton.setOnClickListener((View) -> {
            if (routineAdapter != null) {
                // Redraws the list rows before either dialog opens.
                routineAdapter.notifyDataSetChanged();
            }
            // Example: ownerNumFound is 1 and the user has no premium or beta access for
            // "bathroom", so the upsell alert opens; with null or 0 the name dialog opens.
            if (ownerNumFound != null && ownerNumFound > 0 && !user.isPremiumOrActiveBetaTest("bathroom")) {
                AlertDialog modaldialog = new AlertDialog.Builder(BathroomActivity.this).create();
                modaldialog.setMessage(getString(R.string.alertNoPremiumBathroomLimit));
                modaldialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
                    dialog.dismiss();
                });
                modaldialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.becomePremium), (dialog, which) -> {
                    Intent intent = new Intent(this, PremiumActivity_.class);
                    startActivity(intent);
                });
                modaldialog.show();
                modaldialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
            } else {
                AlertDialog modaldialog = new AlertDialog.Builder(BathroomActivity.this).create();
                modaldialog.setTitle(getString(R.string.bathroomName));
                // The view is inflated without a parent and found again through the dialog after
                // show(), because the dialog's views and buttons do not exist before it is shown.
                modaldialog.setView(getLayoutInflater().inflate(R.layout.dialog_add_bathroom, null));
                modaldialog.setCancelable(false);
                // Null listeners are set here and real ones attached to the buttons after show(),
                // so a tap does not dismiss the dialog by itself; the send button only closes it
                // once a name is accepted.
                modaldialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.valid), (DialogInterface.OnClickListener) null);
                modaldialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
                modaldialog.show();
                modaldialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));

                EditText editTextBathroomName = modaldialog.findViewById(R.id.editTextReportError);
                editTextBathroomName.requestFocus();
                // The keyboard is asked for 200 ms later, after the dialog has been shown and the
                // field has requested focus.
                editTextBathroomName.postDelayed(() -> {
                    Tools.showSoftKeyboard(BathroomActivity.this, editTextBathroomName);
                }, 200);

                Button buttonSend = modaldialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonSend.setTextColor(getColor(R.color.rose));
                // The button disables itself at once so a second tap cannot send a second create.
                // For input "   " the trimmed name is "", nothing is sent and the button stays off
                // until the text watcher turns it back on.
                buttonSend.setOnClickListener((view) -> {
                    buttonSend.setEnabled(false);
                    String name = editTextBathroomName.getText().toString().trim();
                    if (!name.equals("")) {
                        bathroomCreate(name);
                        modaldialog.cancel();
                    }
                });


                modaldialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener((view) -> {
                    Tools.hideSoftKeyboard(BathroomActivity.this, editTextBathroomName);
                    modaldialog.cancel();
                });


                // Only afterTextChanged acts: the send button is enabled exactly when the trimmed
                // text is non-blank.
                editTextBathroomName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String name = editTextBathroomName.getText().toString().trim();
                        if (name.equals("")) {
                            buttonSend.setEnabled(false);
                        } else {
                            buttonSend.setEnabled(true);
                        }
                    }
                });
            }
        });

    }

    /**
     * A connected user gets the request, with the start button disabled and the progress overlay
     * shown until the answer; both are undone on success and on error. A visitor is sent to the
     * login screen and no request is made.
     */
    private void bathroomCreate(String name) {
        if (userUtils.isConnect()) {
            buttonStart.setEnabled(false);
            frameLayoutProgressbar.setVisibility(View.VISIBLE);
            routineApi.bathroomCreate(name, new ApiDelegate<Routine>() {
                @Override
                public void apiResult(Routine routine) {
                    runOnUiThread(() -> {
                        frameLayoutProgressbar.setVisibility(View.GONE);
                        buttonStart.setEnabled(true);
                        // Setting the current user on the new routine before it is serialized
                        // means the detail screen and the list row both carry it.
                        routine.setUser(user);
                        Intent intent = new Intent(BathroomActivity.this, FicheRoutineActivity_.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("routine", routine);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Adding after starting the detail screen also counts the new bathroom, so
                        // a non-premium user's next tap on the add button shows the limit alert.
                        addRoutine(routine);
                    });
                }

                @Override
                public void apiError(int errorCode, String errorMsg) {
                    runOnUiThread(() -> {
                        frameLayoutProgressbar.setVisibility(View.GONE);
                        buttonStart.setEnabled(true);
                        Toast.makeText(BathroomActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    });

                }
            });
        } else {
            Intent intent = new Intent(BathroomActivity.this, LoginActivity_.class);
            startActivity(intent);
        }
    }

    /**
     * A null count counts as 0, so local changes still count before any server count arrives: null
     * +1 gives 1, and a delete with no count yet gives -1.
     */
    public void incOwnerNumFound(int num) {
        if (ownerNumFound == null) ownerNumFound = 0;
        ownerNumFound += num;
    }

    @Override
    public void apiError(int status, String errorMsg) {
        runOnUiThread(() -> {
            swipeRefreshLayout.setRefreshing(false);
            frameLayoutProgressbar.setVisibility(View.GONE);
            AlertDialog modaldialog = new AlertDialog.Builder(BathroomActivity.this).create();
            modaldialog.setMessage(errorMsg);
            modaldialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                dialog.cancel();
            });
            modaldialog.show();
            modaldialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
        });
    }

    @Override
    public void apiResult(ArrayList<Routine> routineArrayList, Integer ownerNumFound) {
        runOnUiThread(() -> {
            // The server count is taken only while none is held, so later pages and reloads keep
            // local changes. Example: first answer 2, one add makes 3, a reload answering 2 leaves
            // 3.
            if (ownerNumFound != null && this.ownerNumFound == null) this.ownerNumFound = ownerNumFound;

            swipeRefreshLayout.setRefreshing(false);
            frameLayoutProgressbar.setVisibility(View.GONE);

            if (routineArrayList != null && routineArrayList.size() > 0) {
                floatingActionButton.setVisibility(View.VISIBLE);
                // A page from scrolling is appended; anything else replaces the list.
                if (isLoadingMore) {
                    routineAdapter.addItems(routineArrayList);
                } else {
                    routineAdapter.setItems(routineArrayList);
                    // A new first page may be followed by more, even after an earlier empty page.
                    isPaginationEnabled = true;
                }
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            } else {
                // An empty answer stops paging. After earlier content it changes nothing else; as
                // a first page it swaps the list for the empty-state screen and hides the add
                // button.
                isPaginationEnabled = false;
                // la liste est vide
                // s'il y a déjà eu du contenu (isLoadingMore), pas la peine de faire quoi que se soit
                // sinon on affiche un message invitant à créer une routine
                if (!isLoadingMore) {
                    swipeRefreshLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    floatingActionButton.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void addRoutine(Routine routine) {
        routineAdapter.addItem(routine);
        incOwnerNumFound(1);
        if (routineAdapter.getItemCount() > 0) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            floatingActionButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateRoutine(Routine routineUpdated) {
        isLoadingMore = false;
        searchBuilder.setCursorMark("*");
        init();
    }

    @Override
    public void deleteRoutine(String routineId) {
        incOwnerNumFound(-1);
        routineAdapter.removeItem(routineId);
        if (routineAdapter.getItemCount() <= 0) {
            swipeRefreshLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            floatingActionButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void updateProduct(RoutineProduct routineProduct, Integer newIndex) {
        isLoadingMore = false;
        searchBuilder.setCursorMark("*");
        init();
    }

    @Override
    public void refreshAfterLogin() {
        isLoadingMore = false;
        searchBuilder.setCursorMark("*");
        init();
    }

    @Override
    public void favSelected(HistoryFavorites hf) {

    }

    /**
     * Open the bottom sheet listing the users who have access to the bathroom
     */
    public void openBottomSheetInvites(Routine routine) {
        // Only the owner sees the invite row; for others it stays hidden even though its click
        // handler is set below.
        boolean proprietaire = routine.isProprietaire(userUtils.getUser());

        BottomSheetDialog bottomSheetDialogUsers = new BottomSheetDialog(BathroomActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sheetViewUsers = inflater.inflate(R.layout.bathroom_bottom_sheet_users, null);

        TextView textViewSubtitle = sheetViewUsers.findViewById(R.id.textViewSubtitle);
        textViewSubtitle.setText(routine.getTitle());

        TextView textViewTitle = sheetViewUsers.findViewById(R.id.textViewTitle);
        // The plural form and the count shown both come from the size of the routine's access
        // list.
        textViewTitle.setText(getResources().getQuantityString(
                R.plurals.usersBathroomAccess, routine.getAccess().size(), routine.getAccess().size()));

        LinearLayout linearLayoutInvite = sheetViewUsers.findViewById(R.id.linearLayoutInvite);
        if (proprietaire) {
            linearLayoutInvite.setVisibility(View.VISIBLE);
        } else {
            linearLayoutInvite.setVisibility(View.GONE);
        }
        linearLayoutInvite.setOnClickListener((view) -> Tools.bathroomInviteIntent(this, this.user, routine));

        bathroomUserAdapter = new BathroomUserAdapter(this, routine, new BathroomUserAdapter.OnItemClickListener() {
            @Override
            public void onItemRemove(User user) {
                AlertDialog modaldialog = new AlertDialog.Builder(BathroomActivity.this).create();
                modaldialog.setTitle(BathroomActivity.this.getResources().getString(R.string.confirmDeleteInvite));
                modaldialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
                    dialog.dismiss();
                });
                modaldialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), (dialog, which) -> {
                    // On success the user is removed from the routine's access list, the sheet and
                    // the main list row are updated and the title recounted; the sheet closes once
                    // nobody is left.
                    routineApi.leave(routine.getId(), user.getId(), new ApiDelegate() {
                        @Override
                        public void apiResult(Object o) {

                            runOnUiThread(() -> {
                                // Removing through the iterator allows deleting while looping, and
                                // drops every entry whose id matches, duplicates included.
                                ListIterator<User> iter2 = routine.getAccess().listIterator();
                                while (iter2.hasNext()) {
                                    User userIt = iter2.next();
                                    if (userIt.getId().equals(user.getId())) {
                                        iter2.remove();
                                    }
                                }

                                bathroomUserAdapter.removeItem(user);
                                routineAdapter.updateItem(routine);
                                TextView textViewTitle = sheetViewUsers.findViewById(R.id.textViewTitle);
                                textViewTitle.setText(getResources().getQuantityString(
                                        R.plurals.usersBathroomAccess, routine.getAccess().size(), routine.getAccess().size()));

                                if (routine.getAccess().size() == 0) {
                                    bottomSheetDialogUsers.dismiss();
                                }

                            });
                        }

                        @Override
                        public void apiError(int status, String errorMsg) {
                            runOnUiThread(() -> {
                                AlertDialog modaldialog = new AlertDialog.Builder(BathroomActivity.this).create();
                                modaldialog.setMessage(errorMsg);
                                // The empty handler is enough because a button set with setButton
                                // dismisses the dialog on its own.
                                modaldialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {

                                });
                                modaldialog.show();
                                modaldialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                            });
                        }
                    });

                });
                modaldialog.show();
                modaldialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));

            }
        });
        // A separate layout manager is needed because one instance can be attached to only one
        // RecyclerView.
        final IBLinearLayoutManager linearLayoutManager = new IBLinearLayoutManager(this);
        RecyclerView recyclerViewUsers = sheetViewUsers.findViewById(R.id.recyclerViewUsers);
        recyclerViewUsers.setAdapter(bathroomUserAdapter);
        recyclerViewUsers.setLayoutManager(linearLayoutManager);
        final DividerItemDecoration itemDecor = new DividerItemDecoration(BathroomActivity.this, DividerItemDecoration.VERTICAL);
        Drawable dr = getDrawable(R.drawable.divider);
        itemDecor.setDrawable(dr);
        recyclerViewUsers.addItemDecoration(itemDecor);

        Button buttonClose = sheetViewUsers.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener((View) -> {
            bottomSheetDialogUsers.cancel();
        });

        bottomSheetDialogUsers.setContentView(sheetViewUsers);
        bottomSheetDialogUsers.show();
    }

}
