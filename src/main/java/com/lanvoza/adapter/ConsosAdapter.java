/*
 * Binds InformationData entries to rows that each have an icon, a main text and an optional
 * secondary text in parentheses. The entry's type string decides the display. A "country" value is
 * shown as the string resource named "country_" plus the value. "phone", "email" and "link" get
 * built-in icons when no image URL is given, and other types with no image hide the icon. Address
 * rows lose their bottom padding and country rows lose their top padding. Every other row keeps
 * 4dp above and below.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.InformationData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

class ConsosAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private ArrayList<InformationData> mInformationData;

    public ConsosAdapter(Context context, ArrayList<InformationData> informationDatas) {
        mContext = context;
        mInformationData = informationDatas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conso, parent, false);
        return new ViewHolderConso(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderConso viewHolderConso = (ViewHolderConso) holder;

        InformationData currentData = mInformationData.get(position);

        // 4dp converted to pixels and truncated; at a density of 2.0 this gives 8.
        int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics());
        int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics());
        if (currentData.getType().equals("country")) {
            // getIdentifier returns 0 when no resource has that name, and getString then throws
            // Resources.NotFoundException.
            int resourceId = mContext.getResources().getIdentifier("country_" + currentData.getValue(), "string", mContext.getPackageName());
            viewHolderConso.getTextView().setText(mContext.getString(resourceId));
            paddingTop = 0;
        } else {
            if (currentData.getType().equals("address")) {
                paddingBottom = 0;
            }
            viewHolderConso.getTextView().setText(currentData.getValue());
        }

        // Padding
        viewHolderConso.itemView.setPadding(0, paddingTop, 0, paddingBottom);

        // Visibility is reset first because a recycled holder may have had its icon hidden by an
        // earlier row.
        viewHolderConso.getImageView().setVisibility(View.VISIBLE);

        // ImageView
        if (currentData.getImage() == null) {
            // A fixed icon is used only when no image URL is present. Any type other than these
            // three then hides the icon.
            if (currentData.getType().equals("phone")) {
                viewHolderConso.getImageView().setImageDrawable(mContext.getDrawable(R.drawable.ic_phone__24));
            } else if (currentData.getType().equals("email")) {
                viewHolderConso.getImageView().setImageDrawable(mContext.getDrawable(R.drawable.ic_envelope__24));
            } else if (currentData.getType().equals("link")) {
                viewHolderConso.getImageView().setImageDrawable(mContext.getDrawable(R.drawable.ic_website_black__24));
            } else {
                viewHolderConso.getImageView().setVisibility(View.GONE);
            }
        } else {
            // A remote image takes precedence over the built-in icons.
            Picasso.get()
                    .load(currentData.getImage())
                    .into(viewHolderConso.getImageView());
        }

        // Value info
        if (currentData.getValue_info() != null) {
            // Wraps the extra value in parentheses, so "Mon-Fri" becomes "(Mon-Fri)". The else
            // branch clears text left over from a recycled row.
            viewHolderConso.getTextViewAlt().setText("(" + currentData.getValue_info() + ")");
        } else {
            viewHolderConso.getTextViewAlt().setText("");
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero when no list was supplied.
        return mInformationData != null ? mInformationData.size() : 0;
    }

    private class ViewHolderConso extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView;
        private TextView textViewAlt;

        public ViewHolderConso(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            textView = itemView.findViewById(R.id.textView);
            textViewAlt = itemView.findViewById(R.id.textViewAlt);
        }

        public ImageView getImageView() {
            return imageView;
        }

        public TextView getTextView() {
            return textView;
        }

        public TextView getTextViewAlt() {
            return textViewAlt;
        }
    }
}
