/*
 * Shows a product's ingredient compositions. init builds one ProductFragment_ page per
 * InciComposition in a ViewPager2 and links a TabLayout that is visible only with two or more
 * pages. With several compositions it also shows a picker list over the pager. renderComposition
 * redraws the shared header (title, score badge tints and prev/next arrows) for the selected page,
 * and is called on page changes and through refreshRender. With no compositions it shows the empty
 * layout instead, with a message chosen from valid_incis, isSearch and isEanFiable. The setters
 * must run before the views are bound, because init reads product and the flags at that moment.
 */
package com.lanvoza;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lanvoza.adapter.MultiCompositionAdapter;
import com.lanvoza.adapter.ProductPagerAdapter;
import com.lanvoza.delegate.CompositionDelegate;
import com.lanvoza.delegate.ProductDelegate;
import com.lanvoza.model.InciComposition;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

@EFragment(R.layout.fragment_compositions)
public class CompositionsFragment extends Fragment implements CompositionDelegate {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * The host activity, cast in onAttach. The action button calls takePhoto or connectButton on
     * it.
     */
    private ProductDelegate productDelegate;

    /**
     * The product whose compositions are paged. While it is null, init does nothing and the views
     * stay as inflated.
     */
    private ProductDetail product;
    /**
     * Starts as true. Together with isSearch, it decides whether the empty state offers the
     * help-us action button.
     */
    private boolean isEanFiable = true;
    private boolean isSearch;

    /**
     * Page fragments in the same order as product.getInciCompositions(), so pager position i
     * always shows composition i. renderComposition relies on this.
     */
    private List fragments = new Vector<>();
    /**
     * Null until init finds at least one composition, which is why clickNext checks it.
     */
    private ProductPagerAdapter adapter;

    /**
     * Created only when the product has more than one composition.
     */
    private MultiCompositionAdapter multiCompositionAdapter;

    @ViewById
    ViewPager2 viewPagerProduct;

    @ViewById
    TabLayout tabLayoutProduct;

    @ViewById
    View viewNoteBack;

    @ViewById
    View viewNoteBackAlt;

    @ViewById
    TextView textViewTitle;

    @ViewById
    LinearLayout linearLayoutTitle;

    @ViewById
    ImageView imageViewNext, imageViewPrev;

    @ViewById
    LinearLayout layoutNoProduit;

    @ViewById
    TextView textViewPhrase;

    /**
     * Bound to the textviewAction id even though the field is a Button.
     */
    @ViewById(R.id.textviewAction)
    Button buttonAction;

