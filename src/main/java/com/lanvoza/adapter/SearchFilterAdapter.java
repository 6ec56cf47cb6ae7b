/*
 * Shows one filter screen in a RecyclerView whose rows mix filters, menu entries, the values of a
 * single filter and a search field. getItemViewType picks each row's kind from the row object's
 * class, and for filters from the type "menu". Each kind gets its own layout and configure method.
 * Checked states live on the ValeurFiltre objects and are changed in place, so the caller reads
 * the result from its own model. Value and search rows read filtre and itemsCopy, which only the
 * second constructor sets, while filter and menu rows report taps through clickListener, which
 * only the first sets. A search query replaces items with a filtered list built from itemsCopy.
 */
package com.lanvoza.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.listener.DebouncedQueryTextListener;
import com.lanvoza.listener.FilterTextWatcher;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.SearchFiltreValeur;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.tools.HFUtils;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.Picasso;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class SearchFilterAdapter extends RecyclerView.Adapter {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * Rows currently shown. A search replaces this reference with a filtered list, so positions
     * can differ from those in itemsCopy.
     */
    private ArrayList<Object> items;
    /**
     * Unfiltered rows taken at construction. Searches always start from it, and unSelectAll clears
     * values through it, including values a search hides.
     */
    private ArrayList<Object> itemsCopy;
    private OnItemClickListener clickListener;
    private Context context;
    private Filtre filtre;
    /**
     * View type codes returned by getItemViewType. Any other row object gets -1 and falls to the
     * separator layout.
     */
    private final int FILTRE = 0;
    private final int VALEUR = 1;
    private final int SEARCH = 2;
    private final int MENU = 3;

    public interface OnItemClickListener {
        void onItemClick(Object item);
    }

    public SearchFilterAdapter(Context context, ArrayList<Object> items, OnItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    public SearchFilterAdapter(Context context, ArrayList<Object> items, Filtre filtre) {
        this.context = context;
        this.items = items;
        // A new list holding the same row objects, so replacing items during a search keeps every
        // row reachable while checked states stay shared by both lists.
        this.itemsCopy = new ArrayList<>(items);
        this.filtre = filtre;
    }

    /**
     * A Filtre whose type is "menu" is shown as a menu entry and any other Filtre as a filter row;
     * getType must not return null for Filtre rows.
     */
    @Override
    public int getItemViewType(int position) {
        if(items.get(position) instanceof Filtre) {
            if(((Filtre) items.get(position)).getType().equals("menu")) {
                return MENU;
            } else {
                return FILTRE;
            }
        } else if(items.get(position) instanceof ValeurFiltre) {
            return VALEUR;
        } else if(items.get(position) instanceof SearchFiltreValeur) {
            return SEARCH;
        } else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        switch (viewType) {
            case FILTRE:
                v = inflater.inflate(R.layout.item_filtre, parent, false);
                vh = new ViewHolderFiltre(v);
                break;
            case VALEUR:
                v = inflater.inflate(R.layout.item_filtre_valeur, parent, false);
                vh = new ViewHolderValeur(v);
                break;
            case SEARCH:
                v = inflater.inflate(R.layout.item_search_filtre, parent, false);
                vh = new ViewHolderFiltreSearch(v);
                break;
            case MENU:
                v = inflater.inflate(R.layout.item_filtre_menu, parent, false);
                vh = new ViewHolderFiltreMenu(v);
                break;
            // Reached for type -1, so rows that are none of the model classes show as separators.
            default :
                v = inflater.inflate(R.layout.item_separator_filtre, parent, false);
                vh = new RecyclerViewSimpleTextViewHolder(v);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Separator rows match no case and are left as inflated.
        int type = holder.getItemViewType();

        switch (type) {
            case FILTRE:
                configureViewHolderFiltre((ViewHolderFiltre) holder, position);
                break;
            case VALEUR:
                configureViewHolderValeur((ViewHolderValeur) holder, position);
                break;
            case SEARCH:
                configureViewHolderFiltreSearch((ViewHolderFiltreSearch) holder, position);
                break;
            case MENU:
                configureViewHolderFiltreMenu((ViewHolderFiltreMenu) holder, position);
                break;
        }
    }

    /**
     * Binds one value row: its label (or the "undefined" string when empty), an optional summary
     * and an optional image. It then shows a checkbox or a radio depending on the parent filter's
     * type; for other types both controls keep whatever the layout or an earlier binding set.
     */
    private void configureViewHolderValeur(ViewHolderValeur holderValeur, int position) {

        ValeurFiltre valeurFiltre = (ValeurFiltre) items.get(position);

        if(valeurFiltre.getLabel() != null && !valeurFiltre.getLabel().equals("")) {
            holderValeur.getValeur().setText(valeurFiltre.getLabel());
        } else {
            holderValeur.getValeur().setText(context.getString(R.string.undefined));
        }
        if(valeurFiltre.getSummary() != null && !valeurFiltre.getSummary().equals("")) {
            holderValeur.getDescription().setText(valeurFiltre.getSummary());
            holderValeur.getDescription().setVisibility(View.VISIBLE);
        } else {
            holderValeur.getDescription().setVisibility(View.GONE);
        }
        if(valeurFiltre.getImage() != null && !valeurFiltre.getImage().equals("")) {
            // Picasso scales the image to the view's size and crops the centre.
            Picasso.get()
                    .load(valeurFiltre.getImage())
                    .fit()
                    .centerCrop()
                    .into(holderValeur.getImage());
            holderValeur.getImage().setVisibility(View.VISIBLE);
        } else {
            holderValeur.getImage().setVisibility(View.GONE);
        }

        // Multi-choice: row 0 is treated as the "all" value that excludes the others.
        if(filtre.getType().equals("checkbox")) {
            holderValeur.getRadio().setVisibility(View.GONE);
            holderValeur.getCheckBox().setVisibility(View.VISIBLE);
            holderValeur.getCheckBox().setChecked(valeurFiltre.isChecked());

            // The listener runs after the checkbox has toggled, so isChecked gives the new state;
            // position is the one at bind time.
            holderValeur.getCheckBox().setOnClickListener(view -> {
                ValeurFiltre valeurAll = (ValeurFiltre) items.get(0);

                // Tapping "all" when it becomes checked clears every value first. In both cases it
                // ends checked, so unticking it is undone by the redraw of row 0. Example: "all"
                // off and two values on, tap "all", and unSelectAll clears the two while "all" is
                // set on.
                if(position == 0) {
                    if(((CheckBox) view).isChecked()) {
                        unSelectAll();
                    }
                    valeurAll.setChecked(true);
                    notifyItemChanged(0);

                } else {
                    // Ticking a value unticks "all"; unticking a value leaves row 0 unchanged.
                    boolean checked = ((CheckBox) view).isChecked();

                    if(checked) {
                        valeurAll.setChecked(false);
                        notifyItemChanged(0);
                    }
                    valeurFiltre.setChecked(checked);
                }
            });

            // A tap anywhere on the row goes through the checkbox, so the same rules apply.
            holderValeur.itemView.setOnClickListener((view) -> holderValeur.getCheckBox().performClick());

        } else if(filtre.getType().equals("radio") || filtre.getType().equals("on/off")) {
            holderValeur.getCheckBox().setVisibility(View.GONE);
            holderValeur.getRadio().setVisibility(View.VISIBLE);
            holderValeur.getRadio().setChecked(valeurFiltre.isChecked());

            if(valeurFiltre.isEnabled()) {
                holderValeur.getImage().setColorFilter(context.getColor(R.color.black));
                holderValeur.getValeur().setTextColor(context.getColor(R.color.black));
                holderValeur.getDescription().setTextColor(context.getColor(R.color.black));
                holderValeur.getRadio().setEnabled(true);
                holderValeur.getRadio().setOnClickListener(view -> {
                    // Every value in the full list and in the shown list is unchecked before this
                    // one is checked, so a single choice remains even for values a search hides.
                    unSelectAll();
                    for(Object object : items) {
                        if(object instanceof ValeurFiltre)
                            ((ValeurFiltre)object).setChecked(false);
                    }
                    ((RadioButton) view).setChecked(true);
                    valeurFiltre.setChecked(true);
                    // When this filter is the sort field, the chosen value is also stored as the
                    // sort through HFUtils.
                    if(this.filtre.getChamp().equals(context.getString(R.string.sortby))) {
                        HFUtils.getInstance(context).setSort(valeurFiltre.getValeur());
                    }
                });
                holderValeur.itemView.setOnClickListener((view) -> holderValeur.getRadio().performClick());
            } else {
                holderValeur.getImage().setColorFilter(context.getColor(R.color.greyA0));
                holderValeur.getValeur().setTextColor(context.getColor(R.color.greyA0));
                holderValeur.getDescription().setTextColor(context.getColor(R.color.greyA0));
                holderValeur.getRadio().setEnabled(false);
                // Replaces a listener a recycled holder may still carry from an enabled row.
                holderValeur.getRadio().setOnClickListener(view -> {});
                holderValeur.itemView.setOnClickListener((view -> {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setMessage(valeurFiltre.getDisabled_message());
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {});
                    alertDialog.show();
                    // The dialog's buttons exist only after show, so the colour is set afterwards.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.rose));
                }));
            }
        }
    }

    /**
     * Checks every value in the shown list and redraws all rows.
     */
    private void selectAll() {
        for(Object object : items) {
            if(object instanceof ValeurFiltre)
                ((ValeurFiltre)object).setChecked(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Walks itemsCopy rather than items, so values filtered out by the current search are cleared
     * as well.
     */
    private void unSelectAll() {
        for(Object object : itemsCopy) {
            if(object instanceof ValeurFiltre)
                ((ValeurFiltre)object).setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Binds a filter row. A min/max filter gets two text fields bound to its first two values; any
     * other type shows its values as text and reacts to taps. The local filtre hides the field of
     * the same name.
     */
    private void configureViewHolderFiltre(ViewHolderFiltre holder, int position) {

        Filtre filtre = (Filtre) items.get(position);

        holder.champ.setText(filtre.getChamp());

        if(filtre.getType().equals("min/max")) {
            holder.linearLayoutValeurs.setVisibility(View.GONE);
            holder.linearLayoutMinMax.setVisibility(View.VISIBLE);
            holder.switchValeur.setVisibility(View.GONE);

            // For min/max, getValeurs must hold at least two entries: index 0 is the minimum and
            // index 1 the maximum.
            ValeurFiltre valeurMin = filtre.getValeurs().get(0);
            holder.editTextMin.setHint(valeurMin.getLabel());
            // The watcher of the filter this holder showed before goes first, so the new text is
            // not written into that filter.
            holder.editTextMin.removeTextChangedListener(holder.watcherMin);
            holder.editTextMin.setText(valeurMin.getValeur());
            // The watcher is kept in the holder so the next binding can detach it. Input is
            // normalised before it is stored: a comma becomes a dot, a lone dot becomes empty, and
            // any number above 20 is stored as "20", e.g. "25,5" becomes "25.5", then "20". The
            // field itself keeps what was typed.
            holder.editTextMin.addTextChangedListener(holder.watcherMin = new FilterTextWatcher() {
                @Override
                public void doRun(Editable s) {
                    String str = s.toString();
                    if(str != "") {
                        str = str.replaceAll("[,]",".");
                        if(str.equals("."))
                            str = "";
                        if(!str.equals("") && Double.valueOf(str) > 20)
                            str = "20";
                        valeurMin.setValeur(str);
                    }
                }
            });

            ValeurFiltre valeurMax = filtre.getValeurs().get(1);
            holder.editTextMax.setHint(valeurMax.getLabel());
            // Same detach, set and reattach order as for the minimum field.
            holder.editTextMax.removeTextChangedListener(holder.watcherMax);
            holder.editTextMax.setText(valeurMax.getValeur());
            holder.editTextMax.addTextChangedListener(holder.watcherMax = new FilterTextWatcher() {
                @Override
                public void doRun(Editable s) {
                    String str = s.toString();
                    if(str != "") {
                        str = str.replaceAll("[,]",".");
                        if(str.equals("."))
                            str = "";
                        if(!str.equals("") && Double.valueOf(str) > 20)
                            str = "20";
                        valeurMax.setValeur(str);
                    }
                }
            });
        } else {
            holder.linearLayoutValeurs.setVisibility(View.VISIBLE);
            holder.linearLayoutMinMax.setVisibility(View.GONE);
            // The switch stays hidden for every filter type.
            holder.switchValeur.setVisibility(View.GONE);
            holder.valeurs.setText(filtre.getStringValeurs());

            // Reports the tapped filter through clickListener, which only the first constructor
            // sets.
            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(filtre));
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return (null != items ? items.size() : 0);
    }

    /**
     * Tells whether the search text occurs somewhere in a label, ignoring accents and case.
     * UNICODE_CASE is paired with CASE_INSENSITIVE so non-ASCII letters fold too, and find()
     * accepts a match anywhere rather than over the whole label.
     */
    private boolean compareFiltreValue(String filtreValeur, String search) {
        // normalise les chaines pour supprimer les accents
        Pattern pattern;
        // Both ´ and ’ become a plain apostrophe. NFKD splits accented letters into a base letter
        // and combining marks, which the next line removes, e.g. "Crème" becomes "Creme".
        filtreValeur = Normalizer.normalize(filtreValeur.replace("´", "'").replace("’", "'"), Normalizer.Form.NFKD);
        filtreValeur = filtreValeur.replaceAll("\\p{InCombiningDiacriticalMarks}+","");
        // The search text goes through the same folding, so both sides compare without accents.
        String regsearch = Normalizer.normalize(search.replace("´", "'").replace("’", "'"), Normalizer.Form.NFKD);
        regsearch = regsearch.replaceAll("\\p{InCombiningDiacriticalMarks}+","");

        // explose la chaine de recherche en fonction des espaces
        regsearch = Tools.pregQuote(regsearch).replaceAll(" ", ".*");

        // compile la regex
        pattern = Pattern.compile(regsearch, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.MULTILINE | Pattern.UNICODE_CASE);

        // verifie si la regex est trouvée dans la valeur
        return pattern.matcher(filtreValeur).find();
    }

    /**
     * Each debounced query rebuilds items from itemsCopy. Non-value rows such as this search row
     * are always kept, and value rows stay when they are the "all" value or their label matches.
     * An empty query restores itemsCopy itself rather than a copy.
     */
    private void configureViewHolderFiltreSearch(ViewHolderFiltreSearch holder, int position) {

        SearchFiltreValeur saveSearch = (SearchFiltreValeur) items.get(position);
        holder.getSearchView().setOnQueryTextListener(new DebouncedQueryTextListener() {
            @Override
            public void onQueryDebounce(String query) {
                ArrayList<Object> itemsFiltres = new ArrayList<>();
                if(!query.equals("")) {
                    for(int i = 0; i < itemsCopy.size(); i++) {
                        if(itemsCopy.get(i) instanceof ValeurFiltre) {
                            ValeurFiltre valeurFiltre = ((ValeurFiltre) itemsCopy.get(i));
                            // The "all" value is kept whatever the query.
                            if(valeurFiltre.isAll() || compareFiltreValue(valeurFiltre.getLabel(), query))
                                itemsFiltres.add(itemsCopy.get(i));
                        } else {
                            itemsFiltres.add(itemsCopy.get(i));
                        }
                    }
                } else {
                    itemsFiltres = itemsCopy;
                }
                // Size taken before the swap, so the range notifications below can compare the old
                // and new lengths.
                int countBefore = items.size();
                items = itemsFiltres;
                // The first two rows, this search row among them, are taken as fixed, so the
                // field keeps its focus. The rows below are refreshed, and those beyond the
                // shorter list are inserted or removed. For example, 10 rows then 4 refresh 2
                // from position 2 and remove 6 from position 4.
                notifyItemRangeChanged(2, Math.min(countBefore, items.size()) - 2);
                if(items.size() > countBefore) {
                    notifyItemRangeInserted(countBefore, items.size() - countBefore);
                } else {
                    // With equal sizes this removes zero rows.
                    notifyItemRangeRemoved(items.size(), countBefore - items.size());
                }
            }

            // Submitting adds nothing; filtering runs only from the debounced query.
            @Override
            public void onQuerySubmit(String query) {

            }
        });
    }

    /**
     * Binds a menu entry: rose text with a check icon while any of its values is selected, black
     * text with a chevron otherwise.
     */
    private void configureViewHolderFiltreMenu(ViewHolderFiltreMenu holder, int position) {

        Filtre menu = (Filtre) items.get(position);

        holder.textViewName.setText(menu.getChamp());
        if(menu.getValeursFiltreSelected().size() > 0) {
            holder.textViewName.setTextColor(context.getColor(R.color.rose));
            holder.imageViewArrow.setImageResource(R.drawable.ic_check_rose__24);
        } else {
            holder.textViewName.setTextColor(context.getColor(R.color.black));
            holder.imageViewArrow.setImageResource(R.drawable.ic_chevron_right_grey__32);
        }

        // Only an unselected menu reacts: it becomes the sole selected menu, then is reported to
        // clickListener. Tapping the selected one does nothing.
        holder.itemView.setOnClickListener(view -> {
            if(menu.getValeursFiltreSelected().size() == 0) {
                performClickMenu(menu.getKey());
                clickListener.onItemClick(menu);
            }
        });
    }

    /**
     * Makes the menu with this key the selected one: all its values are checked and all values of
     * every other menu are unchecked. All rows are then redrawn so icons and colours follow.
     * Example: with menus A (selected) and B, passing B's key checks B's values, unchecks A's, and
     * A turns back to black with a chevron.
     */
    public void performClickMenu(String key) {
        for(Object filtre : items) {
            if(filtre instanceof Filtre) {
                if(((Filtre)filtre).getType().equals("menu")) {
                    if(((Filtre) filtre).getKey().equals(key)) {
                        for(ValeurFiltre valeurFiltre : ((Filtre)filtre).getValeurs()) {
                            valeurFiltre.setChecked(true);
                        }
                    } else {
                        for(ValeurFiltre valeurFiltre : ((Filtre)filtre).getValeurs()) {
                            valeurFiltre.setChecked(false);
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Holder for filter rows, which show either a value summary or the min/max fields.
     */
    private class ViewHolderFiltre extends RecyclerView.ViewHolder {
        private TextView champ;
        private TextView valeurs;
        private LinearLayout linearLayoutValeurs;
        private LinearLayout linearLayoutMinMax;
        private EditText editTextMin;
        private EditText editTextMax;
        private Switch switchValeur;
        /**
         * Watchers from the last binding, kept only so the next binding can detach them.
         */
        private FilterTextWatcher watcherMin, watcherMax;

        public ViewHolderFiltre(View itemView) {
            super(itemView);
            champ = (TextView) itemView.findViewById(R.id.textViewChamp);
            valeurs = (TextView) itemView.findViewById(R.id.textViewValeurs);
            linearLayoutValeurs = (LinearLayout) itemView.findViewById(R.id.linearLayoutValeurs);
            linearLayoutMinMax = (LinearLayout) itemView.findViewById(R.id.linearLayoutMinMax);
            editTextMin = (EditText) itemView.findViewById(R.id.editTextMin);
            editTextMax = (EditText) itemView.findViewById(R.id.editTextMax);
            switchValeur = (Switch) itemView.findViewById(R.id.switchValeur);
        }
    }

    /**
     * Holder for the search row, whose query listener is set again on each binding.
     */
    private class ViewHolderFiltreSearch extends RecyclerView.ViewHolder {
        private SearchView searchView;

        public SearchView getSearchView() {
            return searchView;
        }

        public ViewHolderFiltreSearch(View itemView) {
            super(itemView);
            searchView = (SearchView) itemView.findViewById(R.id.searchView);
        }
    }

    /**
     * Holder for menu entries: a name and an icon that shows whether the menu is selected.
     */
    private class ViewHolderFiltreMenu extends RecyclerView.ViewHolder {
        private TextView textViewName;
        private ImageView imageViewArrow;

        public ViewHolderFiltreMenu(View itemView) {
            super(itemView);
            textViewName = (TextView) itemView.findViewById(R.id.textViewName);
            imageViewArrow = (ImageView) itemView.findViewById(R.id.imageViewArrow);
        }
    }
}
