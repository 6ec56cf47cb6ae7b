/*
 * Lists the details of a composant in one RecyclerView, mixing four row kinds chosen by each
 * item's class: InfoList key/value rows, LabelComposant label cards, ItemMenu section headers and
 * plain String titles. getItemViewType maps the class to a view type, and onCreateViewHolder
 * inflates the matching layout and, for info rows, wires taps. onBindViewHolder then casts the
 * item back according to the holder's view type and fills it. Tapping an info row opens its link
 * through Tools.openCustomIntent, and tapping its value text opens ComposantActivity_ for the
 * item's id_inci. The items list is shared with the caller and read by position at bind and click
 * time.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.ComposantActivity_;
import com.lanvoza.R;
import com.lanvoza.model.LabelComposant;
import com.lanvoza.tools.InfoList;
import com.lanvoza.tools.ItemMenu;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ComposantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String LOGTAG = "IB-ComposantAdapter";

    /**
     * View type codes returned by getItemViewType; an item matching none of them yields -1 and
     * lands in the default branches.
     */
    private final int INFO = 0;
    private final int LABEL = 1;
    private final int SECTION_HEADER = 2;

    Context context;
    /**
     * Shared with the caller, not copied; positions here must match what the RecyclerView was last
     * told.
     */
    ArrayList<Object> items;

    public ComposantAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The first matching class check wins. Items of any other class return -1 and are bound as
     * titles, so they must be Strings.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof InfoList) {
            return INFO;
        } else if (items.get(position) instanceof LabelComposant) {
            return LABEL;
        } else if (items.get(position) instanceof ItemMenu) {
            return SECTION_HEADER;
        }

        return -1;
    }


    /**
     * Opens the info row's link; rows without a link, and positions that are not InfoList, do
     * nothing.
     */
    public void onItemClickListener(int position) {
        Object item = items.get(position);

        if (item instanceof InfoList) {
            InfoList info = (InfoList) item;
            if (info.getLink() != null && !info.getLink().isEmpty()) {
                String link = info.getLink();
                Tools.openCustomIntent(context, link, false);
            }
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case INFO:
                view = inflater.inflate(R.layout.item_composant_detail, parent, false);
                holder = new ViewHolderComposant(view);

                ViewHolderComposant composantHolder = (ViewHolderComposant) holder;

                composantHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives NO_POSITION while the holder is being removed
                        // or its position awaits a layout, so the tap is dropped instead of
                        // indexing a stale position.
                        int position = composantHolder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION)
                            onItemClickListener(position);
                    }
                });

                // The value text has its own listener, so taps on it are handled here rather than
                // by the row listener. It opens ComposantActivity_ with the item's id_inci as the
                // id_composant extra, and does nothing when id_inci is null.
                composantHolder.getValue().setOnClickListener(view1 -> {
                    int position = composantHolder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    Object item = items.get(position);

                    if (item instanceof InfoList) {
                        InfoList info = (InfoList) item;

                        if (info.getId_inci() != null) {
                            Context context = view1.getContext();
                            Intent intent = new Intent(context, ComposantActivity_.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("id_composant", info.getId_inci());
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    }
                });
                break;

            case LABEL:
                view = inflater.inflate(R.layout.item_composant, parent, false);
                // Label rows reuse the holder class of CompositionAdapter, so the bind code below
                // casts to that type.
                holder = new CompositionAdapter.ViewHolderComposant(view);
                break;

            case SECTION_HEADER:
                view = inflater.inflate(R.layout.item_header_account_menu, parent, false);
                holder = new ViewHolderHeader(view);
                break;

            default:
                // Fallback for view type -1, paired with the String cast in the default bind
                // branch.
                view = inflater.inflate(R.layout.item_title, parent, false);
                holder = new ViewHolderTitle(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's view type rather than re-checking the item, which relies on
        // the item class at this position still matching the one used when the holder was created.
        switch (holder.getItemViewType()) {
            case INFO:
                InfoList infoList = (InfoList) items.get(position);
                ViewHolderComposant infoHolder = (ViewHolderComposant) holder;
                // An empty label hides the key view; getLabel must not return null here.
                if (infoList.getLabel().equals("")) {
                    infoHolder.getKey().setVisibility(View.GONE);
                } else {
                    infoHolder.getKey().setVisibility(View.VISIBLE);
                    infoHolder.getKey().setText(infoList.getLabel());
                }

                // The value is parsed as HTML in legacy mode, so any tags in it are rendered
                // rather than shown as text.
                infoHolder.getValue().setText(Html.fromHtml(infoList.getValue(), Html.FROM_HTML_MODE_LEGACY));

                // With a link, the row tap opens it, so the value text drops autolinks, selection
                // and its movement method. Without one, mask 1, which is Linkify.WEB_URLS, turns
                // web addresses in the text into tappable links and selection is allowed. Both
                // branches set every property because holders are recycled between rows.
                if (infoList.getLink() != null && !infoList.getLink().isEmpty()) {
                    infoHolder.getLink().setVisibility(View.VISIBLE);
                    infoHolder.getValue().setAutoLinkMask(0);
                    infoHolder.getValue().setLinksClickable(false);
                    infoHolder.getValue().setTextIsSelectable(false);
                    infoHolder.getValue().setMovementMethod(null);
                } else {
                    // INVISIBLE rather than GONE keeps the link icon's space reserved, so the row
                    // layout does not shift between rows with and without a link.
                    infoHolder.getLink().setVisibility(View.INVISIBLE);
                    infoHolder.getValue().setAutoLinkMask(1);
                    infoHolder.getValue().setLinksClickable(true);
                    infoHolder.getValue().setTextIsSelectable(true);
                    infoHolder.getValue().setMovementMethod(LinkMovementMethod.getInstance());
                }

                // getIcon holds a drawable resource id applied as the background; null hides the
                // view.
                if (infoList.getIcon() == null) {
                    infoHolder.getIcon().setVisibility(View.GONE);
                } else {
                    infoHolder.getIcon().setBackgroundResource(infoList.getIcon());
                    infoHolder.getIcon().setVisibility(View.VISIBLE);
                }
                break;

            case LABEL:
                LabelComposant composant = (LabelComposant) items.get(position);

                CompositionAdapter.ViewHolderComposant composantHolder = (CompositionAdapter.ViewHolderComposant) holder;
                // The name, concentration and restrictions views of the shared holder are unused
                // for composant labels and are always hidden.
                composantHolder.getName().setVisibility(View.GONE);
                composantHolder.getConcentration().setVisibility(View.GONE);

                // A non-empty icon URL is loaded by Picasso; otherwise the local drawable from
                // getFleur_produit is shown.
                if (composant.getIcon()!= null && !composant.getIcon().equals(""))
                    Picasso.get().load(composant.getIcon()).into(composantHolder.getFleur());
                else composantHolder.getFleur().setImageResource(composant.getFleur_produit());

                composantHolder.getTitle().setText(Html.fromHtml(composant.getLabel()));

                // getCategories must be non-null. The container is emptied first because a
                // recycled holder may still hold category rows from an earlier bind, so an item
                // with 3 categories ends with exactly 3 inflated rows.
                if (composant.getCategories().size() > 0) {
                    composantHolder.getIcons().removeAllViews();

                    LayoutInflater inflater = LayoutInflater.from(context);
                    for(LabelComposant category : composant.getCategories()) {
                        // Inflated with no parent, so the row gets its layout params when addView
                        // attaches it.
                        View childView = inflater.inflate(R.layout.item_icon_label, null, false);
                        ImageView imageView = (ImageView) childView.findViewById(R.id.imageViewIcon);
                        // A category without an icon shows only its label.
                        if (category.getIcon() == null) {
                            imageView.setVisibility(View.GONE);
                        } else {
                            Picasso.get().load(category.getIcon()).into(imageView);
                            imageView.setVisibility(View.VISIBLE);
                        }
                        TextView textView = (TextView) childView.findViewById(R.id.textViewLabel);
                        textView.setText(category.getLabel());
                        composantHolder.getIcons().addView(childView);
                    }
                    composantHolder.getIcons().setOrientation(LinearLayout.VERTICAL);
                    composantHolder.getIcons().setVisibility(View.VISIBLE);
                } else {
                    // The container is not emptied here; the next bind that has categories clears
                    // it first.
                    composantHolder.getIcons().setVisibility(View.GONE);
                }
                composantHolder.getRestrictions().setVisibility(View.GONE);

                break;

            case SECTION_HEADER:
                ViewHolderHeader itemHeader = (ViewHolderHeader) holder;
                ItemMenu itemMenu = (ItemMenu) items.get(position);
                itemHeader.getLabel().setText(itemMenu.getLabel());
                break;

            default:
                // Only Strings reach this branch safely, matching the -1 view type from
                // getItemViewType.
                String title = (String) items.get(position);
                ViewHolderTitle viewHolderTitle = (ViewHolderTitle) holder;
                viewHolderTitle.label.setText(title);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Holder for info rows with the key label, value text, link marker and optional leading icon,
     * all looked up once at creation.
     */
    public class ViewHolderComposant extends RecyclerView.ViewHolder {
        private TextView key;
        private TextView value;
        private ImageView link;
        private ImageView icon;

        public ViewHolderComposant(View itemView) {
            super(itemView);

            key = (TextView) itemView.findViewById(R.id.textViewKey);
            value = (TextView) itemView.findViewById(R.id.textViewValue);
            link = (ImageView) itemView.findViewById(R.id.imageViewLink);
            icon = (ImageView) itemView.findViewById(R.id.iconImageView);
        }

        public TextView getKey() { return key; }

        public TextView getValue() {
            return value;
        }

        public ImageView getLink() {
            return link;
        }

        public ImageView getIcon() {
            return icon;
        }
    }

    /**
     * Holder for String title rows; onBindViewHolder reads label directly, which the outer class
     * may do even though the field is private.
     */
    public class ViewHolderTitle extends RecyclerView.ViewHolder {
        private TextView label;

        public ViewHolderTitle(View itemView) {
            super(itemView);

            label = (TextView) itemView.findViewById(R.id.textViewLabel);
        }
    }
}
