/*
 * Turns one product composition into a flat, mixed list of rows for a RecyclerView. The list holds
 * an optional return header, then family synthesis rows or the one selected family, then section
 * title strings, then components in the order active, other and optional, and last an optional
 * footer. getItemViewType picks each row's layout from the element's class, and a matching
 * configure method binds it. Tapping a family row narrows the components to that family and
 * rebuilds the list. Tapping the family again, or the cancel control on the filtered label, clears
 * the filter. Every change runs filterComposition, then buildItem, then notifyDataSetChanged, in
 * that order.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.ComposantActivity_;
import com.lanvoza.R;
import com.lanvoza.model.InciComposant;
import com.lanvoza.model.InciComposantDetail;
import com.lanvoza.model.InciComposition;
import com.lanvoza.model.InciFamille;
import com.lanvoza.model.InciIcon;
import com.lanvoza.tools.ItemFooter;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Picasso;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Composition Adapter
 */
public class CompositionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * View type codes returned by getItemViewType. Section title strings match none of them, so
     * they get -1 and fall to the default separator layout.
     */
    private final int FAMILLE = 0;
    private final int COMPOSANT = 1;
    private final int FOOTER = 2;
    private final int RETURN = 3;

    /**
     * Mixed rows whose runtime class decides the view type. buildItem replaces the whole list
     * rather than editing it.
     */
    private ArrayList<Object> items;
    private OnItemClickListener clickListener;
    /**
     * The full source composition; filterComposition only reads it, and filteredComposition holds
     * the derived subset that buildItem renders.
     */
    private InciComposition inciComposition;
    private InciComposition filteredComposition;
    private String inciFooterMessage;
    private String topLevelCategory;

    /**
     * Holds zero or one family, and a non-empty list means filter mode is on. It is reassigned to
     * a new list instead of cleared.
     */
    private ArrayList<InciFamille> isFiltered = new ArrayList<>();
    /**
     * Set on the first component tap and never reset inside this class, so later component taps do
     * nothing until setItemClicked(false) is called.
     */
    private boolean isItemClicked = false;

    /**
     * When true, a HeaderReturn row sits at position 0 and shifts every other row down by one,
     * which the cancel-button position check relies on.
     */
    private final boolean isMultiCompo;

    /**
     * Item click listener
     */
    public interface OnItemClickListener {
        /**
         * Called with no arguments when the return header row is tapped.
         */
        void onItemClick();
    }

    private Context context;

    public CompositionAdapter(Context context, InciComposition inciComposition, String topLevelCategory, String inciFooterMessage, boolean isMultiCompo, OnItemClickListener listener) {
        this.context = context;
        this.inciComposition = inciComposition;
        this.topLevelCategory = topLevelCategory;
        this.inciFooterMessage = inciFooterMessage;
        this.isMultiCompo = isMultiCompo;
        this.clickListener = listener;

        // Must run before buildItem, which dereferences filteredComposition; with the order
        // swapped that field would still be null.
        filterComposition(null);

        buildItem();
    }

    public void setItemClicked(boolean clicked) {
        this.isItemClicked = clicked;
    }

    /**
     * Rebuilds filteredComposition from the three component groups of inciComposition, copying
     * active ones first, then the others, then the optional ones. A null familleName keeps every
     * component. Otherwise the user setting "synthesis_families" decides the test: when it equals
     * "1", a component must belong to the family; for any other value it must match by colour. The
     * same flag is passed to addComposants.
     */
    private void filterComposition(String familleName) {
        filteredComposition = new InciComposition();

        Boolean synthesis_families = UserUtils.getInstance(context).getSettings("synthesis_families").equals("1");

        for (InciComposant inciComposant : inciComposition.getInciComposantsActif()) {
            if (familleName == null || ((synthesis_families && inciComposant.isMemberOfFamille(familleName)) || (!synthesis_families && inciComposant.isMemberOfColor(familleName)))) {
                filteredComposition.addComposants(inciComposant, synthesis_families);
            }
        }
        for (InciComposant inciComposant : inciComposition.getInciComposants()) {
            if (familleName == null || ((synthesis_families && inciComposant.isMemberOfFamille(familleName)) || (!synthesis_families && inciComposant.isMemberOfColor(familleName)))) {
                filteredComposition.addComposants(inciComposant, synthesis_families);
            }
        }
        for (InciComposant inciComposant : inciComposition.getinciComposantsFacultatif()) {
            if (familleName == null || ((synthesis_families && inciComposant.isMemberOfFamille(familleName)) || (!synthesis_families && inciComposant.isMemberOfColor(familleName)))) {
                filteredComposition.addComposants(inciComposant, synthesis_families);
            }
        }

        // Computes the synthesis rows only after all matching components are added, because
        // buildItem reads getSynthese in unfiltered mode.
        filteredComposition.buildSynthese();
    }

    /**
     * Row layout in filter mode: [return], selected family, "filtered" label, active components.
     * Row layout unfiltered: [return], synthesis families, then either the active label, the
     * active components and the inactive label, or the product-composition label when there are no
     * active components. Both modes then add the other components, then the optional label and
     * components if any exist, then the footer.
     */
    private void buildItem() {
        items = new ArrayList<>();

        if (isMultiCompo) {
            items.add(new HeaderReturn());
        }

        if (isFiltered.size() > 0) {
            items.addAll(isFiltered);
            // This label ends up at position 1, or 2 with the return header, which is where
            // configureDefaultViewHolder shows the cancel control.
            items.add(this.context.getResources().getString(R.string.labelCompoFiltered));

            if (filteredComposition.getInciComposantsActif().size() > 0) {
                items.addAll(filteredComposition.getInciComposantsActif());
            }
        } else {
            items.addAll(filteredComposition.getSynthese());

            if (filteredComposition.getInciComposantsActif().size() > 0) {
                items.add(this.context.getResources().getString(R.string.labelActiveInci));

                // Actifs
                items.addAll(filteredComposition.getInciComposantsActif());

                items.add(this.context.getResources().getString(R.string.labelInactiveInci));
            } else {
                items.add(this.context.getResources().getString(R.string.labelProductCompositions));
            }
        }

        // Other composants
        items.addAll(filteredComposition.getInciComposants());

        // Facultatif composants
        if (filteredComposition.getinciComposantsFacultatif().size() > 0) {
            // The optional section and its title are added only when at least one optional
            // component passed the filter.
            items.add(this.context.getResources().getString(R.string.labelFacultatif));
            items.addAll(filteredComposition.getinciComposantsFacultatif());
        }

        ItemFooter itemFooter = new ItemFooter();
        // Note
        if (inciComposition.getNoteInci() != null) {
            // The note comes from the unfiltered composition, so the footer is the same whether or
            // not a filter is active.
            itemFooter.setNote(inciComposition.getNoteInci());
        }
        if (inciFooterMessage != null && !inciFooterMessage.equals("")) {
            itemFooter.setValid(inciFooterMessage);
        }
        // The footer row is appended only when ItemFooter reports itself enabled after the note
        // and the valid message have been applied.
        if (itemFooter.getEnabled()) {
            items.add(itemFooter);
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero while items is still null.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(final int position) {
        // Strings match no branch here and return -1, which onCreateViewHolder and
        // onBindViewHolder send to their default cases.
        if (items.get(position) instanceof InciFamille) {
            return FAMILLE;
        } else if (items.get(position) instanceof InciComposant) {
            return COMPOSANT;
        } else if (items.get(position) instanceof ItemFooter) {
            return FOOTER;
        } else if (items.get(position) instanceof HeaderReturn) {
            return RETURN;
        }
        return -1;
    }

    /**
     * The return header reuses the simple text holder class but with its own layout. Every unknown
     * type, which means every title string, gets the separator layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                      int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        switch (viewType) {
            case FAMILLE:
                View v1 = inflater.inflate(R.layout.item_synthese, viewGroup, false);
                viewHolder = new ViewHolderFamille(v1);
                break;
            case COMPOSANT:
                View v2 = inflater.inflate(R.layout.item_composant, viewGroup, false);
                viewHolder = new ViewHolderComposant(v2);
                break;
            case FOOTER:
                View v3 = inflater.inflate(R.layout.item_footer, viewGroup, false);
                viewHolder = new ViewHolderFooter(v3);
                break;
            case RETURN:
                View v4 = inflater.inflate(R.layout.item_return, viewGroup, false);
                viewHolder = new RecyclerViewSimpleTextViewHolder(v4);
                break;
            default:
                View v = inflater.inflate(R.layout.item_separator, viewGroup, false);
                viewHolder = new RecyclerViewSimpleTextViewHolder(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the holder's own type, which is the type it was created for in
        // onCreateViewHolder.
        switch (viewHolder.getItemViewType()) {
            case FAMILLE:
                configureViewHolderFamille((ViewHolderFamille) viewHolder, position);
                break;
            case COMPOSANT:
                configureViewHolderComposant((ViewHolderComposant) viewHolder, position);
                break;
            case FOOTER:
                configureFooterViewHolder((ViewHolderFooter) viewHolder, position);
                break;
            case RETURN:
                // Make return clickable
                viewHolder.itemView.setOnClickListener(view -> clickListener.onItemClick());
                break;
            default:
                configureDefaultViewHolder((RecyclerViewSimpleTextViewHolder) viewHolder, position);
                break;
        }
    }

    /**
     * Configure footer
     */
    private void configureFooterViewHolder(ViewHolderFooter vh1, int position) {
        // Each text view is shown or hidden by whether its value is null, so a recycled holder
        // never keeps an earlier value.
        ItemFooter item = (ItemFooter) items.get(position);
        if (item.getNote() == null) {
            vh1.getNote().setVisibility(View.GONE);
        } else {
            vh1.getNote().setText(item.getNote());
            vh1.getNote().setVisibility(View.VISIBLE);
        }
        if (item.getValid() != null) {
            vh1.getValid().setText(item.getValid());
            vh1.getValid().setVisibility(View.VISIBLE);
        } else {
            vh1.getValid().setVisibility(View.GONE);
        }
    }

    /**
     * Configure section title view holder
     */
    private void configureDefaultViewHolder(RecyclerViewSimpleTextViewHolder viewHolder, int position) {
        // Only String rows reach this method, because every other row class has its own view type.
        viewHolder.getLabel().setText((String) items.get(position));
        // Filtered label row, after the optional return header and the famille
        if (isFiltered.size() > 0 && position == (isMultiCompo ? 2 : 1)) {
            // Other title rows use INVISIBLE rather than GONE, which keeps the space for the
            // cancel control so titles line up.
            viewHolder.getCancel().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getCancel().setVisibility(View.INVISIBLE);
        }

        // A listener is attached to every title row, but only the filtered label shows its
        // control. Clearing runs the same sequence as toggling a family off.
        viewHolder.getCancel().setOnClickListener(view -> {
            // Unsetfilter
            isFiltered = new ArrayList<>();
            filterComposition(null);

            // Rebuild items
            buildItem();
            // A full data-set change is signalled because the number and types of rows change with
            // the filter.
            notifyDataSetChanged();
        });
    }

    /**
     * Configure composant
     */
    private void configureViewHolderComposant(final ViewHolderComposant viewHolder, int position) {
        final InciComposant inciComposant = (InciComposant) items.get(position);

        viewHolder.getFleur().setImageResource(inciComposant.getFleur_produit());
        viewHolder.getName().setText(Html.fromHtml(inciComposant.getHtmlName()));
        String getHtmlSynthese = inciComposant.getHtmlSynthese();
        // An empty synthesis hides the title line instead of showing a blank row.
        if (getHtmlSynthese.isEmpty()) {
            viewHolder.getTitle().setVisibility(View.GONE);
        } else {
            viewHolder.getTitle().setVisibility(View.VISIBLE);
            viewHolder.getTitle().setText(Html.fromHtml(getHtmlSynthese));
        }

        Double concentration = inciComposant.getConcentration();
        if (concentration == null) {
            viewHolder.getConcentration().setVisibility(View.GONE);
        } else {
            viewHolder.getConcentration().setVisibility(View.VISIBLE);

            // For example, 0.125 is formatted as "0.13" with HALF_UP and at most two decimals.
            // Grouping separators and the decimal mark follow LocaleHelper.LOCALE, and the result
            // fills the percent string resource.
            NumberFormat nf = NumberFormat.getNumberInstance(LocaleHelper.LOCALE);
            nf.setMaximumFractionDigits(2);
            nf.setGroupingUsed(true);
            nf.setRoundingMode(RoundingMode.HALF_UP);

            viewHolder.getConcentration().setText(context.getString(R.string.percent, nf.format(concentration)));
        }

        // View holder message
        if (inciComposant.getBrandOrigines().size() > 0 || !TextUtils.isEmpty(inciComposant.getBrandDescription()) || !TextUtils.isEmpty(inciComposant.getBrandFile())) {
            // The brand hint appears when any of the three brand fields is present. These are the
            // same fields passed to the detail screen on tap.
            viewHolder.getBrandMessage().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getBrandMessage().setVisibility(View.GONE);
        }

        // Display Icons
        if (inciComposant.getIcons().size() > 0) {
            // The holder may be recycled, so earlier icon views are cleared first; without this,
            // icons from other components would pile up.
            viewHolder.getIcons().removeAllViews();
            for (InciIcon icon : inciComposant.getIcons()) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the root layout parameters in the XML are not
                // applied. Padding is then forced to zero.
                View view = inflater.inflate(R.layout.item_icon_label, null);
                view.setPadding(0, 0, 0, 0);

                ImageView imageView = view.findViewById(R.id.imageViewIcon);
                // Picasso loads the icon asynchronously into the image view.
                Picasso.get()
                        .load(icon.getUrl())
                        .into(imageView);

                if (icon.getLabel() != null) {
                    TextView textView = view.findViewById(R.id.textViewLabel);
                    textView.setText(icon.getLabel());
                    // The label is sized at 14sp, but only for icons that have a label; unlabelled
                    // icons keep the layout's text.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                }

                viewHolder.getIcons().addView(view);
            }
            viewHolder.getIcons().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getIcons().setVisibility(View.GONE);
        }

        // Restricted infos
        if (inciComposant.isRestricted()) {
            // Reads the holder's private fields directly, which Java allows an enclosing class to
            // do with a nested class's members.
            viewHolder.restrictionType.setText(inciComposant.getTypeRestricted());
            viewHolder.restrictions.setVisibility(View.VISIBLE);
        } else {
            viewHolder.restrictions.setVisibility(View.GONE);
        }

        // Nano
        if (inciComposant.isNano()) {
            // Both branches set a background, so a recycled row never keeps the nano colour.
            viewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.nano));
        } else {
            viewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // Composant action
        viewHolder.itemView.setOnClickListener(v -> {
            // Guards against several taps starting several detail screens; the flag stays set
            // after the first tap.
            if (isItemClicked) {
                return;
            }
            isItemClicked = true;

            // Only components with a danger value of zero or more open the detail screen.
            if (inciComposant.getDanger() >= 0) {
                Intent intent = new Intent(v.getContext(), ComposantActivity_.class);

                Bundle bundle = new Bundle();

                // Origins are reduced to their names because a Bundle can carry an ArrayList of
                // String.
                ArrayList<String> brandOrigines = new ArrayList<>();
                for (InciComposantDetail.Origine origine : inciComposant.getBrandOrigines()) {
                    brandOrigines.add(origine.getName());
                }
                bundle.putStringArrayList("brandOrigines", brandOrigines);

                bundle.putString("brandDescription", inciComposant.getBrandDescription());

                bundle.putString("brandFile", inciComposant.getBrandFile());
                bundle.putInt("id_composant", inciComposant.getId());
                bundle.putInt("danger", inciComposant.getDanger());
                intent.putExtras(bundle);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Configure famille
     */
    private void configureViewHolderFamille(final ViewHolderFamille viewHolder, int position) {
        // Shows the family name and its component count, then colours the row and the count badge
        // by danger level.
        InciFamille inciFamille = (InciFamille) items.get(position);

        viewHolder.getNom().setText(inciFamille.getName());
        viewHolder.getDanger().setText(String.valueOf(inciFamille.getCount()));

        // Danger color
        Integer dangerColor = R.color.grey;
        // Danger maps to a colour as follows: 15 is orange_warning, 10 is rouge, 5 and 4 are
        // orange, 3 and 2 are jaune, and 0 is vert. Any other value, such as 1 or -1, stays grey.
        if (inciFamille.getDanger() == 15) {
            dangerColor = R.color.orange_warning;
        } else if (inciFamille.getDanger() == 10) {
            dangerColor = R.color.rouge;
        } else if (inciFamille.getDanger() == 5) {
            dangerColor = R.color.orange;
        } else if (inciFamille.getDanger() == 4) {
            dangerColor = R.color.orange;
        } else if (inciFamille.getDanger() == 3) {
            dangerColor = R.color.jaune;
        } else if (inciFamille.getDanger() == 2) {
            dangerColor = R.color.jaune;
        } else if (inciFamille.getDanger() == 0) {
            dangerColor = R.color.vert;
        }

        // Colorize when cat is selected
        if (isFiltered.size() > 0) {
            // In filter mode the only family row is the selected one. It gets its danger colour as
            // the row background and a white title, and danger 15 adds a white warning icon.
            if (inciFamille.getDanger() == 15) {
                viewHolder.getWarning().setVisibility(View.VISIBLE);
                viewHolder.getWarning().setColorFilter(context.getResources().getColor(R.color.white));
            } else {
                viewHolder.getWarning().setVisibility(View.GONE);
            }

            // Title color + background
            viewHolder.getNom().setTextColor(ContextCompat.getColor(context, R.color.white));
            viewHolder.itemView.getBackground().setColorFilter(ContextCompat.getColor(context, dangerColor), PorterDuff.Mode.SRC_ATOP); // parent

            // Note color + background
            viewHolder.getDanger().setTextColor(ContextCompat.getColor(context, dangerColor));
            viewHolder.getDanger().getBackground().setColorFilter(ContextCompat.getColor(context, dangerColor), PorterDuff.Mode.SRC_ATOP);
        } else {
            // Unfiltered, a danger-15 row gets a light orange background and a red warning icon;
            // every other row gets white. The count badge is tinted with the danger colour and has
            // white text.
            if (inciFamille.getDanger() == 15) {
                viewHolder.getWarning().setVisibility(View.VISIBLE);
                viewHolder.getWarning().setColorFilter(context.getResources().getColor(R.color.rouge));
                viewHolder.itemView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.orange_warning_light), PorterDuff.Mode.SRC_ATOP); // parent
            } else {
                viewHolder.getWarning().setVisibility(View.GONE);
                viewHolder.itemView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP); // parent
            }

            // Title color + background
            viewHolder.getNom().setTextColor(ContextCompat.getColor(context, R.color.black));

            // Note color + background
            viewHolder.getDanger().setTextColor(ContextCompat.getColor(context, R.color.white));
            viewHolder.getDanger().getBackground().setColorFilter(ContextCompat.getColor(context, dangerColor), PorterDuff.Mode.SRC_ATOP);
        }

        // Famille action: toggle filter
        viewHolder.itemView.setOnClickListener(view -> {
            // Any family tap in filter mode clears the filter, since the shown family is the
            // selected one. Otherwise the filter is set to this family and its id is passed as the
            // filter key.
            String id = inciFamille.getId();

            if (isFiltered.size() > 0) {
                // Unfilter
                isFiltered = new ArrayList<InciFamille>();
                filterComposition(null);
            } else {
                // Set filter
                isFiltered = new ArrayList<InciFamille>();
                isFiltered.add(inciFamille);
                filterComposition(id);
            }

            // Rebuild items
            buildItem();
            notifyDataSetChanged();
        });
    }


    /**
     * View holder famille (synthèse, tops ...)
     */
    private class ViewHolderFamille extends RecyclerView.ViewHolder {
        /**
         * View references are looked up once from the item_synthese layout when the holder is
         * created.
         */
        private ImageView warning;
        private TextView nom;
        private TextView danger;

        public ViewHolderFamille(View itemView) {
            super(itemView);

            warning = itemView.findViewById(R.id.imageViewWarning);
            nom = itemView.findViewById(R.id.nom);
            danger = itemView.findViewById(R.id.danger);
        }

        public TextView getNom() {
            return nom;
        }

        public TextView getDanger() {
            return danger;
        }

        public ImageView getWarning() {
            return warning;
        }
    }

    /**
     * View holder composant
     */
    public static class ViewHolderComposant extends RecyclerView.ViewHolder {
        /**
         * Static, unlike the other holders, so it holds no reference to the adapter. Its views are
         * looked up once from item_composant.
         */
        private ImageView fleur;
        private TextView name;
        private TextView concentration;
        private TextView title;
        private LinearLayout brandMessage;
        private LinearLayout icons;
        /**
         * The adapter reads restrictions and restrictionType directly rather than through getters.
         */
        private LinearLayout restrictions;
        private TextView restrictionType;

        public ViewHolderComposant(View itemView) {
            super(itemView);

            fleur = itemView.findViewById(R.id.imageFleur);
            name = itemView.findViewById(R.id.inciNameTextView);
            concentration = itemView.findViewById(R.id.concentrationTextView);
            title = itemView.findViewById(R.id.textViewTitle);
            brandMessage = itemView.findViewById(R.id.brandMessageLinearLayout);
            icons = itemView.findViewById(R.id.linearLayoutIcons);
            restrictions = itemView.findViewById(R.id.linearLayoutRestriction);
            restrictionType = itemView.findViewById(R.id.textViewRestrictionType);
        }

        public ImageView getFleur() {
            return fleur;
        }

        public TextView getName() {
            return name;
        }

        public TextView getConcentration() {
            return concentration;
        }

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }

        public LinearLayout getBrandMessage() {
            return brandMessage;
        }

        public LinearLayout getIcons() {
            return icons;
        }

        public LinearLayout getRestrictions() {
            return restrictions;
        }
    }

    /**
     * View holder footer
     */
    private class ViewHolderFooter extends RecyclerView.ViewHolder {
        /**
         * Views from item_footer. configureFooterViewHolder shows or hides each one by whether its
         * value is null.
         */
        private TextView note;
        private TextView valid;

        public ViewHolderFooter(View itemView) {
            super(itemView);

            note = itemView.findViewById(R.id.textViewNote);
            valid = itemView.findViewById(R.id.textViewValid);
        }

        public TextView getNote() {
            return note;
        }

        public void setNote(TextView note) {
            this.note = note;
        }

        public TextView getValid() {
            return valid;
        }

        public void setValid(TextView valid) {
            this.valid = valid;
        }
    }

    /**
     * Header return
     */
    private class HeaderReturn {
    }
}
