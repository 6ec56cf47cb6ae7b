/*
 * Bottom sheet that lists the values of one Filtre for selection and hands the filter back to
 * EditRoutineActivity when the sheet is closed, cancelled or dismissed. Callers set the filter,
 * section, initial sheet state and full-height flag before it is shown. init() then fills the
 * list, inserting an extra row after each value whose valeur is null. On each layout pass the
 * sheet is put into the stored state, and in full-height mode the list height is fixed from its
 * first measured rows.
 */
package com.lanvoza;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanvoza.adapter.SearchFilterAdapter;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.SearchFiltreValeur;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.tools.IBLinearLayoutManager;

import java.util.ArrayList;

public class EditRoutineFiltreDialogFragment extends BottomSheetDialogFragment {
    private final String LOGTAG ="IB-"+this.getClass().getSimpleName();

    private BottomSheetBehavior behavior;
    /**
     * Sheet state applied on every layout pass; it stays expanded unless setState changes it.
     */
    private int state = BottomSheetBehavior.STATE_EXPANDED;
    private boolean isFullHeight = false;
    /**
     * Height captured on the first full-height layout pass and reused afterwards, so later passes
     * do not change it.
     */
    private Integer heightOriginal = null;

    private Filtre filtre;
    private String section;
    private SearchFilterAdapter searchFilterAdapter;


    TextView textViewChamp;

    ImageView imageViewClose;

    RecyclerView recyclerValues;


    public void setFiltre(Filtre filtre) {
        this.filtre = filtre;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the filter, section and state fields on the same instance across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs on each layout pass of the view, re-applying the stored state each time; the
        // dialog's design_bottom_sheet frame is looked up from inside the listener, after the view
        // is laid out.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
            () -> {
                BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
                behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(state);
                // Clears the frame's default background so that only the fragment layout's own
                // background is drawn.
                bottomSheet.setBackground(null);

                if (isFullHeight) {
                    setupRecyclerViewHeight();
                }
            }
        );
    }


    /**
     * Expects the view fields and the filter to be set already, and the host activity must be an
     * EditRoutineActivity.
     */
    public void init() {
        EditRoutineActivity act = (EditRoutineActivity)getActivity();
        textViewChamp.setText(filtre.getChamp());


        ArrayList<Object> tmp = new ArrayList<>();

        for (ValeurFiltre valeurFiltre : filtre.getValeurs()) {
            tmp.add(valeurFiltre);
            // Example: values whose valeur is A, null, B, with fewer than 48 values in total,
            // become the rows A, null, "", B; with 48 or more values the extra row is a
            // SearchFiltreValeur instead of an empty string.
            if (valeurFiltre.getValeur() == null) {
                if (filtre.getValeurs().size()>=48) {
                    tmp.add(new SearchFiltreValeur());
                } else {
                    tmp.add("");
                }
            }
        }

        searchFilterAdapter = new SearchFilterAdapter(act, tmp, filtre);

        recyclerValues.setAdapter(searchFilterAdapter);
        recyclerValues.setLayoutManager(new IBLinearLayoutManager(act));
        // With no item animator, adapter updates redraw immediately without animations.
        recyclerValues.setItemAnimator(null);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(act,DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerValues.addItemDecoration(dividerItemDecoration);


        imageViewClose.setOnClickListener(v -> {
            // Tapping close hands the current filter back to the activity under this section.
            act.updateFiltreValeur(section, filtre);
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        EditRoutineActivity act = (EditRoutineActivity)getActivity();
        // Cancelling also reports back, so the activity receives the filter whether the sheet is
        // closed by tapping, cancelled or dismissed.
        act.updateFiltreValeur(section, filtre);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        EditRoutineActivity act = (EditRoutineActivity)getActivity();
        act.updateFiltreValeur(section, filtre);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setFullHeight(boolean fullHeight) {
        isFullHeight = fullHeight;
    }

    /**
     * Sums the heights of only the rows currently attached to the list. Example: rows of 120, 120
     * and 60 px give 300, which is stored once in heightOriginal and assigned as the list height
     * on every later pass.
     */
    private void setupRecyclerViewHeight() {
        ViewGroup.LayoutParams params = recyclerValues.getLayoutParams();
        int heightMax = 0;

        for (int i = 0; i < recyclerValues.getChildCount(); i++) {
            View child = recyclerValues.getChildAt(i);
            heightMax = heightMax+child.getHeight();
        }

        if (params != null) {
            if (heightOriginal == null) {
                heightOriginal = heightMax;
            }

            params.height = heightOriginal;
        }
    }
}
