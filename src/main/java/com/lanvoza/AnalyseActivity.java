/*
 * Shows a swipeable introduction and, for a connected user with the premium.active permission who
 * has finished it, that user's list of predictions. onStart reads a per-user skip marker from
 * SharedPreferences and either shows the intro pager or calls loadPredictions. PredictionApi pages
 * come back through apiResult, which builds the RecyclerView adapter for a first page, appends
 * pages requested by the scroll listener, and restarts from the first page on pull-to-refresh.
 * allPredictions mirrors the adapter rows, and assignPrediction and deletePrediction keep both in
 * step by prediction id.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lanvoza.adapter.AnalyseViewPagerAdapter;
import com.lanvoza.adapter.PredictionAdapter;
import com.lanvoza.api.PredictionApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.ApiSearchDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Prediction;
import com.lanvoza.model.PredictionInterface;
import com.lanvoza.receiver.PredictionBroadcastReceiver;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles list pages through ApiSearchDelegate, and implements PredictionInterface so that
 * single-item updates and removals can be applied; this activity is also passed to its
 * PredictionBroadcastReceiver.
 */
@EActivity(R.layout.activity_analyse)
public class AnalyseActivity extends MasterActivity implements ApiSearchDelegate<ArrayList<Prediction>>, PredictionInterface {

    private final String LOGTAG = "IB-"+getClass().getSimpleName();

    /**
     * Query sent with every list request. Only the "page" key is touched here: the scroll listener
     * sets it and pull-to-refresh removes it, so the first load sends an empty map.
     */
    private HashMap<String, Object> parameters = new HashMap<>();

    @ViewById(R.id.frameLayoutProgressbar)
    FrameLayout frameLayoutProgressbar;

    @ViewById(R.id.linearLayoutResume)
    LinearLayout linearLayoutResume;

    @ViewById(R.id.linearLayoutList)
    LinearLayout linearLayoutList;

    @ViewById(R.id.noResults)
    TextView noResults;

    @ViewById(R.id.buttonNext)
    Button buttonNext;

    @ViewById(R.id.swipeRefreshContainer)
    SwipeRefreshLayout swipeRefreshContainer;

    @ViewById(R.id.recyclerViewPredictions)
    RecyclerView recyclerViewPredictions;

    private PredictionAdapter predictionAdapter;

    /**
     * Tells apiResult whether a response is a further page to append (true) or a first page that
     * replaces the list (false). onLoadMore sets it to true and the refresh listener sets it back
     * to false.
     */
    private boolean isLoadingMore = false;
    /**
     * Set by the first list response so that later onStart calls do not fetch the list again.
     */
    private boolean loaded = false;

    private PredictionBroadcastReceiver predictionBroadcastReceiver;


