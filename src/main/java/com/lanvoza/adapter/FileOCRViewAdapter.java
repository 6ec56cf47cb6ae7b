/*
 * Shows a strip of image files followed by an add tile, lets the user pick and drag to reorder the
 * files, and reports the reordering to the hosting AnalyseTagsActivity. The item list mixes File
 * entries, each drawn as a rounded Picasso thumbnail with its 1-based number, with a String entry
 * kept last as the add tile. Drag callbacks from the touch-helper contract record the start row,
 * each move and the final row on the activity, so the context passed in must be an
 * AnalyseTagsActivity. The row at indexCompoActive and the add tile get the highlighted
 * background.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.AnalyseTagsActivity;
import com.lanvoza.R;
import com.lanvoza.model.RecyclerViewRowTouchHelperContractFileOCR;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class FileOCRViewAdapter extends RecyclerView.Adapter<FileOCRViewAdapter.ViewHolderFile> implements RecyclerViewRowTouchHelperContractFileOCR {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * Position of the file row drawn with the highlight; setIndexCompoActive changes it without
     * refreshing any row.
     */
    private int indexCompoActive = 0;

    public class ViewHolderFile extends RecyclerView.ViewHolder {

        private LinearLayout linearLayout;
        private ImageView image;
        private TextView index;
        private ImageView iconInfos;

        ViewHolderFile(View view) {
            super(view);
            linearLayout = view.findViewById(R.id.linearLayout);
            image = view.findViewById(R.id.imageFileOCR);
            index = view.findViewById(R.id.textViewIndex);
            iconInfos = view.findViewById(R.id.imageViewIconInfos);
        }

        public LinearLayout getLinearLayout() {
            return linearLayout;
        }

        public ImageView getImage() {
            return image;
        }

        public TextView getIndex() {
            return index;
        }

        public ImageView getIconInfos() {
            return iconInfos;
        }
    }

    private final int ADD = 1;
    private final int FILE = 2;

    private OnItemClickListener listener;
    private Context context;

    private ArrayList<Object> items;

    public interface OnItemClickListener {
        void onItemClick(Object o, View v, int position);
    }

    public FileOCRViewAdapter(Context context, ArrayList<Object> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * The cast only holds for positions of File entries, not for the add tile.
     */
    public File getItem(int position) {
        return (File) items.get(position);
    }

    public void addItem(File file) {
        // Inserts just before the last entry so the add tile stays at the end; with [f1, f2, add]
        // the new file goes to index 2 and the list becomes [f1, f2, f3, add], so size - 2 is the
        // new file's index.
        items.add(items.size() - 1, file);
        notifyItemInserted(items.size() - 2);
    }

    public void setItems(ArrayList<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // Rows from the removed position onward are rebound so their 1-based numbers shift down
        // and their click listeners pick up their new positions.
        notifyItemRangeChanged(position, items.size());
    }

    @Override
    public int getItemViewType(int pos) {
        int viewType = -1;
        if (items.get(pos) instanceof String) {
            viewType = ADD;
        } else if (items.get(pos) instanceof File) {
            viewType = FILE;
        }
        return viewType;

    }

    @NonNull
    @Override
    public ViewHolderFile onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both view types share item_fileocr_viewer and differ only in what onBindViewHolder
        // shows.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_fileocr_viewer, parent, false);

        return new ViewHolderFile(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderFile holder, int position) {

        // Icon and number visibility are reset first because holders are recycled between files
        // and the add tile.
        holder.getIconInfos().setVisibility(View.GONE);

        holder.getIndex().setVisibility(View.VISIBLE);

        if(holder.getItemViewType() == FILE) {
            String index = String.valueOf(position + 1);
            holder.getIndex().setText(index);
            holder.getIndex().setVisibility(View.VISIBLE);
        }

        if (holder.getItemViewType() == FILE) {

            File f = (File) items.get(position);

            RoundedCornersTransformation transformation = new RoundedCornersTransformation(8, 0);
            Picasso
                    .get()
                    .load(f)
                    .fit()
                    .centerCrop()
                    .transform(transformation)
                    .into(holder.getImage());

            // Files whose names start with "infos" show the info icon in place of their number.
            if(f.getName().startsWith("infos")) {
                holder.getIconInfos().setVisibility(View.VISIBLE);
                holder.getIndex().setVisibility(View.GONE);
            } else {
                holder.getIconInfos().setVisibility(View.GONE);
                holder.getIndex().setVisibility(View.VISIBLE);
            }
        }

        AnalyseTagsActivity as = (AnalyseTagsActivity) context;

        if (holder.getItemViewType() == ADD ||
                (holder.getItemViewType() == FILE && indexCompoActive == position)) {
            holder.getLinearLayout().setBackground(context.getResources().getDrawable(R.drawable.shape_add_viewer));
        } else {
            holder.getLinearLayout().setBackground(null);
        }
        if (holder.getItemViewType() != FILE) {
            holder.getIndex().setVisibility(View.GONE);
        }

        // The click passes the item and position as they were at bind time.
        holder.getImage().setOnClickListener(v -> {
            listener.onItemClick(items.get(position), v, position);
        });
    }

    public void unselectAllThumbnail(ViewHolderFile holder) {
        holder.getLinearLayout().setBackground(null);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    private int toSource = 0;

    public void setIndexCompoActive(int indexCompoActive) {
        this.indexCompoActive = indexCompoActive;
    }

    @Override
    public void onRowSelected(ViewHolderFile holder) {
        AnalyseTagsActivity activity = (AnalyseTagsActivity) context;
        activity.setFileRowFrom(holder.getLayoutPosition());
    }

    @Override
    public void onRowMoved(int from, int to) {
        // Drops are clamped to the row before the add tile; with five entries a move to 4 becomes
        // 3, so no file can pass the add tile.
        if(to >= items.size() - 1) {
            to = items.size() - 2;
        }

        // The activity receives the clamped target, matching what the list shows.
        toSource = to;
        notifyItemMoved(from, to);

        AnalyseTagsActivity activity = (AnalyseTagsActivity) context;
        activity.refreshOrderFiles(from, to);
    }

    @Override
    public void onRowClear(ViewHolderFile holder) {
        AnalyseTagsActivity activity = (AnalyseTagsActivity) context;
        activity.setFileRowTo(holder.getLayoutPosition());
        activity.afterOrderFiles();
    }
}
