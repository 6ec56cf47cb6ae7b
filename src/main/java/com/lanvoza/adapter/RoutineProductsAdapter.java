/*
 * Shows a routine's products as RecyclerView rows with brand, name, image, score out of 20,
 * frequency, description and, for "bathroom" routines, opening, expiration, trash and price
 * details. The adapter keeps the product list and passes user actions from the menu, the inline
 * buttons and the date pickers to an OnItemClickListener given by its owner. Binding and drag
 * completion cast the Context to FicheRoutineActivity, so the adapter only works inside that
 * activity. During a drag, onRowMoved swaps items in place and records the first source and the
 * latest target. onRowClear then reports both positions to the activity. One shared Calendar
 * prefills and stores the dates chosen in the opening, renew and trash dialogs, and mode flags set
 * before binding change which controls and rows appear.
 */
package com.lanvoza.adapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.App;
import com.lanvoza.EditProductRoutineActivity;
import com.lanvoza.FicheRoutineActivity;
import com.lanvoza.PremiumActivity_;
import com.lanvoza.R;
import com.lanvoza.SearchProductRoutineActivity_;
import com.lanvoza.model.BottomSheetDialogMenuItem;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.HandleLinkClickInsideTextView;
import com.lanvoza.model.RecyclerViewRowTouchHelperContractProductRoutine;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.BottomSheetDialogMenu;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Acts both as the list adapter and as the row touch-helper contract, so drag callbacks change the
 * same list that binding reads.
 */
public class RoutineProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewRowTouchHelperContractProductRoutine {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    private final Context context;
    /**
     * Held by reference, so structural changes made here also change the caller's list, and the
     * caller's changes show up here.
     */
    private ArrayList<RoutineProduct> items;
    private OnItemClickListener clickListener;
    private final int SEPARATOR = 0;
    private final int PRODUCT = 1;
    /**
     * Null outside a drag. Set only on the first onRowMoved of a drag, so it keeps the position
     * where the drag started.
     */
    private Integer fromPosition = null;
    /**
     * Updated on every onRowMoved, so at the end of a drag it holds the final drop position.
     */
    private Integer toPosition = null;
    /**
     * When true, binding shows the description translated into the persisted language instead of
     * the raw description.
     */
    private boolean isTranslated = false;
    /**
     * Shared by every date dialog. Only year, month and day are overwritten, so a chosen date
     * keeps the time of day from when the adapter was created and also prefills the next dialog.
     */
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * When true, rows hide the "+" button and the separator no longer starts adding a product.
     */
    private boolean MODE_NO_ADD = false;
    /**
     * When true, the first row's separator is made invisible and shorter than the others.
     */
    private boolean MODE_NO_FIRST_SEPARATOR = false;
    /**
     * When true, hidden bathroom products stay visible instead of being collapsed.
     */
    private boolean MODE_ARCHIVE = false;

    /**
     * The context must be a FicheRoutineActivity, because binding and onRowClear cast it to that
     * type.
     */
    public RoutineProductsAdapter(Context context, ArrayList<RoutineProduct> items, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = onItemClickListener;
    }

    //setter items List
    public void setItems(ArrayList<RoutineProduct> items) {
        this.items = items;
    }

    //add items to List
    public void addItems(ArrayList<RoutineProduct> itemsMore) {
        items.addAll(itemsMore);
    }


    //delete item
    public void removeItem(String idProductRoutine) {
        if (items != null && items.size() > 0) {
            int position = 0;
            for(RoutineProduct routineProduct : items) {
                if(routineProduct.getId().equals(idProductRoutine)) {
                    items.remove(position);
                    notifyItemRemoved(position);
                    break;
                }
                position++;
            }
        }
    }

    //adding item
    public void addItem(RoutineProduct routineProduct) {
        if (items == null) {
            items = new ArrayList<>();
        }

        items.add(0, routineProduct);
        notifyItemInserted(0);
    }

    //updating item
    public void updateItem(RoutineProduct routineProductUpdate) {
        if (items != null && items.size() > 0) {
            int position = 0;
            for(RoutineProduct routineProduct : items) {
                if(routineProduct.getId().equals(routineProductUpdate.getId())) {
                    items.set(position, routineProductUpdate);
                    notifyItemChanged(position);
                    break;
                }
                position++;
            }
        }
    }

    public boolean isTranslated() {
        return isTranslated;
    }

    public void setTranslated(boolean translated) {
        isTranslated = translated;
    }

    /**
     * Mode setters only store the flag. They take effect the next time rows are bound.
     */
    public void setModeNoAdd(boolean MODE_NO_ADD) {
        this.MODE_NO_ADD = MODE_NO_ADD;
    }

    public void setModeNoFirstSeparator(boolean MODE_NO_FIRST_SEPARATOR) {
        this.MODE_NO_FIRST_SEPARATOR = MODE_NO_FIRST_SEPARATOR;
    }

