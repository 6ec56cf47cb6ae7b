package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvoza.model.MenuProItem;

import java.util.ArrayList;

/**
 * List of a menu dialog: one row per item showing its label. Positions are those of the list, so
 * the dialog's click handler can read the picked item from the same list.
 */
public class HashMapAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MenuProItem> items;

    public HashMapAdapter(Context context, ArrayList<MenuProItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuProItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.select_dialog_item, parent, false);
        }

        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(getItem(position).getLabel());

        return view;
    }
}
