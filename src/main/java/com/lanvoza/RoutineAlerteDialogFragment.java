/*
 * Bottom sheet that shows a title and a reasons text, with a close icon that dismisses it.
 * setTitle and setReasons must be called before the view is created, because init reads the fields
 * once. Every layout pass forces the sheet to the expanded state and removes its background.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_routine_alerte_dialog)
public class RoutineAlerteDialogFragment extends BottomSheetDialogFragment {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    @ViewById
    TextView textViewTitle, textViewReasons;
    @ViewById
    ImageView imageViewClose;
    @ViewById
    RecyclerView recyclerValues;

    private BottomSheetBehavior behavior;
    private String title, reasons;
    /**
     * This state is applied to the sheet's BottomSheetBehavior on every global layout pass.
     */
    private int state = BottomSheetBehavior.STATE_EXPANDED;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setReasons(String reasons) {
        this.reasons = reasons;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps title and reasons across configuration changes. They are
        // plain fields, not fragment arguments.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener is never removed, so each layout pass resets the sheet to state, which
        // keeps the sheet expanded. design_bottom_sheet is the frame the Material dialog wraps the
        // content in.
        view.getViewTreeObserver().addOnGlobalLayoutListener(()-> {
            BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(state);
            bottomSheet.setBackground(null);
        });
    }

    /**
     * Runs from onViewChanged after the views are bound. Fields set after this point do not reach
     * the text views.
     */
    @AfterViews
    public void init() {
        textViewTitle.setText(title);
        textViewReasons.setText(reasons);
        imageViewClose.setOnClickListener((view) -> {
            dismiss();
        });
    }
}
