/*
 * Fills a bottom sheet's header and list from fields that may be set before or after init. Each
 * setter stores its value and touches the views only once init has found them. init applies
 * whatever was stored by binding the list and repainting the header.
 */
package com.lanvoza.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanvoza.R;
import com.lanvoza.adapter.BottomSheetDialogMenuAdapter;
import com.lanvoza.model.BottomSheetDialogMenuItem;

import java.util.ArrayList;

/**
 * Bottom sheet listing menu items under a title and an optional subtitle. Title, subtitle and
 * items are set first, then init(layout) builds the sheet from that layout, which holds
 * textViewTitle, textViewSubtitle and recyclerViewMenu.
 */
public class BottomSheetDialogMenu extends BottomSheetDialog {

    private String title;
    private String subtitle;
    private ArrayList<BottomSheetDialogMenuItem> items = new ArrayList<>();

    private TextView textViewTitle;
    private TextView textViewSubtitle;
    private RecyclerView recyclerViewMenu;
    private BottomSheetDialogMenuAdapter bottomSheetDialogMenuAdapter;

    public BottomSheetDialogMenu(Context context) {
        super(context);
    }

    public void init(int layout) {
        // With no parent given, the layout root's own layout parameters from the XML are not
        // applied.
        View view = LayoutInflater.from(getContext()).inflate(layout, null);
        textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewSubtitle = view.findViewById(R.id.textViewSubtitle);
        recyclerViewMenu = view.findViewById(R.id.recyclerViewMenu);
        recyclerViewMenu.setLayoutManager(new LinearLayoutManager(getContext()));
        // Must follow the lookup of recyclerViewMenu, which bindItems sets the adapter on.
        bindItems();
        setContentView(view);
        // Shows a title and subtitle set before init, whose repaint found no views then.
        repaintHeader();
    }

    public void setTitle(String title) {
        this.title = title;
        repaintHeader();
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        repaintHeader();
    }

    /**
     * The list is kept, not copied: changes made to it later show after a notifyDataSetChanged on
     * the adapter.
     */
    public void setItems(ArrayList<BottomSheetDialogMenuItem> items) {
        this.items = items != null ? items : new ArrayList<>();
        // Before init there is no RecyclerView; init binds the stored list later.
        if (recyclerViewMenu != null) {
            bindItems();
        }
    }

    private void bindItems() {
        // Each bind makes a new adapter, so one fetched before a later setItems no longer drives
        // the list.
        bottomSheetDialogMenuAdapter = new BottomSheetDialogMenuAdapter(getContext(), items);
        recyclerViewMenu.setAdapter(bottomSheetDialogMenuAdapter);
    }

    public BottomSheetDialogMenuAdapter getBottomSheetDialogMenuAdapter() {
        return bottomSheetDialogMenuAdapter;
    }

    private void repaintHeader() {
        if (textViewTitle != null) {
            textViewTitle.setText(title);
            // GONE rather than INVISIBLE, so a null or empty title takes no room in the header.
            textViewTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        if (textViewSubtitle != null) {
            textViewSubtitle.setText(subtitle);
            textViewSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }
    }
}