    public void setModeArchive(boolean MODE_ARCHIVE) {
        this.MODE_ARCHIVE = MODE_ARCHIVE;
    }

    //quand des cellules doivent être créées
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View layoutView;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case PRODUCT:
                layoutView = inflater.inflate(R.layout.item_list_product_routine, parent, false);
                holder = new ViewHolderRoutineProduct(layoutView);
                break;
            default:
                layoutView = inflater.inflate(R.layout.item_separator_product_routine, parent, false);
                holder = new ViewHolderRoutineProductSeparator(layoutView);
                break;
        }

        return holder;
    }

    //quand les cellules sont créées, on les bind avec le modèle de données
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ViewHolderRoutineProduct viewHolder = (ViewHolderRoutineProduct) holder;

        switch (getItemViewType(position)) {
            case PRODUCT:
                configureViewHolderProduct(viewHolder, position);
                break;
        }
    }

    /**
     * Each bind resets every conditional view to a known state, because RecyclerView reuses
     * holders and a row could otherwise keep the visibility or listeners of a product shown
     * earlier. Lambdas built here capture this product and this position, so they stay valid only
     * until the row is rebound.
     */
    private void configureViewHolderProduct(ViewHolderRoutineProduct viewHolder, int position) {
        UserUtils utils = UserUtils.getInstance(context);
        RoutineProduct routineProduct = items.get(position);

        viewHolder.getMarqueProduit().setText(routineProduct.getProductItem().getMarque_produit());
        viewHolder.getNomProduit().setText(routineProduct.getProductItem().getNom_produit());
        // The number shown is 1-based: position 0 displays "1".
        viewHolder.getTextViewProductPosition().setText(String.valueOf(position + 1));

        // In right-to-left layouts the mirrored quarter-circle background keeps the badge in the
        // matching corner.
        if (Tools.isRTL(context)) {
            viewHolder.getTextViewProductPosition().setBackground(context.getDrawable(R.drawable.shape_quarter_circle_rtl));
        }
        else {
            viewHolder.getTextViewProductPosition().setBackground(context.getDrawable(R.drawable.shape_quarter_circle));
        }

        // A null or empty image URL falls back to the bundled placeholder. fit() waits until the
        // view has been measured before loading at that size.
        if (routineProduct.getProductItem().getImage_produit() != null && !routineProduct.getProductItem().getImage_produit().equals("")) {
            Picasso.get()
                    .load(routineProduct.getProductItem().getImage_produit())
                    .fit()
                    .centerCrop()
                    .into(viewHolder.getImageProduit());
        }
        else {
            Picasso.get()
                    .load(R.drawable.nophoto)
                    .fit()
                    .centerCrop()
                    .into(viewHolder.getImageProduit());
        }


        //Indice INCIS
        if (routineProduct.getProductItem().getIndice_sur20_incis() != null && (routineProduct.getProductItem().getValid_incis() == null || routineProduct.getProductItem().getValid_incis() > 0)) {
            if (routineProduct.getProductItem().isUnrated()) {
                viewHolder.getLinearLayoutUnrated().setVisibility(View.VISIBLE);
                viewHolder.getLinearLayoutNoteSur20().setVisibility(View.GONE);
            }
            else {
                viewHolder.getLinearLayoutUnrated().setVisibility(View.GONE);
                viewHolder.getLinearLayoutNoteSur20().setVisibility(View.VISIBLE);
                // The "0.#" format keeps at most one decimal: 15.0 becomes "15" and 12.34 becomes
                // "12.3". An approximate score is then prefixed, for example " ±12.3".
                String indice_sur20_incis = new DecimalFormat("0.#").format(routineProduct.getProductItem().getIndice_sur20_incis());
                indice_sur20_incis = routineProduct.getProductItem().isApproximative_note() ? " \u00B1" + indice_sur20_incis : indice_sur20_incis;
                viewHolder.getNoteSur20().setText(indice_sur20_incis);
                // The badge background is tinted with the colour resource that Tools.getColorSur20
                // picks for this score.
                viewHolder.getLinearLayoutNoteSur20().getBackground().setTint(App.getContext().getResources().getColor(Tools.getColorSur20(routineProduct.getProductItem().getIndice_sur20_incis())));
            }
        }
        else {
            viewHolder.getLinearLayoutNoteSur20().setVisibility(View.GONE);
            viewHolder.getLinearLayoutUnrated().setVisibility(View.GONE);
        }


        // A new read-only day strip is attached on every bind with the product's selected days.
        // Both frequency views are hidden first, and the frequency type decides which one, if any,
        // is shown again.
        RoutineWeekDaysAdapter adapter = new RoutineWeekDaysAdapter(context, routineProduct.getFrequency_days().getValeursFiltreSelected());
        adapter.setReadOnly(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        viewHolder.getRecyclerViewDays().setLayoutManager(linearLayoutManager);
        viewHolder.getRecyclerViewDays().setAdapter(adapter);
        viewHolder.getLinearLayoutPeriodicity().setVisibility(View.GONE);
        viewHolder.getRecyclerViewDays().setVisibility(View.GONE);

        Filtre frequency_type = routineProduct.getFrequency_type();

        // Frequency is shown only when exactly one type is selected. With zero or several, both
        // views stay hidden.
        if (frequency_type != null && frequency_type.getValeursFiltreSelected().size() == 1) {

            if (frequency_type.getValeursFiltreSelected().get(0).getValeur().equals("recurring")) {

                viewHolder.getTextViewPeriodicityDays().setText(String.valueOf(routineProduct.getFrequency_recurring_value()));

                String[] frequencyLabels = context.getResources().getStringArray(R.array.frequencyLabel);
                String[] frequencyValues = context.getResources().getStringArray(R.array.frequencyValues);

                // Finds the index of the chosen period in frequencyValues and uses the same index
                // in frequencyLabels, so the two resource arrays must list matching entries in the
                // same order. If no period is selected, the period's first possible value is
                // matched instead. For example, a match on the third value gives i = 2 and shows
                // the third label in lower case.
                int i = 0;

                for (String frequencyValue : frequencyValues) {

                    if (routineProduct.getFrequency_recurring_period().getValeursFiltreSelected().size() > 0) {
                        if (frequencyValue.equals(routineProduct.getFrequency_recurring_period().getValeursFiltreSelected().get(0).getValeur())) {
                            break;
                        }
                    }
                    else if (frequencyValue.equals(routineProduct.getFrequency_recurring_period().getValeurs().get(0).getValeur())) {
                        break;
                    }

                    i++;
                }

                viewHolder.getTextViewPeriodicityFrequency().setText(frequencyLabels[i].toLowerCase());
                viewHolder.getLinearLayoutPeriodicity().setVisibility(View.VISIBLE);
            }
            else if (frequency_type.getValeursFiltreSelected().get(0).getValeur().equals("days")) {
                viewHolder.getRecyclerViewDays().setVisibility(View.VISIBLE);
            }
        }

        // The translation map is keyed by the persisted language code, with a fallback built from
        // the current locale's language. Translation takes priority over the plain description. An
        // empty plain description hides the view.
        if (isTranslated && routineProduct.getDescription_translations() != null) {
            viewHolder.getDescription().setText(routineProduct.getDescription_translations().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))));
            viewHolder.getDescription().setVisibility(View.VISIBLE);
        }
        else if (routineProduct.getDescription() != null && !routineProduct.getDescription().equals("")) {
            viewHolder.getDescription().setText(routineProduct.getDescription());
            viewHolder.getDescription().setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.getDescription().setVisibility(View.GONE);
        }

        // The routine owned by the activity decides which menu entries appear, which permissions
        // apply and where a new product is inserted.
        FicheRoutineActivity ficheRoutineActivity = ((FicheRoutineActivity) context);

        Routine routine = ficheRoutineActivity.getRoutine();

        // Links in the description become clickable only when the routine's owner is premium or in
        // the active "bathroom" beta.
        if (routine.getUser().isPremiumOrActiveBetaTest("bathroom")) {
            Tools.setLinkclickEvent(viewHolder.getDescription(), new HandleLinkClickInsideTextView() {
                @Override
                public void onLinkClicked(String link) {
                    Tools.clickUniversalLink(link, context);
                }
            });
        }

        //set product menu popup
        BottomSheetDialogMenu bottomSheetDialogMenu = new BottomSheetDialogMenu(context);
        ArrayList<BottomSheetDialogMenuItem> bottomSheetDialogMenuItems = new ArrayList<>();

        // Switching products is offered for every routine type except "bathroom".
        if (!routine.getType().equals("bathroom")) {
            bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(context.getDrawable(R.drawable.ic_replace__32), null, context.getString(R.string.switchProduct), (item, id) -> {
                clickListener.onItemSwitch(routineProduct, position);
                bottomSheetDialogMenu.hide();
            }));
        }

        bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(context.getDrawable(R.drawable.ic_edit__24), null, context.getString(R.string.modify), (item, id) -> {
            clickListener.onItemEdit(routineProduct, position);
            bottomSheetDialogMenu.hide();
        }));

        // Bathroom entries depend on two timestamps. opened_at decides between "open" and "cancel
        // opening". hidden_at decides between trash-and-renew, which opens a date picker, and
        // plain renew, which duplicates the product directly.
        if (routine.getType().equals("bathroom")) {
            Drawable icon;
            String title = null;

            if (routineProduct.getHidden_at() == null) {
                if (routineProduct.getOpened_at() == null) {
                    bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(context.getDrawable(R.drawable.ic_pao), null, context.getString(R.string.opening), (item, id) -> {
                        clickOpening(true, routineProduct, position);
                        bottomSheetDialogMenu.hide();
                    }));
                }
                else {
                    bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(context.getDrawable(R.drawable.ic_pao), null, context.getString(R.string.cancelOpening), (item, id) -> {
                        clickOpening(false, routineProduct, position);
                        bottomSheetDialogMenu.hide();
                    }));
                }

                title = context.getString(R.string.trashAndRenew);
            }
            else {
                title = context.getString(R.string.renew);
            }

            bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(context.getDrawable(R.drawable.ic_replace__32), null, title, (item, id) -> {
                if (routineProduct.getHidden_at() == null) {
                    clickRenew(routineProduct);
                }
                else {
                    clickListener.onItemDuplicate(routineProduct, position);
                }

                bottomSheetDialogMenu.hide();
            }));

            if (routineProduct.getHidden_at() == null) {
                bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(context.getDrawable(R.drawable.ic_copy__64), null, context.getString(R.string.duplicate), (item, id) -> {
                    clickListener.onItemDuplicate(routineProduct, position);
                    bottomSheetDialogMenu.hide();
                }));
            }

            if (routineProduct.getHidden_at() != null) {
                icon = context.getDrawable(R.drawable.ic_back__32);
                title = context.getString(R.string.reactivate);
            }
            else {
                icon = context.getDrawable(R.drawable.ic_throw__32);
                title = context.getString(R.string.throwAway);
            }

            // Captured before the lambda is built, so a tap throws away a product that is still
            // active (with a date) or reactivates a hidden one (with no date).
            boolean trash = routineProduct.getHidden_at() == null;

            bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(icon, null, title, (item, id) -> {
                clickHide(trash, routineProduct, position);
                bottomSheetDialogMenu.hide();
            }));
        }

        // Permanent deletion is added last, so it always appears at the bottom of the sheet.
        bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(context.getDrawable(R.drawable.ic_trash_red__36), null, context.getString(R.string.deletePermanently), (item, id) -> {
            clickListener.onItemDelete(routineProduct, position);
            bottomSheetDialogMenu.hide();
        }, true));

        bottomSheetDialogMenu.setTitle(routineProduct.getProductItem().getNom_produit());
        bottomSheetDialogMenu.setSubtitle(routineProduct.getProductItem().getMarque_produit());
        bottomSheetDialogMenu.setItems(bottomSheetDialogMenuItems);
        bottomSheetDialogMenu.init(R.layout.bottom_sheet_menu);

        viewHolder.getImageViewProductMenu().setOnClickListener(v -> bottomSheetDialogMenu.show());

        // Tapping the separator adds a product before this row. This works only for the logged-in
        // owner of the routine. Once there are 10 or more products, a "bathroom" routine needs
        // premium or the beta, and a "routine" routine needs the premium.active permission. For
        // example, an 11th product without those opens the upsell dialog, while other routine
        // types have no limit.
        viewHolder.getSeparator().setOnClickListener(v -> {
            if (utils.isConnect() && utils.getUser().getId().equals(routine.getUser().getId())) {
                if (
                        (routine.getType().equals("bathroom") && routine.getProducts() != null && routine.getProducts().size() >= 10 && !utils.getUser().isPremiumOrActiveBetaTest("bathroom")) ||
                        (routine.getType().equals("routine") && routine.getProducts() != null && routine.getProducts().size() >= 10 && !utils.getUser().hasPermission("premium.active"))
                ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    AlertDialog alert = builder.create();
                    alert.setMessage(context.getString(R.string.alertNoPremiumProductsLimit));
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.becomePremium), (dialog, which) -> {
                        Intent intent = new Intent(context, PremiumActivity_.class);
                        context.startActivity(intent);
                    });

                    alert.show();
                    // The positive button exists only after show(), so its colour has to be set
                    // after the dialog is displayed.
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.rose));
                }
                else {
                    Intent intent = new Intent(context, SearchProductRoutineActivity_.class);
                    // The routine itself is changed and then serialized with the previous row's id
                    // as the insertion anchor. Position 0 sends null, meaning the new product goes
                    // first.
                    routine.setAfterId(position > 0 ? items.get(position - 1).getId() : null);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("routine", routine);
                    bundle.putInt("mode", EditProductRoutineActivity.MODE_ADD);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            }
        });

        // Tapping the row body opens the product through the listener, whatever edit mode is
        // active.
        viewHolder.getLinearLayoutClickable().setOnClickListener(v -> clickListener.onItemClick(routineProduct));

        //hide edit controls when the routine can't be edited
        if (!ficheRoutineActivity.canEdit()) {
            viewHolder.getImageViewProductMenu().setVisibility(View.GONE);
            viewHolder.getImageViewAddProduct().setVisibility(View.GONE);
            viewHolder.getSeparator().setOnClickListener(null);
        }
        else {
            viewHolder.getImageViewAddProduct().setVisibility(View.VISIBLE);
        }

        //hide "+" Add product
        if (this.MODE_NO_ADD) {
            viewHolder.getImageViewAddProduct().setVisibility(View.GONE);
            viewHolder.getSeparator().setOnClickListener(null);
        }

        //hide first separator
        if (this.MODE_NO_FIRST_SEPARATOR) {
            // Dips are converted to pixels for the current screen. At density 2, the 30dp of most
            // rows becomes 60px and the 15dp of the first row becomes 30px. INVISIBLE keeps the
            // first separator's space, and the smaller max height limits that space.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());

            if (position == 0) {
                height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                viewHolder.getSeparator().setVisibility(View.INVISIBLE);
            }
            else {
                viewHolder.getSeparator().setVisibility(View.VISIBLE);
            }

            viewHolder.getSeparator().setMaxHeight(height);
        }

        // Matches only locale strings that include a region, such as "fr_FR". A plain "fr" keeps
        // the text from the layout.
        if (LocaleHelper.LOCALE.toString().contains("fr_")) {
            viewHolder.getTextViewFoisPar().setText("fois par");
        }

        // A routine filter with key "numbers" whose first selected value is "hidden" controls the
        // position badge. If it is checked, the badge is hidden. The loop stops at the first such
        // filter.
        if (routine.getOtherFilters() != null) {
            for (Filtre filtre : routine.getOtherFilters()) {
                if (filtre.getKey().equals("numbers")) {
                    ValeurFiltre valeur = filtre.getValeursFiltreSelected().get(0);

                    if (valeur.getValeur().equals("hidden")) {
                        if (valeur.isChecked()) {
                            viewHolder.getTextViewProductPosition().setVisibility(View.INVISIBLE);
                        }
                        else {
                            viewHolder.getTextViewProductPosition().setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                }
            }
        }

        // In bathroom routines the position badge is always hidden, which overrides the "numbers"
        // filter above.
        if (routine.getType().equals("bathroom")) {
            viewHolder.getTextViewProductPosition().setVisibility(View.INVISIBLE);

            // The inline buttons repeat the menu actions, except that the inline renew duplicates
            // the product directly, without asking for a date.
            viewHolder.getLinearLayoutOpening().setOnClickListener(v -> clickOpening(true, routineProduct, position));
            viewHolder.getLinearLayoutRenew().setOnClickListener(v -> clickListener.onItemDuplicate(routineProduct, position));
            viewHolder.getLinearLayoutHide().setOnClickListener(v -> clickHide(true, routineProduct, position));
            viewHolder.getLinearLayoutReactivate().setOnClickListener(v -> clickHide(false, routineProduct, position));

            viewHolder.getLinearLayoutExpiration().setVisibility(View.VISIBLE);
            viewHolder.getLinearLayoutInfosExpiration().setVisibility(View.GONE);

            if (routineProduct.getExpiration() != null) {
                viewHolder.getTextViewExpirationDeadline().setText(routineProduct.getExpiration().getLabel());

                if (routineProduct.getExpiration().isExpired()) {
                    viewHolder.getTextViewExpirationDeadline().setTextColor(context.getColor(R.color.red));
                }
                else {
                    viewHolder.getTextViewExpirationDeadline().setTextColor(context.getColor(R.color.black));
                }

                viewHolder.getTextViewExpirationDeadline().setVisibility(View.VISIBLE);

                // Fills the segmented bar, with one child view per segment. If the product is
                // expired, every segment is red. Otherwise the blue count is percent × segments /
                // 100 with integer division, kept between 1 and segments − 1. With 10 segments,
                // 55% gives 5, 5% gives 0 and is raised to 1, and 100% gives 10 and is lowered to
                // 9.
                if (routineProduct.getHidden_at() == null && routineProduct.getExpiration().getPercent() != null) {
                    int count = viewHolder.getProgressBarPercent().getChildCount();
                    int val = count;
                    int color = R.color.red;

                    if (!routineProduct.getExpiration().isExpired()) {
                        val = (routineProduct.getExpiration().getPercent() * count / 100);
                        val = val <= 1 ? 1 : (val >= count ? count - 1 : val);
                        color = R.color.blue75;
                    }

                    for (int i = 0; i < count; i++) {
                        View v = viewHolder.getProgressBarPercent().getChildAt(i);

                        if (i < val) {
                            v.setBackgroundTintList(context.getColorStateList(color));
                        }
                        else {
                            v.setBackgroundTintList(context.getColorStateList(R.color.greyE0));
                        }
                    }

                    viewHolder.getProgressBarPercent().setVisibility(View.VISIBLE);
                    viewHolder.getLinearLayoutInfosExpiration().setVisibility(View.VISIBLE);
                }
                else {
                    // A hidden product or a missing percent hides the deadline text as well as the
                    // bar.
                    viewHolder.getTextViewExpirationDeadline().setVisibility(View.GONE);
                    viewHolder.getProgressBarPercent().setVisibility(View.GONE);
                }
            }
            else {
                viewHolder.getProgressBarPercent().setVisibility(View.GONE);
                viewHolder.getTextViewExpirationDeadline().setVisibility(View.GONE);
            }

            // The renew button starts hidden. Only the hidden_at branch below shows it again.
            viewHolder.getLinearLayoutRenew().setVisibility(View.GONE);

            if (routineProduct.getOpened_at() != null) {
                viewHolder.getLinearLayoutInfosExpiration().setVisibility(View.VISIBLE);

                // opened_at is in seconds and is multiplied by 1000 for milliseconds. It is then
                // printed as a short date in the app's locale, after a bullet.
                LocalDateTime l = new LocalDateTime(routineProduct.getOpened_at() * 1000);
                viewHolder.getTextViewOpened().setText("\u2022 " + context.getString(R.string.openedAt, l.toString(DateTimeFormat.shortDate().withLocale(LocaleHelper.LOCALE))));
                viewHolder.getTextViewOpened().setVisibility(View.VISIBLE);

                viewHolder.getLinearLayoutOpening().setVisibility(View.GONE);
                viewHolder.getLinearLayoutHide().setVisibility(View.VISIBLE);

                viewHolder.getLinearLayoutInfosExpiration().setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.getLinearLayoutOpening().setVisibility(View.VISIBLE);
                viewHolder.getLinearLayoutHide().setVisibility(View.GONE);
                viewHolder.getTextViewOpened().setVisibility(View.GONE);
            }

            viewHolder.getTextViewDuration().setVisibility(View.GONE);

            // This runs after the opened_at branch, so for a hidden product it overrides the
            // buttons set there: open and hide disappear, and renew and reactivate appear.
            if (routineProduct.getHidden_at() != null) {
                viewHolder.getLinearLayoutInfosExpiration().setVisibility(View.VISIBLE);

                LocalDateTime l = new LocalDateTime(routineProduct.getHidden_at() * 1000);
                viewHolder.getTextViewHidden().setText("\u2022 " + context.getString(R.string.hiddenAt, l.toString(DateTimeFormat.shortDate().withLocale(LocaleHelper.LOCALE))));
                viewHolder.getTextViewHidden().setVisibility(View.VISIBLE);

                viewHolder.getLinearLayoutOpening().setVisibility(View.GONE);
                viewHolder.getLinearLayoutRenew().setVisibility(View.VISIBLE);
                viewHolder.getLinearLayoutHide().setVisibility(View.GONE);
                viewHolder.getLinearLayoutReactivate().setVisibility(View.VISIBLE);

                if (routineProduct.getDuration() != null) {
                    viewHolder.getTextViewDuration().setText("\u2022 " + context.getString(R.string.duration) + " " + routineProduct.getDuration());
                    viewHolder.getTextViewDuration().setVisibility(View.VISIBLE);
                }
            }
            else {
                viewHolder.getTextViewHidden().setVisibility(View.GONE);
                viewHolder.getLinearLayoutRenew().setVisibility(View.GONE);
                viewHolder.getLinearLayoutReactivate().setVisibility(View.GONE);
            }

            viewHolder.getLinearLayoutPrice().setVisibility(View.GONE);

            // The price keeps up to six decimals and any comma becomes a dot, so 12.5 prints as
            // "12.5" whatever the locale. The currency must be a valid ISO 4217 code, or
            // Currency.getInstance throws.
            if (routineProduct.getPrice() != null) {
                DecimalFormat df = new DecimalFormat("#.######");
                String price = df.format(routineProduct.getPrice());
                viewHolder.getTextViewPrice().setText(price.replace(",", ".") + " " + Currency.getInstance(routineProduct.getCurrency()).getSymbol());
                viewHolder.getLinearLayoutPrice().setVisibility(View.VISIBLE);
            }

            // Hidden products collapse to a zero-size slot unless archive mode is on. The else
            // branch restores full width and wrapped height, because a reused holder may have been
            // collapsed before.
            if (routineProduct.getHidden_at() != null && !MODE_ARCHIVE) {
                viewHolder.itemView.setVisibility(View.GONE);
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }
            else {
                viewHolder.itemView.setVisibility(View.VISIBLE);
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
        }
        else {
            // Non-bathroom rows never show the expiration block.
            viewHolder.getLinearLayoutExpiration().setVisibility(View.GONE);
        }
    }

    /**
     * With open true, a date picker that cannot go past today is prefilled from the shared
     * calendar. The chosen date is passed in seconds, with the row's bound position. With open
     * false, no dialog appears: a null time means cancel, and the position comes from the product
     * itself. Buttons are restyled after show() because they exist only from then on.
     */
    private void clickOpening(boolean open, RoutineProduct routineProduct, int position) {
        if (open) {
            DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    clickListener.onItemOpen(routineProduct, (myCalendar.getTimeInMillis() / 1000), position);
                }
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog(context, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.show();

            datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(context.getColor(R.color.grey));

            datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setText(context.getString(R.string.opening));
            datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.rose));
        }
        else {
            clickListener.onItemOpen(routineProduct, null, routineProduct.getPosition());
        }
    }

    /**
     * Asks for the date to use for trash-and-renew, no later than today, and passes it in seconds.
     * The position comes from the product, not from the row.
     */
    private void clickRenew(RoutineProduct routineProduct) {
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                clickListener.onItemRenew(routineProduct, (myCalendar.getTimeInMillis() / 1000), routineProduct.getPosition());
            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();

        datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(context.getColor(R.color.grey));

        datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setText(context.getString(R.string.trashAndRenew));
        datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.rose));
    }

    /**
     * With isHiding true, a date picker limited to today passes the throw-away date in seconds
     * with the bound position. With isHiding false, the product is reactivated immediately with a
     * null time and its own stored position.
     */
    private void clickHide(boolean isHiding, RoutineProduct routineProduct, int position) {
        if (isHiding) {
            DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    clickListener.onItemHide(routineProduct, (myCalendar.getTimeInMillis() / 1000), position);
                }
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog(context, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.show();

            datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(context.getColor(R.color.grey));

            datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setText(context.getString(R.string.throwAway));
            datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.rose));
        }
        else {
            clickListener.onItemHide(routineProduct, null, routineProduct.getPosition());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return PRODUCT;
    }

    //nombre de cellules à créer
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items , i , i + 1);
            }
        }
        else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items , i , i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);

        if (this.fromPosition == null) {
            this.fromPosition = fromPosition;
        }

        this.toPosition = toPosition;
    }

    @Override
    public void onRowSelected(ViewHolderRoutineProduct myViewholder) {
        myViewholder.getSeparator().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRowClear(ViewHolderRoutineProduct myViewholder) {
        myViewholder.getSeparator().setVisibility(View.VISIBLE);

        notifyDataSetChanged();

        FicheRoutineActivity activity = (FicheRoutineActivity) context;

        if (fromPosition != null && toPosition != null) {
            activity.updateProductPosition(fromPosition, toPosition);

            fromPosition = null;
            toPosition = null;
        }
    }

    /**
     * The time arguments are in seconds since the epoch. A null time means the action is being
     * undone: cancel opening or reactivate.
     */
    public interface OnItemClickListener {
        void onItemClick(RoutineProduct routineProduct);
        void onItemEdit(RoutineProduct routineProduct, int position);
        void onItemSwitch(RoutineProduct routineProduct, int position);
        void onItemDuplicate(RoutineProduct routineProduct, int position);
        void onItemOpen(RoutineProduct routineProduct, Long time, int position);
        void onItemRenew(RoutineProduct routineProduct, Long time, int position);
        void onItemHide(RoutineProduct routineProduct, Long time, int position);
        void onItemDelete(RoutineProduct routineProduct, int position);
    }

    /**
     * Looks up each child view once per inflated row, so binding only reads the stored references.
     */
    public static class ViewHolderRoutineProduct extends RecyclerView.ViewHolder {
        private LinearLayout linearLayoutClickable;
        private ImageView imageProduit;
        private TextView marqueProduit;
        private EmojiAppCompatTextView nomProduit;
        private LinearLayout linearLayoutNoteSur20;
        private TextView noteSur20;
        private LinearLayout linearLayoutPrice;
        private TextView textViewPrice;
        private LinearLayout linearLayoutUnrated;
        private TextView textViewProductPosition;
        private ImageView imageViewProductMenu;
        private LinearLayout linearLayoutPeriodicity;
        private TextView textViewPeriodicityDays;
        private TextView textViewFoisPar;
        private TextView textViewPeriodicityFrequency;
        private RecyclerView recyclerViewDays;
        private LinearLayout linearLayoutExpiration;
        private LinearLayout linearLayoutOpening;
        private LinearLayout linearLayoutRenew;
        private LinearLayout linearLayoutHide;
        private LinearLayout linearLayoutReactivate;
        private TextView textViewOpening;
        private LinearLayout linearLayoutInfosExpiration;
        private LinearLayout progressBarPercent;
        private TextView textViewExpirationDeadline;
        private TextView textViewOpened;
        private TextView textViewHidden;
        private TextView textViewDuration;
        private EmojiAppCompatTextView description;
        private ConstraintLayout separator;
        private ImageView imageViewAddProduct;

        public ViewHolderRoutineProduct(View view) {
            super(view);

            linearLayoutClickable = view.findViewById(R.id.linearLayoutClickable);
            imageProduit = view.findViewById(R.id.imageProduit);
            marqueProduit = view.findViewById(R.id.marqueProduit);
            nomProduit = view.findViewById(R.id.nomProduit);
            linearLayoutNoteSur20 = view.findViewById(R.id.linearLayoutNoteSur20);
            noteSur20 = view.findViewById(R.id.noteSur20);
            linearLayoutPrice = view.findViewById(R.id.linearLayoutPrice);
            textViewPrice = view.findViewById(R.id.textViewPrice);
            linearLayoutUnrated = view.findViewById(R.id.linearLayoutUnrated);
            textViewProductPosition = view.findViewById(R.id.textViewProductPosition);
            imageViewProductMenu = view.findViewById(R.id.imageViewProductMenu);
            linearLayoutPeriodicity = view.findViewById(R.id.linearLayoutPeriodicity);
            textViewPeriodicityDays = view.findViewById(R.id.textViewPeriodicityDays);
            textViewFoisPar = view.findViewById(R.id.textViewFoisPar);
            textViewPeriodicityFrequency = view.findViewById(R.id.textViewPeriodicityFrequency);
            recyclerViewDays = view.findViewById(R.id.recyclerViewDays);
            linearLayoutExpiration = view.findViewById(R.id.linearLayoutExpiration);
            linearLayoutOpening = view.findViewById(R.id.linearLayoutOpening);
            linearLayoutRenew = view.findViewById(R.id.linearLayoutRenew);
            linearLayoutHide = view.findViewById(R.id.linearLayoutHide);
            linearLayoutReactivate = view.findViewById(R.id.linearLayoutReactivate);
            textViewOpening = view.findViewById(R.id.textViewOpening);
            linearLayoutInfosExpiration = view.findViewById(R.id.linearLayoutInfosExpiration);
            progressBarPercent = view.findViewById(R.id.progressBarPercent);
            textViewExpirationDeadline = view.findViewById(R.id.textViewExpirationDeadline);
            textViewOpened = view.findViewById(R.id.textViewOpened);
            textViewHidden = view.findViewById(R.id.textViewHidden);
            textViewDuration = view.findViewById(R.id.textViewDuration);
            description = view.findViewById(R.id.descriptionProduit);
            separator = view.findViewById(R.id.separator);
            imageViewAddProduct = view.findViewById(R.id.imageViewAddProduct);
        }

        public LinearLayout getLinearLayoutClickable() {
            return linearLayoutClickable;
        }

        public ImageView getImageProduit() {
            return imageProduit;
        }

        public TextView getMarqueProduit() {
            return marqueProduit;
        }

        public TextView getNomProduit() {
            return nomProduit;
        }

        public LinearLayout getLinearLayoutNoteSur20() {
            return linearLayoutNoteSur20;
        }

        public TextView getNoteSur20() {
            return noteSur20;
        }

        public LinearLayout getLinearLayoutPrice() {
            return linearLayoutPrice;
        }

        public TextView getTextViewPrice() {
            return textViewPrice;
        }

        public LinearLayout getLinearLayoutUnrated() {
            return linearLayoutUnrated;
        }

        public TextView getTextViewProductPosition() {
            return textViewProductPosition;
        }

        public ImageView getImageViewProductMenu() {
            return imageViewProductMenu;
        }

        public LinearLayout getLinearLayoutPeriodicity() {
            return linearLayoutPeriodicity;
        }

        public TextView getTextViewPeriodicityDays() {
            return textViewPeriodicityDays;
        }

        public TextView getTextViewFoisPar() {
            return textViewFoisPar;
        }

        public TextView getTextViewPeriodicityFrequency() {
            return textViewPeriodicityFrequency;
        }

        public RecyclerView getRecyclerViewDays() {
            return recyclerViewDays;
        }

        public LinearLayout getLinearLayoutExpiration() {
            return linearLayoutExpiration;
        }

        public LinearLayout getLinearLayoutOpening() {
            return linearLayoutOpening;
        }

        public LinearLayout getLinearLayoutRenew() {
            return linearLayoutRenew;
        }

        public LinearLayout getLinearLayoutHide() {
            return linearLayoutHide;
        }

        public LinearLayout getLinearLayoutReactivate() {
            return linearLayoutReactivate;
        }

        public TextView getTextViewOpening() {
            return textViewOpening;
        }

        public LinearLayout getLinearLayoutInfosExpiration() {
            return linearLayoutInfosExpiration;
        }

        public LinearLayout getProgressBarPercent() {
            return progressBarPercent;
        }

        public TextView getTextViewExpirationDeadline() {
            return textViewExpirationDeadline;
        }

        public TextView getTextViewOpened() {
            return textViewOpened;
        }

        public TextView getTextViewHidden() {
            return textViewHidden;
        }

        public TextView getTextViewDuration() {
            return textViewDuration;
        }

        public EmojiAppCompatTextView getDescription() {
            return description;
        }

        public ConstraintLayout getSeparator() {
            return separator;
        }

        public ImageView getImageViewAddProduct() {
            return imageViewAddProduct;
        }
    }

    /**
     * Holds the separator layout and has no bound views.
     */
    public static class ViewHolderRoutineProductSeparator extends RecyclerView.ViewHolder {
        public ViewHolderRoutineProductSeparator(View view) {
            super(view);

        }
    }
}