    /**
     * The menu items are kept in fields so the finish button can reveal the add item once the
     * intro is done.
     */
    private MenuItem menuAddPhoto;
    private MenuItem menuAdd;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_addanalyse, menu);

        menuAddPhoto = menu.findItem(R.id.addPhoto);
        menuAddPhoto.setTitle(menuAddPhoto.getTitle());

        menuAdd = menu.findItem(R.id.add);

        // The add item stays hidden unless the user is connected, has premium.active and has a
        // stored non-empty skip marker.
        menuAdd.setVisible(false);

        if(userUtils.isConnect() && userUtils.getUser().hasPermission("premium.active")) {
            if(presentationSkip != null && !presentationSkip.equals("")) {
                menuAdd.setVisible(true);
            }
        }

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both create items open the same screen and differ only in the "mode" extra: 0 for
        // addText, 1 for addPhoto.
        if(id == R.id.addText) {
            Bundle b = new Bundle();
            b.putInt("mode", 0);
            Intent i =  new Intent(getApplicationContext(), AnalyseCreateActivity_.class);
            i.putExtras(b);
            startActivity(i);
            return true;
        }
        if(id == R.id.addPhoto) {
            Bundle b = new Bundle();
            b.putInt("mode", 1);
            Intent i =  new Intent(getApplicationContext(), AnalyseCreateActivity_.class);
            i.putExtras(b);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is created once per instance, registered for the UPDATE_PREDICTION action
        // on every resume, and unregistered in onDestroy.
        if(predictionBroadcastReceiver == null) {
            predictionBroadcastReceiver = new PredictionBroadcastReceiver(AnalyseActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(userUtils.isConnect() && userUtils.getUser().hasPermission("premium.active")) {
            getSupportActionBar().setTitle(getResources().getString(R.string.myCompositions));
        }

        IntentFilter intentFilter = new IntentFilter("com.lanvoza.UPDATE_PREDICTION");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
        registerReceiver(predictionBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
    }

    ViewPager2 viewPager;

    TabLayout tabLayout;

    private AnalyseViewPagerAdapter viewPagerAdapter;

    private SharedPreferences sharedPreferences;
    /**
     * The per-user intro marker, where null or empty means the intro is not finished. It keeps its
     * empty default when the user is not connected, so such a user always sees the intro.
     */
    private String presentationSkip = "";

    private UserUtils userUtils;

    private PredictionApi predictionApi;

    @Override
    protected void onStart() {
        super.onStart();

        // userUtils is assigned here because onStart runs before onResume, and onResume, the menu
        // and the list callbacks all read this field.
        userUtils = UserUtils.getInstance(AnalyseActivity.this);

        if(userUtils.isConnect()) {
            sharedPreferences = getSharedPreferences("analyse", Context.MODE_PRIVATE);
            // The key ends with the user id, so each account keeps its own intro state on the same
            // device.
            presentationSkip = sharedPreferences.getString("presentationAnalyseWithoutBarcodeSkip_" + userUtils.getId(),null);
        }

        // Example: a connected premium user with a stored marker goes to the list branch, which
        // loads only if nothing has loaded yet. A missing marker, a disconnected user or a missing
        // permission each hide the spinner and list and show the intro instead.
        if(presentationSkip == null || presentationSkip.equals("") || !userUtils.isConnect() || !userUtils.getUser().hasPermission("premium.active")) {
            frameLayoutProgressbar.setVisibility(View.GONE);
            linearLayoutList.setVisibility(View.GONE);
            linearLayoutResume.setVisibility(View.VISIBLE);
        } else {
            if(!loaded) {
                loadPredictions();
            }
        }

        // The pager and its adapter are rebuilt on every start. Premium users get three steps and
        // everyone else gets a fourth step as well.
        viewPager = findViewById(R.id.viewPager);
        viewPagerAdapter = new AnalyseViewPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPagerAdapter.addFragment(AnalyseSectionFragment.newInstance(AnalyseSectionFragment.STEP1));
        viewPagerAdapter.addFragment(AnalyseSectionFragment.newInstance(AnalyseSectionFragment.STEP2));
        viewPagerAdapter.addFragment(AnalyseSectionFragment.newInstance(AnalyseSectionFragment.STEP3));
        if(!userUtils.isConnect() || !userUtils.getUser().hasPermission("premium.active")) {
            viewPagerAdapter.addFragment(AnalyseSectionFragment.newInstance(AnalyseSectionFragment.STEP4));
        }
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager.setAdapter(viewPagerAdapter);

        tabLayout = findViewById(R.id.tabLayout);
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                // Tabs get no title. Configuring any tab only makes the tab strip visible.
                tabLayout.setVisibility(View.VISIBLE);
            }
        }).attach();


        buttonNext.setOnClickListener(view -> {
            // Example: with three pages and page 2 showing, the button finishes the intro by
            // storing the marker under the user's key, showing the add item and loading the list.
            // On pages 0 and 1 it moves forward one page.
            if(viewPager.getCurrentItem() == viewPager.getAdapter().getItemCount() - 1) {
                // A fixed non-empty marker. The other code only checks that the stored value is
                // not null or empty.
                presentationSkip = "2023021301";
                sharedPreferences.edit().putString("presentationAnalyseWithoutBarcodeSkip_" + userUtils.getId(),presentationSkip).apply();

                menuAdd.setVisible(true);

                loadPredictions();

            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
            }
        });


        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // On the last page, premium users see "finish", which the click handler treats as
                // completing the intro. For other users the button is hidden, so their pager ends
                // on the fourth step.
                if(position == viewPagerAdapter.getItemCount() - 1) {
                    if(userUtils.isConnect() && userUtils.getUser().hasPermission("premium.active")) {
                        buttonNext.setText(getResources().getString(R.string.finish));
                    } else {
                        buttonNext.setText(getResources().getString(R.string.next));
                        buttonNext.setVisibility(View.GONE);
                    }
                } else {
                    buttonNext.setText(getResources().getString(R.string.next));
                    buttonNext.setVisibility(View.VISIBLE);
                }
            }
        });

    }


    /**
     * Switches the screen from the intro to the list container with the spinner showing. It
     * creates the PredictionApi that the scroll, refresh and delete handlers later reuse through
     * the field.
     */
    private void loadPredictions() {
        frameLayoutProgressbar.setVisibility(View.VISIBLE);
        linearLayoutResume.setVisibility(View.GONE);
        linearLayoutList.setVisibility(View.VISIBLE);
        noResults.setVisibility(View.GONE);

        predictionApi  = new PredictionApi();
        predictionApi.listPredictions(this.parameters, AnalyseActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(predictionBroadcastReceiver != null) {
            unregisterReceiver(predictionBroadcastReceiver);
        }
    }

    /**
     * All view work is posted with runOnUiThread, so it runs on the main thread whichever thread
     * PredictionApi calls back on.
     */
    @Override
    public void apiResult(ArrayList<Prediction> result, Integer totalElements) {

        runOnUiThread(() -> {

            this.loaded = true;

            swipeRefreshContainer.setRefreshing(false);

            frameLayoutProgressbar.setVisibility(View.GONE);

            // A non-empty page is either appended (load-more) or used to rebuild the list from
            // scratch. Example: rows 0–19 are showing and a 10-item load-more page arrives, so
            // those items are added to both allPredictions and the adapter, giving rows 0–29.
            if (result != null && result.size() > 0) {

                recyclerViewPredictions.setVisibility(View.VISIBLE);

                if (isLoadingMore) {

                    allPredictions.addAll(result);
                    predictionAdapter.addItems(result);
                } else {
                    // First page or refresh: the result becomes the backing list, and a new
                    // adapter and layout manager are installed.
                    allPredictions = result;
                    initPredictionsAdapter(allPredictions);
                    IBLinearLayoutManager layoutManager = new IBLinearLayoutManager(AnalyseActivity.this);
                    recyclerViewPredictions.setLayoutManager(layoutManager);
                    recyclerViewPredictions.setAdapter(predictionAdapter);

                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(AnalyseActivity.this, DividerItemDecoration.VERTICAL);
                    dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
                    // Existing decorations are removed first so that repeated refreshes do not
                    // stack extra dividers.
                    while (recyclerViewPredictions.getItemDecorationCount() > 0) {
                        recyclerViewPredictions.removeItemDecorationAt(0);
                    }
                    recyclerViewPredictions.addItemDecoration(dividerItemDecoration);

                    // Existing scroll listeners are cleared first, so only one onLoadMore, tied to
                    // the new layout manager, can request pages.
                    recyclerViewPredictions.clearOnScrollListeners();
                    recyclerViewPredictions.addOnScrollListener(new RecyclerViewScrollListener(layoutManager) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                            // Triggered only when new data needs to be appended to the list

                            if (totalItemsCount == 0)
                                return;

                            // The page index passed in by the listener is sent as "page".
                            // isLoadingMore makes the response get appended.
                            parameters.put("page", page);
                            isLoadingMore = true;
                            predictionApi.listPredictions(parameters, AnalyseActivity.this);
                        }
                    });

                    // Refresh removes "page" so that the next request fetches the first page, and
                    // sets isLoadingMore to false so that page replaces the list.
                    swipeRefreshContainer.setOnRefreshListener(() -> {
                        isLoadingMore = false;

                        parameters.remove("page");

                        predictionApi.listPredictions(parameters, AnalyseActivity.this);
                    });
                }

                linearLayoutList.setVisibility(View.VISIBLE);
                linearLayoutResume.setVisibility(View.GONE);

            } else {
                // An empty or null first page shows the "no results" text. An empty load-more page
                // leaves the current list untouched.
                if (!isLoadingMore) {
                    recyclerViewPredictions.setVisibility(View.GONE);
                    linearLayoutList.setVisibility(View.GONE);
                    linearLayoutResume.setVisibility(View.GONE);
                    noResults.setVisibility(View.VISIBLE);
                }
            }

        });

    }

    @Override
    public void apiError(int code, String error) {
        // Failures only stop the refresh indicator, hide the spinner and show the error text in a
        // toast. The rows already shown stay as they are.
        Log.v(LOGTAG, "apiError: "+error);
        runOnUiThread(() -> {
            swipeRefreshContainer.setRefreshing(false);
            frameLayoutProgressbar.setVisibility(View.GONE);
            Toast.makeText(AnalyseActivity.this, error, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Rows in display order, indexed like the adapter items. It is null until a first page arrives
     * or assignPrediction creates it.
     */
    private ArrayList<Prediction> allPredictions;

    /**
     * Adds or updates one prediction by id and ignores predictions without an id. If no adapter
     * exists yet, one is built over the list. Example: if id 7 sits at index 2, that row is
     * replaced in place at index 2. An unknown id is inserted at the top, index 0, in both the
     * list and the adapter.
     */
    @Override
    public void assignPrediction(Prediction prediction) {

        Integer index = 0;

        if(prediction.getId() == null) {
            return;
        }

        if(allPredictions == null) {
            allPredictions = new ArrayList<>();
        }
        if(predictionAdapter == null) {

            initPredictionsAdapter(allPredictions);
        }

        boolean isFoundItem = false;
        for(int i=0; i < allPredictions.size(); i++) {
            if(prediction.getId().equals(allPredictions.get(i).getId())) {
                predictionAdapter.notifyItemChanged(i);
                isFoundItem = true;
                index = i;
                break;
            }
        }

        if(!isFoundItem) {
            allPredictions.add(0, prediction);

            predictionAdapter.addItem(0, prediction);
        } else {
            allPredictions.set(index, prediction);

            predictionAdapter.updateItem(index, prediction);
        }

    }

    /**
     * Searches for the first row with the given id, removes it from allPredictions, then removes
     * the same index from the adapter. It does nothing when the list is null or the id is absent.
     */
    @Override
    public void deletePrediction(Integer predictionId) {
        Log.v(LOGTAG, "deletePrediction: ");

        if(allPredictions == null) {
            return;
        }

        boolean foundId = false;

        int i;
        for(i=0; i<allPredictions.size(); i++) {
            Prediction prediction = allPredictions.get(i);
            if(prediction.getId().equals(predictionId)) {
                foundId = true;

                allPredictions.remove(i);
                break;
            }
        }
        if(foundId) {
            predictionAdapter.deleteItem(i);
        }
    }

    /**
     * Builds the adapter with handlers: a row click opens AnalyseResultsActivity_ with the row's
     * id under "id_prediction", and a delete click asks for confirmation first.
     */
    private void initPredictionsAdapter(ArrayList<Prediction> predictions) {
        predictionAdapter = new PredictionAdapter(AnalyseActivity.this, predictions, new PredictionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Prediction prediction) {

                Intent i =  new Intent(getApplicationContext(), AnalyseResultsActivity_.class);

                Bundle b = new Bundle();
                b.putInt("id_prediction", prediction.getId());
                i.putExtras(b);
                startActivity(i);
            }

            @Override
            public void onDeleteClick(int position) {

                final AlertDialog.Builder alert = new AlertDialog.Builder(AnalyseActivity.this)
                        .setTitle(getResources().getString(R.string.confirmDeleteComposition))
                        .setNegativeButton(getResources().getString(R.string.No), (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(getResources().getString(R.string.delete), (dialog, which) -> {

                            // The row is removed once the server confirms the deletion, and a
                            // failure is reported to the user.
                            Integer predictionId = allPredictions.get(position).getId();
                            predictionApi.deletePrediction(predictionId, new ApiDelegate() {
                                @Override
                                public void apiResult(Object result) {
                                    runOnUiThread(() -> deletePrediction(predictionId));
                                }

                                @Override
                                public void apiError(int code, String error) {
                                    runOnUiThread(() -> Toast.makeText(AnalyseActivity.this, error, Toast.LENGTH_LONG).show());
                                }
                            });
                        });

                // The dialog is shown through runOnUiThread, as in the other view changes in this
                // class.
                runOnUiThread(alert::show);

            }
        });
    }

    /**
     * Returns null if called before the first onStart.
     */
    public UserUtils getUserUtils() {
        return userUtils;
    }
}
