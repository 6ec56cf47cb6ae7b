/*
 * Image search screen that queries UnsplashApi using a SearchBuilder and the routine's type, and
 * shows the hits in a two-column staggered grid. Scrolling near the end requests the next page.
 * Tapping an image broadcasts it with the routine id inside this app's package, then closes the
 * screen. apiResult and apiError receive every response and do their view work on the UI thread.
 * isLoadingMore tells a fresh result set, which replaces the adapter, from a further page, which
 * is appended.
 */
package com.lanvoza;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lanvoza.adapter.UnsplashImageAdapter;
import com.lanvoza.api.UnsplashApi;
import com.lanvoza.delegate.SearchUnsplashDelegate;
import com.lanvoza.listener.DebouncedQueryTextListener;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.BannerImage;
import com.lanvoza.model.Routine;
import com.lanvoza.tools.SearchBuilder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

public class UnsplashActivity extends MasterActivity implements SearchUnsplashDelegate {
    /**
     * Log tag built from the runtime class name, so a subclass logs under its own name.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    @ViewById(R.id.searchView)
    SearchView searchView;
    @ViewById(R.id.frameLayoutProgressbar)
    FrameLayout loader;
    @ViewById(R.id.linearLayoutResult)
    LinearLayout linearLayoutResult;
    @ViewById(R.id.recyclerViewImages)
    RecyclerView recyclerViewImages;
    @ViewById(R.id.linearLayoutNoResult)
    LinearLayout linearLayoutNoResult;

    private UnsplashApi unsplashApi = new UnsplashApi();
    private SearchBuilder searchBuilder = new SearchBuilder();

    private UnsplashImageAdapter unsplashImageAdapter;
    private boolean isLoadingMore = false;
    private ArrayList<BannerImage> allImages = new ArrayList<>();
    /**
     * Routine whose type is passed to every search and whose id is sent back with the chosen
     * image.
     */
    private Routine routine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry a Routine under "routine", since init and every search call
        // routine.getType(). It is read here, before the layout is bound and init runs.
        routine = (Routine) getIntent().getSerializableExtra("routine");
    }


    @AfterViews
    void init()
    {

        // Searches fire only on submit; debounced keystrokes are ignored.
        searchView.setOnQueryTextListener(new DebouncedQueryTextListener() {
            @Override
            public void onQueryDebounce(String search) {
                //Do nothing here
            }

            @Override
            public void onQuerySubmit(String search) {
                searchWithKeyword(search);
            }
        });

        // Returning true consumes the close action, so the SearchView's default clear-and-collapse
        // does not run.
        searchView.setOnCloseListener(() -> true);

        // Expands the field without giving it focus, so the keyboard does not open when the screen
        // appears.
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setQueryHint(getString(R.string.placeholderSearch));

        // The first load uses the builder as constructed, with no query set.
        unsplashApi.search(searchBuilder, routine.getType(), this);
    }


    @Override
    protected void onStart() {
        super.onStart();

        getSupportActionBar().setTitle("Unsplash");
    }


    private void searchWithKeyword(String keyword){
        runOnUiThread(() -> loader.setVisibility(View.VISIBLE));
        // Clearing isLoadingMore makes the next apiResult build a fresh adapter instead of
        // appending. reset() restarts paging before the new keyword is applied.
        isLoadingMore = false;
        searchBuilder.reset();
        searchBuilder.setQuery(keyword);
        unsplashApi.search(searchBuilder, routine.getType(), this);
    }


    @Override
    public void apiError(int errorCode, String errorLabel) {
        Log.v(LOGTAG, "apiError: ");
        runOnUiThread(() -> {
            loader.setVisibility(View.GONE);
            if(!isLoadingMore){
                linearLayoutResult.setVisibility(View.GONE);
                linearLayoutNoResult.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void apiResult(ArrayList<BannerImage> result) {
        // View changes are posted to the UI thread with runOnUiThread.
        runOnUiThread(() -> {
            loader.setVisibility(View.GONE);
            // A null or empty result hides the grid only on a fresh search. While paging it leaves
            // the grid as it is.
            if(result!=null && result.size()>0){
                if(isLoadingMore){
                    allImages.addAll(result);
                    unsplashImageAdapter.addItems(result);
                }
                else {
                    // A fresh result set gets a new adapter, grid layout and scroll listener. The
                    // click handler sends the image and routine id in a broadcast limited to this
                    // app's package, then finishes.
                    unsplashImageAdapter = new UnsplashImageAdapter(this, result, new UnsplashImageAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BannerImage image) {
                            Intent intent = new Intent("com.lanvoza.IMAGE_SELECTED");
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("image", image);
                            bundle.putString("id_routine", routine.getId());
                            intent.putExtras(bundle);
                            intent.setPackage(UnsplashActivity.this.getPackageName());
                            sendBroadcast(intent);
                            finish();
                        }
                    });
                    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
                    recyclerViewImages.setAdapter(unsplashImageAdapter);
                    recyclerViewImages.setLayoutManager(layoutManager);

                    recyclerViewImages.addOnScrollListener(new RecyclerViewScrollListener(layoutManager) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                            // Nothing is loaded yet, so there is no next page to request.
                            if(totalItemsCount == 0){
                                return;
                            }
                            // isLoadingMore is set before the request so apiResult appends. The
                            // page number rises by one on each call, e.g. page 3 becomes page 4.
                            isLoadingMore = true;
                            searchBuilder.setPageNumber(searchBuilder.getPageNumber() + 1);
                            unsplashApi.search(searchBuilder, routine.getType(), UnsplashActivity.this);
                        }
                    });

                }
                linearLayoutResult.setVisibility(View.VISIBLE);
                linearLayoutNoResult.setVisibility(View.GONE);
            }
            else{
                if(!isLoadingMore){
                    linearLayoutResult.setVisibility(View.GONE);
                    linearLayoutNoResult.setVisibility(View.VISIBLE);
                }
            }
        });
    }

}
