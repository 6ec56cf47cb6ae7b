/*
 * Feeds Theme objects to a spinner. The closed view uses the framework's simple spinner item,
 * which ArrayAdapter fills with each theme's toString. Drop-down rows show the theme's name and,
 * when present, its short description.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvoza.R;
import com.lanvoza.model.Theme;

import java.util.ArrayList;

public class ThemeAdapter extends ArrayAdapter<Theme> {

    public ThemeAdapter(Context context, ArrayList<Theme> themes) {
        super(context, android.R.layout.simple_spinner_item, themes);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView);
    }

    /**
     * Reuses convertView when given, else inflates the two-line layout with no parent.
     */
    private View initView(int position, View convertView) {
        if(convertView == null) {
            convertView = View.inflate(getContext(), R.layout.simple_list_item_2, null);
        }

        TextView textViewName = (TextView) convertView.findViewById(R.id.textViewTitle);
        TextView textViewDescription = (TextView) convertView.findViewById(R.id.textViewDescription);

        Theme theme = getItem(position);

        textViewName.setText(theme.getName());
        // A null description hides the second line; otherwise a recycled view has it shown again.
        if(theme.getDescriptionShort() != null) {
            textViewDescription.setText(theme.getDescriptionShort());
            textViewDescription.setVisibility(View.VISIBLE);
        } else {
            textViewDescription.setVisibility(View.GONE);
        }

        return convertView;
    }

}
