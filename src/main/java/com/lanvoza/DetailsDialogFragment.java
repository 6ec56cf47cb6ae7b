/*
 * A bottom sheet listing Information entries in a vertical list with dividers. setInformations
 * must be called before the view is bound, because init passes the list to DetailsAdapter at that
 * point. On dismissal, the host (which must implement DetailsDelegate) is notified before the
 * dialog's own dismissal handling runs.
 */
package com.lanvoza;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanvoza.adapter.DetailsAdapter;
import com.lanvoza.delegate.DetailsDelegate;
import com.lanvoza.model.Information;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

@EFragment(R.layout.fragment_details_dialog)
class DetailsDialogFragment extends BottomSheetDialogFragment {

    @ViewById
    RecyclerView recyclerViewDetails;

    /**
     * Passed to the adapter unchanged. It survives configuration changes because the instance is
     * retained.
     */
    private ArrayList<Information> informations;
    private DetailsDelegate detailsDelegate;

    public DetailsDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement DetailsDelegate.
        detailsDelegate = (DetailsDelegate) context;
    }

    @AfterViews
    public void init() {
        Context context = getContext();
        // Uses the list stored by setInformations, so it must be set before the view is bound.
        DetailsAdapter detailsAdapter = new DetailsAdapter(context, informations);
        recyclerViewDetails.setAdapter(detailsAdapter);
        recyclerViewDetails.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, RecyclerView.VERTICAL);
        dividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.divider));
        recyclerViewDetails.addItemDecoration(dividerItemDecoration);
    }

    public void setInformations(ArrayList<Information> informations) {
        this.informations = informations;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The delegate is notified before super.onDismiss runs.
        detailsDelegate.onDismissDetails();
        super.onDismiss(dialog);
    }
}
