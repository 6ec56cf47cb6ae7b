/*
 * Lists the people of a routine in one row layout: the routine's owner first, then every user in
 * its access list. Each row shows the username and an avatar, which is a remote image, a letter on
 * a coloured circle, or a default icon. Whether the current user owns the routine is worked out
 * once in the constructor, and only then do non-owner rows show a remove icon. Tapping that icon
 * only notifies the listener; the row leaves the list when removeItem is called.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.Routine;
import com.lanvoza.model.User;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BathroomUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();
    private final Context context;
    private Routine routine;
    private ArrayList<User> items;
    private BathroomUserAdapter.OnItemClickListener clickListener;
    /**
     * Fixed at construction, so later changes of owner or logged-in user are not reflected.
     */
    private boolean isProprietaire = false;

    public static class ViewHolderUser extends RecyclerView.ViewHolder {

        private LinearLayout linearLayoutAvatar;
        private TextView textViewAvatar;
        private ImageView imageViewAvatar;
        private ImageView imageViewDefaultAvatar;
        private TextView textViewUsername;
        private TextView textViewOwner;
        private ImageView imageViewRemove;

        public ViewHolderUser(@NonNull View itemView) {
            super(itemView);

            linearLayoutAvatar = (LinearLayout)itemView.findViewById(R.id.linearLayoutAvatar);
            textViewAvatar = (TextView) itemView.findViewById(R.id.textViewAvatar);
            imageViewAvatar = (ImageView) itemView.findViewById(R.id.imageViewAvatar);
            imageViewDefaultAvatar = (ImageView) itemView.findViewById(R.id.imageViewDefaultAvatar);
            textViewUsername = (TextView) itemView.findViewById(R.id.textViewUsername);
            textViewOwner = (TextView) itemView.findViewById(R.id.textViewOwner);
            imageViewRemove = (ImageView) itemView.findViewById(R.id.imageViewRemove);
        }

        public LinearLayout getLinearLayoutAvatar() {
            return linearLayoutAvatar;
        }

        public TextView getTextViewAvatar() {
            return textViewAvatar;
        }

        public ImageView getImageViewAvatar() {
            return imageViewAvatar;
        }

        public ImageView getImageViewDefaultAvatar() {
            return imageViewDefaultAvatar;
        }

        public TextView getTextViewUsername() {
            return textViewUsername;
        }

        public TextView getTextViewOwner() {
            return textViewOwner;
        }

        public ImageView getImageViewRemove() {
            return imageViewRemove;
        }
    }

    public BathroomUserAdapter(Context context, Routine routine, BathroomUserAdapter.OnItemClickListener onItemClickListener) {
        this.context = context;
        this.routine = routine;
        // Ownership is checked against the user held by UserUtils at this moment.
        this.isProprietaire = routine.isProprietaire(UserUtils.getInstance(context).getUser());
        this.items = new ArrayList<>();
        // The owner goes in at position 0, ahead of the access list, so the rows run owner first,
        // then shared users.
        this.items.add(routine.getUser());
        this.items.addAll(routine.getAccess());
        this.clickListener = onItemClickListener;
    }

    /**
     * Finds the user by equals, removes that position and redraws the whole list; the user must be
     * present in the list.
     */
    public void removeItem(User user) {
        int index = items.indexOf(user);
        items.remove(index);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // There is a single view type, so every row uses the bathroom user layout.
        View viewUser = inflater.inflate(R.layout.item_list_bathroom_user, parent, false);
        return new BathroomUserAdapter.ViewHolderUser(viewUser);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        this.configureViewHolderUser((BathroomUserAdapter.ViewHolderUser) holder, position);
    }

    private void configureViewHolderUser(BathroomUserAdapter.ViewHolderUser viewHolder, final int position) {
        final User itemUser = items.get(position);

        // A non-null avatar image takes priority over the letter and the default icon. The Picasso
        // memory cache and the HTTP cache are both skipped, so an updated picture at the same
        // address is fetched again.
        if (itemUser.getAvatar().getAvatar() != null) {
            viewHolder.getTextViewAvatar().setVisibility(View.GONE);
            viewHolder.getImageViewAvatar().setVisibility(View.VISIBLE);
            viewHolder.getImageViewDefaultAvatar().setVisibility(View.GONE);

            Picasso.get()
            .load(itemUser.getAvatar().getAvatar())
            .networkPolicy(NetworkPolicy.NO_CACHE)
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .transform(new RoundedTransformation())
            .into(viewHolder.getImageViewAvatar());
        }
        else {
            viewHolder.getImageViewAvatar().setVisibility(View.GONE);

            // placeholder -> on regarde si on a un avatar généré ?
            if (!itemUser.getAvatar().getLettre().equals("")) {
                // on a une lettre ?
                viewHolder.getTextViewAvatar().setVisibility(View.VISIBLE);
                // The letter avatar's text size is set to 14sp on every bind.
                viewHolder.getTextViewAvatar().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                viewHolder.getImageViewDefaultAvatar().setVisibility(View.GONE);
                viewHolder.getTextViewAvatar().setText(itemUser.getAvatar().getLettre());
            }
            else {
                viewHolder.getTextViewAvatar().setVisibility(View.GONE);
                viewHolder.getImageViewDefaultAvatar().setVisibility(View.VISIBLE);
            }

            // mutate keeps the colour change to this row's circle. The hex value must be a form
            // Color.parseColor accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
            GradientDrawable drawable = (GradientDrawable) viewHolder.getLinearLayoutAvatar().getBackground().mutate();
            drawable.setColor(Color.parseColor(itemUser.getAvatar().getHexa()));
        }

        viewHolder.getTextViewUsername().setText(itemUser.getUsername());

        // The owner row is matched by id, not by object identity; it shows the owner label and
        // never the remove icon.
        if (routine.getUser().getId().equals(itemUser.getId())) {
            viewHolder.getTextViewOwner().setVisibility(View.VISIBLE);
            viewHolder.getImageViewRemove().setVisibility(View.GONE);
        }
        else {
            viewHolder.getTextViewOwner().setVisibility(View.GONE);
            // Other rows offer removal only when the current user owns the routine.
            if (isProprietaire) {
                viewHolder.getImageViewRemove().setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.getImageViewRemove().setVisibility(View.GONE);
            }
        }


        // The listener is attached on every row, even where the icon is hidden, and it only
        // reports the user without changing the list.
        viewHolder.getImageViewRemove().setOnClickListener(view -> {
            clickListener.onItemRemove(itemUser);
        });
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    public interface OnItemClickListener {
        /**
         * Receives the user whose remove icon was tapped.
         */
        void onItemRemove(User user);
    }
}
