/*
 * Shows an InciComposition in a RecyclerView through a CompositionAdapter. Dividers are drawn
 * between rows, except next to rows of view type -1. The setters must be called before init, and
 * init does nothing while the composition is null. The adapter's back action forwards to
 * compositionDelegate. setRetainInstance keeps the instance and its setter-supplied fields when
 * the activity is re-created.
 */
package com.lanvoza;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.CompositionAdapter;
import com.lanvoza.delegate.CompositionDelegate;
import com.lanvoza.model.InciComposition;

public class ProductFragment extends Fragment {

    RecyclerView recyclerViewComposition;

    private CompositionAdapter compositionAdapter;
    private InciComposition inciComposition;
    private String topLevelCategory;
    private String inciFooterMessage;
    private boolean isMultiCompo;

    public ProductFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists only after init has run with a composition.
        if (compositionAdapter != null) {
            compositionAdapter.setItemClicked(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Requires recyclerViewComposition to be bound. Each call creates a new adapter and adds
     * another divider decoration.
     */
    public void init() {
        if (inciComposition != null) {
            final Context context = App.getContext();

            // The lambda reads compositionDelegate only when back is triggered, so the delegate
            // may be set after init but before that action.
            compositionAdapter = new CompositionAdapter(context, inciComposition, topLevelCategory, inciFooterMessage, isMultiCompo, () -> compositionDelegate.backMultiComposition());
            recyclerViewComposition.setAdapter(compositionAdapter);
            recyclerViewComposition.setLayoutManager(new LinearLayoutManager(context));

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // For rows 0 to 4 with view type -1 at row 2, rows 1 and 2 get empty offsets
                    // and rows 0, 3 and 4 get the normal divider offset.
                    int position = parent.getChildAdapterPosition(view);

                    CompositionAdapter adapter = (CompositionAdapter) parent.getAdapter();

                    if ((position + 1 < adapter.getItemCount() && adapter.getItemViewType(position + 1) == -1)
                            || adapter.getItemViewType(position) == -1) {
                        // remove divider
                        outRect.setEmpty();
                    } else {
                        super.getItemOffsets(outRect, view, parent, state);
                    }
                }
            };
            dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
            recyclerViewComposition.addItemDecoration(dividerItemDecoration);
        }
    }

    private CompositionDelegate compositionDelegate;

    public void setInciComposition(InciComposition inciComposition) {
        this.inciComposition = inciComposition;
    }

    public void setTopLevelCategory(String topLevelCategory) {
        this.topLevelCategory = topLevelCategory;
    }

    public void setMultiCompo(boolean isMultiCompo) {
        this.isMultiCompo = isMultiCompo;
    }

    public void setCompositionDelegate(CompositionDelegate compositionDelegate) {
        this.compositionDelegate = compositionDelegate;
    }

    public void setIncisFooterMessage(String incisFooterMessage) {
        // The value passed to setIncisFooterMessage is kept in inciFooterMessage and handed to the
        // adapter by init.
        this.inciFooterMessage = incisFooterMessage;
    }
}