    @ViewById
    RecyclerView recyclerViewMultiComposition;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps product and the flags across configuration changes, so init
        // can rebuild the pages when the view is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement ProductDelegate.
        productDelegate = (ProductDelegate) context;
    }

    public ProductDetail getProduct() {
        return product;
    }

    public void setProduct(ProductDetail product) {
        this.product = product;
    }

    public void setSearch(boolean search) {
        isSearch = search;
    }

    public void setEanFiable(boolean eanFiable) {
        isEanFiable = eanFiable;
    }

    /**
     * Runs each time the view is bound. Each page gets the category, footer message, its own
     * composition, a multi-composition flag and this fragment as its CompositionDelegate. For
     * example, 3 compositions give 3 pages, each with multiCompo set to true; 1 composition gives
     * a single page with multiCompo set to false.
     */
    @AfterViews
    public void init() {
        if (product != null) {
            // Starts from a fresh list so that running again after the view is recreated does not
            // append duplicate pages.
            fragments = new Vector<>();
            ArrayList<InciComposition> inciCompositions = product.getInciCompositions();
            if (inciCompositions.size() > 0) {
                for (ListIterator<InciComposition> inciCompositionListIterator = inciCompositions.listIterator(); inciCompositionListIterator.hasNext(); ) {
                    InciComposition inciComposition = inciCompositionListIterator.next();

                    ProductFragment_ fragment_ = new ProductFragment_();
                    fragment_.setTopLevelCategory(product.getTopLevelCategory());
                    fragment_.setIncisFooterMessage(product.getIncis_footer_message());
                    fragment_.setInciComposition(inciComposition);
                    fragment_.setMultiCompo(inciCompositions.size() > 1);
                    fragment_.setCompositionDelegate(this);

                    fragments.add(fragment_);
                }

                // The child fragment manager and this fragment's lifecycle tie the pages to this
                // fragment rather than to the activity.
                adapter = new ProductPagerAdapter(getChildFragmentManager(), getLifecycle());
                adapter.addList(fragments);
                viewPagerProduct.setAdapter(adapter);

                // Each tab configuration applies the same visibility rule: hidden with zero or one
                // page, shown otherwise. No tab labels are set here.
                new TabLayoutMediator(tabLayoutProduct, viewPagerProduct, new TabLayoutMediator.TabConfigurationStrategy() {

                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        if (fragments.size() <= 1)
                            tabLayoutProduct.setVisibility(View.GONE);
                        else
                            tabLayoutProduct.setVisibility(View.VISIBLE);
                    }
                }).attach();

                // Draws the header for page 0 directly, before any page change is reported to the
                // callback registered below.
                renderComposition(0);

                viewPagerProduct.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Keeps the header in step with swipes, tab taps, arrow clicks and picker
                        // selections.
                        renderComposition(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // Hides the empty-state layout because at least one composition exists.
                layoutNoProduit.setVisibility(View.GONE);

                // The picker list appears only with multiple compositions. Choosing an entry hides
                // the list and moves the pager to that position, which reaches renderComposition
                // through onPageSelected.
                if (inciCompositions.size() > 1) {
                    Context context = App.getContext();
                    multiCompositionAdapter = new MultiCompositionAdapter(inciCompositions, position -> {
                        recyclerViewMultiComposition.setVisibility(View.GONE);
                        viewPagerProduct.setCurrentItem(position);
                    });
                    recyclerViewMultiComposition.setAdapter(multiCompositionAdapter);
                    recyclerViewMultiComposition.setLayoutManager(new LinearLayoutManager(context));

                    // no divider next to items of view type -1
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, RecyclerView.VERTICAL) {
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            // Example: if item 3 has view type -1, item 2 (the item before it) and
                            // item 3 itself both get an empty offset. Every other item gets the
                            // default divider offset.
                            int position = parent.getChildAdapterPosition(view);
                            MultiCompositionAdapter adapter = (MultiCompositionAdapter) parent.getAdapter();
                            if ((position + 1 < adapter.getItemCount() && adapter.getItemViewType(position + 1) == -1)
                                    || adapter.getItemViewType(position) == -1) {
                                outRect.setEmpty();
                            } else {
                                super.getItemOffsets(outRect, view, parent, state);
                            }
                        }
                    };
                    dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
                    recyclerViewMultiComposition.addItemDecoration(dividerItemDecoration);

                    recyclerViewMultiComposition.setVisibility(View.VISIBLE);
                } else {
                    recyclerViewMultiComposition.setVisibility(View.GONE);
                }
            } else {
                // Empty state: a negative valid_incis shows the product's own message with no
                // button. Otherwise, if this is not a search and isEanFiable is true, it shows the
                // help-us text with the button; every remaining case shows the not-analysed text.
                layoutNoProduit.setVisibility(View.VISIBLE);

                if (product.getValid_incis() < 0) {
                    textViewPhrase.setText(product.getMessage());
                    buttonAction.setVisibility(View.GONE);
                } else if (!isSearch && isEanFiable) {
                    textViewPhrase.setText(getResources().getString(R.string.helpUs));
                    buttonAction.setVisibility(View.VISIBLE);
                } else {
                    textViewPhrase.setText(getResources().getString(R.string.productNotAnalysed));
                    buttonAction.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * position must be a valid index into the product's compositions; this holds because pages are
     * built one-to-one from that list. With no title, the whole title bar is hidden, score badges
     * included.
     */
    private void renderComposition(int position) {
        InciComposition inciComposition = product.getInciCompositions().get(position);
        if (inciComposition.getTitreInci() == null) {
            linearLayoutTitle.setVisibility(View.GONE);
        } else {
            linearLayoutTitle.setVisibility(View.VISIBLE);
            textViewTitle.setText(inciComposition.getTitreInci());
            // mutate() gives this background its own drawable state, so the tint does not spread
            // to other views sharing the same drawable. The colour comes from the composition's
            // score out of 20.
            viewNoteBack.getBackground().mutate().setTint(getResources().getColor(Tools.getColorSur20(inciComposition.getIndice_sur20_incis())));
            UserUtils utils = UserUtils.getInstance(App.getContext());
            // The alternate badge needs an alternate score and either no "newRate" key in
            // Constants.BETA or a connected user with the beta-testeur role.
            if (inciComposition.getIndiceInciSur20Alt() != null && (!Constants.BETA.containsKey("newRate") || (utils.isConnect() && utils.getUser().hasRole("beta-testeur")))) {
                viewNoteBackAlt.getBackground().mutate().setTint(getResources().getColor(Tools.getColorSur20(inciComposition.getIndiceInciSur20Alt())));
                viewNoteBackAlt.setVisibility(View.VISIBLE);
            } else {
                viewNoteBackAlt.setVisibility(View.GONE);
            }
        }

        Context context = App.getContext();
        // The first page greys the left arrow and the last page greys the right one. With a single
        // page, position 0 takes this first branch.
        if (position == 0) {
            imageViewPrev.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_left_lightgray__24));
            imageViewNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_right_blue__24));
        } else {
            if (position == adapter.getItemCount() - 1) {
                imageViewPrev.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_left_blue__24));
                imageViewNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_right_lightgray_nomirror__24));
            } else {
                imageViewPrev.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_left_blue__24));
                imageViewNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_right_blue__24));
            }
        }
        // In right-to-left layouts both arrows are rotated by the locale-specific amount from
        // resources.
        if (Tools.isRTL(context)) {
            imageViewPrev.setRotation(getResources().getInteger(R.integer.locale_viewpager_rotation));
            imageViewNext.setRotation(getResources().getInteger(R.integer.locale_viewpager_rotation));
        }
    }

    /**
     * Lets other code redraw the header for a position; the same index precondition as
     * renderComposition applies.
     */
    public void refreshRender(int position) {
        renderComposition(position);
    }

    @Click(R.id.imageViewNext)
    void clickNext() {
        int currentItem = viewPagerProduct.getCurrentItem();
        if (adapter != null && currentItem != adapter.getItemCount() - 1) {
            viewPagerProduct.setCurrentItem(currentItem + 1);
        }
    }

    @Click(R.id.imageViewPrev)
    void clickPrev() {
        int currentItem = viewPagerProduct.getCurrentItem();
        if (currentItem == 0) return;
        viewPagerProduct.setCurrentItem(currentItem - 1);
    }

    @Click(R.id.textviewAction)
    void actionBtClick(View v) {
        UserUtils instance = UserUtils.getInstance(App.getContext());
        if (instance.isConnect()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ProductActivity) {
                ProductActivity activity1 = (ProductActivity) activity;
                activity1.setOpenSendPhotos(true);
            }
            productDelegate.takePhoto(v);
        } else {
            productDelegate.connectButton();
        }
    }

    @Override
    public void backMultiComposition() {
        if (recyclerViewMultiComposition != null) {
            recyclerViewMultiComposition.setVisibility(View.VISIBLE);
        }
    }
}
