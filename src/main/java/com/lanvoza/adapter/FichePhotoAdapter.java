/*
 * Feeds a RecyclerView of photo sets from one shared list of Objects holding three row kinds:
 * server-side Collection entries, local CollectionViewer entries still waiting to be uploaded, and
 * any other object, in practice an empty String at index 0, shown as an obsolete-photo alert
 * header. Collection and CollectionViewer rows share one layout and holder, so each bind first
 * hides the parts the other kind may have shown, then turns on its own. What is drawn depends on
 * whether the hosting Context is a FichePhotoActivity or a ManagerPhotosActivity, and on the
 * current user's premium permission. Delete and upload actions go through PhotoApi or the
 * CollectionViewer. They then edit the list in place and notify the adapter on the UI thread, and
 * the activity's noPhoto layout appears once only the header or nothing is left.
 */
package com.lanvoza.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanvoza.AnalyseCreateActivity_;
import com.lanvoza.AnalyseResultsActivity_;
import com.lanvoza.AnalyseTagsActivity_;
import com.lanvoza.FichePhotoActivity;
import com.lanvoza.ManagerPhotosActivity;
import com.lanvoza.MasterActivity;
import com.lanvoza.ParametersActivity_;
import com.lanvoza.PremiumActivity_;
import com.lanvoza.ProductActivity_;
import com.lanvoza.R;
import com.lanvoza.api.PhotoApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.UploadDelegate;
import com.lanvoza.listener.UploadListener;
import com.lanvoza.model.Collection;
import com.lanvoza.model.Photo;
import com.lanvoza.model.Prediction;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.ProductLight;
import com.lanvoza.model.User;
import com.lanvoza.tools.CollectionViewer;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.PhotoViewer;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.PageIndicator;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import net.gotev.uploadservice.UploadService;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Row types come only from the runtime class of each list element. The adapter also implements
 * UploadDelegate, and its only callback here does nothing.
 */
public class FichePhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements UploadDelegate  {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Used both as a plain Context and cast to MasterActivity, FichePhotoActivity or
     * ManagerPhotosActivity, so it has to be the hosting activity and not an application context.
     */
    private Context context;
    /**
     * Assigned each time a CollectionViewer row is bound, then handed to PhotoApi.upload in
     * sendPhoto. sendPhoto is only reachable from such rows, so the field has been set by the time
     * it is used.
     */
    private SharedPreferences preferences;
    /**
     * Kept by reference, not copied. Removals, the header insert and addPhotos all change the
     * caller's list too, and getItemCount reads its size directly.
     */
    private ArrayList<Object> items;
    private int firstPosition = 0;
    /**
     * View type constants returned by getItemViewType and switched on in both onCreateViewHolder
     * and onBindViewHolder.
     */
    private final int COLLECTION = 0, COLLECTION_VIEWER = 1, HEADER = 2;
    private boolean afterUpload = false;
    /**
     * Only passed through to PhotoApi.upload when a pending set is sent.
     */
    private LifecycleOwner lifecycleOwner;

    public FichePhotoAdapter(Context context, LifecycleOwner lifecycleOwner, ArrayList<Object> items, boolean afterUpload) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.items = items;
        this.afterUpload = afterUpload;
    }

    // Obtenir le type de l'item
    @Override
    public int getItemViewType(int position) {

        // The checks run in order, so any element that is neither a Collection nor a
        // CollectionViewer falls into HEADER, such as the empty String added by addAt.
        if (items.get(position) instanceof Collection) {
            return COLLECTION;

        } else if (items.get(position) instanceof CollectionViewer) {
            return COLLECTION_VIEWER;

        } else {
            return HEADER;
        }
    }

    // Création du viewholder en fonction du viewtype
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // Both photo types inflate item_fiche_photo into the same holder class, which is why the
        // bind code hides the views that belong to the other type.
        switch (viewType) {

            case COLLECTION:
                view = inflater.inflate(R.layout.item_fiche_photo, parent, false);
                viewHolder = new ViewHolderComposant(view);
                break;

            case COLLECTION_VIEWER:
                view = inflater.inflate(R.layout.item_fiche_photo, parent, false);
                viewHolder = new ViewHolderComposant(view);
                break;

            default:
                firstPosition = 1;
                // The header layout needs no binding; its holder only wraps the inflated view.
                view = inflater.inflate(R.layout.item_alert_photo_obsolete, parent, false);
                viewHolder = new ViewHolderAlertPhotoObsolete(view);
                break;
        }
        return viewHolder;
    }

    // Remplissage du contenu du viewholder en fonction du viewtype
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The user is fetched once per bind and may be null. Every permission and role check below
        // tests it for null first.
        final UserUtils userUtils = UserUtils.getInstance(context);
        final User user = userUtils.getUser();

        switch (holder.getItemViewType()) {
            case COLLECTION:
                final ViewHolderComposant viewHolderComposant = (ViewHolderComposant) holder;
                final Collection collection = (Collection) items.get(position);

                // Holders are recycled, so the rating badge, the estimated label and the not-rated
                // label are hidden first. Later steps turn on only what applies to this row.
                viewHolderComposant.linearLayoutNote.setVisibility(View.GONE);
                viewHolderComposant.noteEstimee.setVisibility(View.GONE);
                viewHolderComposant.nonNote.setVisibility(View.GONE);

                // Holds the displayed rating text, taken from either the prediction score or the
                // collection's own indice. It is reused below when the rating is folded into the
                // date line.
                String tempFinalData = null;
                // Despite its name, this flag is true when the row is labelled as still analyzing.
                // That happens when the status is analyzing or pending, or when the manager screen
                // has no product name yet.
                boolean hasBeenAnalyzed = false;

                // Hidden collections get the analysis-error title, and the second rating block
                // below is skipped for them.
                if (!collection.isHidden()) {
                    // The status is tested for null first so that equals is never called on null.
                    if (collection.getStatus() != null && (collection.getStatus().equals("analyzing") || collection.getStatus().equals("pending"))) {
                        viewHolderComposant.titre.setText(context.getResources().getString(R.string.analyzing));
                        hasBeenAnalyzed = true;

                    } else {
                        // Nothing is set here on the product sheet, because the next block always
                        // sets the title for a FichePhotoActivity.
                        if (context instanceof ManagerPhotosActivity) {
                            if (collection.getNom_produit() != null) {
                                viewHolderComposant.titre.setText(collection.getNom_produit());

                            } else {
                                viewHolderComposant.titre.setText(context.getResources().getString(R.string.analyzing));
                                hasBeenAnalyzed = true;
                            }
                        }
                    }

                } else {
                    viewHolderComposant.titre.setText(context.getResources().getString(R.string.analyzingError));
                }

                // created_at is treated as seconds. Multiplying by the long literal 1000L gives
                // the milliseconds LocalDate expects, in long arithmetic.
                LocalDate localDate = new LocalDate(1000L * collection.getCreated_at());

                // On the product sheet, a finished row shows the date as its title and hides the
                // separate date line. A row still analyzing keeps the analyzing title and shows
                // the date on its own line. Other screens always fill the date line.
                if (context instanceof FichePhotoActivity) {
                    if (hasBeenAnalyzed) {
                        viewHolderComposant.titre.setText(context.getResources().getString(R.string.analyzing));
                        viewHolderComposant.date.setText(Tools.concatDateRTL(context, localDate.toString(DateTimeFormat.longDate().withLocale(LocaleHelper.LOCALE))));

                    } else {
                        viewHolderComposant.titre.setText(Tools.concatDateRTL(context, localDate.toString(DateTimeFormat.longDate().withLocale(LocaleHelper.LOCALE))));
                        viewHolderComposant.date.setVisibility(View.GONE);
                    }

                } else {
                    viewHolderComposant.date.setText(Tools.concatDateRTL(context, localDate.toString(DateTimeFormat.longDate().withLocale(LocaleHelper.LOCALE))));
                }


                // Prediction (variant) ratings are shown only to users with premium.active.
                // Non-premium users with a prediction get the upsell panel further down instead.
                if (collection.getVariant() != null && user != null && user.hasPermission("premium.active")) {
                    viewHolderComposant.noteEstimee.setVisibility(View.VISIBLE);

                    Prediction prediction = collection.getVariant();

                    // An unrated prediction shows a grey badge with the not-rated label and hides
                    // the out-of-20 part.
                    if (prediction.isUnrated()) {
                        viewHolderComposant.linearLayoutNote.setVisibility(View.VISIBLE);
                        viewHolderComposant.linearLayoutNote.getBackground().setTint(context.getResources().getColor(R.color.grey));
                        viewHolderComposant.linearLayoutNoteSur20.setVisibility(View.GONE);
                        viewHolderComposant.nonNote.setVisibility(View.VISIBLE);

                    } else {
                        // A null score leaves the badge hidden, as the reset above set it.
                        if (prediction.getScore() != null) {
                            viewHolderComposant.linearLayoutNote.setVisibility(View.VISIBLE);

                            // The pattern 0.# keeps at most one decimal and drops a trailing zero:
                            // 13.0 gives 13 and 12.46 gives 12.5. An approximate score gets a
                            // leading ± sign, giving " ±12.5".
                            DecimalFormat df = new DecimalFormat("0.#");
                            tempFinalData = df.format(collection.getVariant().getScore());
                            if (prediction.isApproximate_score()) {
                                tempFinalData = " ±" + tempFinalData;
                            }
                            viewHolderComposant.noteSur20.setText(tempFinalData);
                            // The badge tint comes from Tools.getColorSur20 applied to the same
                            // score.
                            viewHolderComposant.linearLayoutNote.getBackground().setTint(context.getResources().getColor(Tools.getColorSur20(collection.getVariant().getScore())));
                        }
                    }
                }

                // Second rating source, the collection's own indice. It applies only to visible
                // collections that either have a product name or are shown on the product sheet.
                if ((collection.getNom_produit() != null || context instanceof FichePhotoActivity) && (!collection.isHidden())) {
                    if (collection.isUnrated()) {
                        viewHolderComposant.linearLayoutNote.setVisibility(View.VISIBLE);
                        viewHolderComposant.linearLayoutNote.getBackground().setTint(context.getResources().getColor(R.color.grey));
                        viewHolderComposant.nonNote.setVisibility(View.VISIBLE);

                    } else {
                        // On the product sheet, a non-null current note from the activity is
                        // enough. Otherwise valid_incis must be positive and the indice non-null
                        // before anything is formatted.
                        if ((context instanceof FichePhotoActivity && ((FichePhotoActivity) context).getNoteActuelle() != null)
                                || (collection.getValid_incis() != null && collection.getValid_incis() > 0 && collection.getIndice_sur20_incis() != null)) {

                            // On the product sheet the text always comes from the activity.
                            // Elsewhere the indice is formatted like the prediction score, with ±
                            // when the note is approximate.
                            if (context instanceof FichePhotoActivity) {
                                tempFinalData = ((FichePhotoActivity) context).getNoteActuelle();
                            } else {
                                DecimalFormat df = new DecimalFormat("0.#");
                                tempFinalData = df.format(collection.getIndice_sur20_incis());
                                if (collection.isApproximative_note()) {
                                    tempFinalData = " ±" + tempFinalData;
                                }
                            }

                            // The indice badge is drawn only in the manager screen and only when
                            // there is no prediction, so a prediction badge set above is not
                            // overwritten. Reaching this point in the manager screen means the
                            // indice half of the condition held, so the value passed to
                            // getColorSur20 is non-null.
                            if (collection.getVariant() == null) {
                                if (context instanceof ManagerPhotosActivity) {
                                    viewHolderComposant.noteSur20.setText(tempFinalData);
                                    viewHolderComposant.linearLayoutNote.getBackground().setTint(context.getResources().getColor(Tools.getColorSur20(collection.getIndice_sur20_incis())));
                                    viewHolderComposant.linearLayoutNote.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    // For rows still analyzing, the rating moves into the date line, and the badge
                    // is hidden unless a prediction drives it. Example: 12.5 becomes 12.5/20, or
                    // 20/12.5 in a right-to-left locale, and the line reads the actualRating
                    // label, 12.5/20, a dash, then the date.
                    if (tempFinalData != null && hasBeenAnalyzed) {
                        if (collection.getVariant() == null) {
                            viewHolderComposant.linearLayoutNote.setVisibility(View.GONE);
                        }

                        if (!collection.isUnrated()) {
                            if (Tools.isRTL(context)) {
                                tempFinalData = "20/" + tempFinalData;
                            } else {
                                tempFinalData += "/20";
                            }
                        }
                        // Reads back the date set earlier in this same bind. The prefix is
                        // therefore added once per bind and does not pile up on a recycled holder.
                        String date = viewHolderComposant.date.getText().toString();
                        viewHolderComposant.date.setText(context.getResources().getString(R.string.actualRating) + " " + tempFinalData + " - " + date);
                    }
                }

                // Every bind builds a fresh pager adapter over this collection's photos.
                PhotoPagerAdapter photoPagerAdapter = new PhotoPagerAdapter(context, collection, 1);

                // Hides every upload control and optional panel that a CollectionViewer bind may
                // have shown on this recycled holder, plus the contribute menu entry. The checks
                // below turn back on only what this collection needs.
                viewHolderComposant.getCancel().setVisibility(View.GONE);
                viewHolderComposant.getViewPager().setAdapter(photoPagerAdapter);
                viewHolderComposant.getImageViewUpload().setVisibility(View.GONE);
                viewHolderComposant.getImageUploadCloud().setVisibility(View.GONE);
                viewHolderComposant.progressBarUpload.setVisibility(View.GONE);
                viewHolderComposant.progressBarStop.setVisibility(View.GONE);
                viewHolderComposant.getImageButtonMenuUpload().setVisibility(View.GONE);
                viewHolderComposant.timelineOpenLanvoZaInfo.setVisibility(View.GONE);
                viewHolderComposant.linearLayoutOpenTagsOCR.setVisibility(View.GONE);
                viewHolderComposant.popupMenu.getMenu().findItem(R.id.contribute).setVisible(false);
                viewHolderComposant.linearLayoutProposePremium.setVisibility(View.GONE);
                viewHolderComposant.viewBackUpload.setVisibility(View.GONE);

                // A server message is shown as text, and the upload icon slot shows a warning
                // icon.
                if (collection.getMessage() != null) {
                    viewHolderComposant.timelineOpenLanvoZaInfo.setText(collection.getMessage());
                    viewHolderComposant.timelineOpenLanvoZaInfo.setVisibility(View.VISIBLE);
                    viewHolderComposant.getImageViewUpload().setVisibility(View.VISIBLE);
                    viewHolderComposant.getImageViewUpload().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_warning__64));
                }

                // Pending collections invite contributions from any user without the
                // contributeur-ocr-exclu role. The rating badge is hidden and the contribute entry
                // appears in the popup menu, which opens the same tag editor as this click
                // listener.
                if (user != null && !user.hasRole("contributeur-ocr-exclu") && collection.getStatus() != null && collection.getStatus().equals("pending")) {
                    viewHolderComposant.linearLayoutNote.setVisibility(View.GONE);
                    viewHolderComposant.popupMenu.getMenu().findItem(R.id.contribute).setVisible(true);

                    viewHolderComposant.linearLayoutOpenTagsOCR.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openActivityPhotosEditTags(collection);
                        }
                    });
                }

                // Si on a une prédiction mais qu'on est pas premium
                if (collection.getVariant() != null && user != null && !user.hasPermission("premium.active")) {
                    // Shown when a prediction exists but the user lacks premium.active.
                    viewHolderComposant.linearLayoutProposePremium.setVisibility(View.VISIBLE);

                    viewHolderComposant.linearLayoutProposePremium.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The bottom sheet is built on the first tap and cached on the holder,
                            // so later taps reuse the same dialog, even after the holder is
                            // rebound to another collection. With cancelable and
                            // cancel-on-outside-touch both off, only its two buttons close it.
                            if (viewHolderComposant.bottomSheetDialogProposePremium == null) {
                                viewHolderComposant.bottomSheetDialogProposePremium = new BottomSheetDialog(context);
                                LayoutInflater inflater = (LayoutInflater) context
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View view = inflater.inflate(R.layout.bottom_sheet_propose_premium,
                                        null);
                                viewHolderComposant.bottomSheetDialogProposePremium.setContentView(view);
                                viewHolderComposant.bottomSheetDialogProposePremium.setCancelable(false);
                                viewHolderComposant.bottomSheetDialogProposePremium.setCanceledOnTouchOutside(false);

                                // Au toucher du bouton "Pas maintenant"
                                viewHolderComposant.bottomSheetDialogProposePremium.findViewById(R.id.buttonNotNow).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Hidden rather than dismissed; the cached instance is
                                        // shown again on the next tap.
                                        viewHolderComposant.bottomSheetDialogProposePremium.hide();
                                    }
                                });

                                // Au toucher du bouton "Oui, Premium"
                                viewHolderComposant.bottomSheetDialogProposePremium.findViewById(R.id.buttonOkPremium).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the premium screen, then hides the sheet.
                                        Intent intent = new Intent(context, PremiumActivity_.class);
                                        context.startActivity(intent);
                                        viewHolderComposant.bottomSheetDialogProposePremium.hide();
                                    }
                                });
                            }

                            viewHolderComposant.bottomSheetDialogProposePremium.show();
                        }
                    });
                }

                // On the product sheet, the overflow menu appears only for the owner of the set,
                // judged by the user id of its first photo, or when a premium prediction can be
                // opened. The size check keeps get(0) off an empty photo list. The product entry
                // is always hidden on this screen.
                if (context instanceof FichePhotoActivity) {
                    viewHolderComposant.menuIcon.setVisibility(View.GONE);

                    if (userUtils.isConnect() && collection.getPhotos().size() > 0 && userUtils.getId().equals(collection.getPhotos().get(0).getUserId())) {
                        viewHolderComposant.menuIcon.setVisibility(View.VISIBLE);
                    }

                    if (collection.getVariant() != null && user != null && user.hasPermission("premium.active")) {
                        viewHolderComposant.popupMenu.getMenu().findItem(R.id.seePrediction).setVisible(true);
                        viewHolderComposant.menuIcon.setVisibility(View.VISIBLE);

                    } else {
                        viewHolderComposant.popupMenu.getMenu().findItem(R.id.seePrediction).setVisible(false);
                    }

                    viewHolderComposant.popupMenu.getMenu().findItem(R.id.seeProduct).setVisible(false);

                } else {
                    // Elsewhere the menu is always shown and the trash button hidden.
                    // seePrediction needs a premium prediction and seeProduct needs a product
                    // name.
                    viewHolderComposant.menuIcon.setVisibility(View.VISIBLE);
                    viewHolderComposant.trash.setVisibility(View.GONE);

                    if (collection.getVariant() != null && user != null && user.hasPermission("premium.active")) {
                        viewHolderComposant.popupMenu.getMenu().findItem(R.id.seePrediction).setVisible(true);
                    } else {
                        viewHolderComposant.popupMenu.getMenu().findItem(R.id.seePrediction).setVisible(false);
                    }

                    if (collection.getNom_produit() != null) {
                        viewHolderComposant.popupMenu.getMenu().findItem(R.id.seeProduct).setVisible(true);
                    } else {
                        viewHolderComposant.popupMenu.getMenu().findItem(R.id.seeProduct).setVisible(false);
                    }
                }

                // The delete confirmation is rebuilt on every bind and captured by both the menu's
                // delete entry and the trash button, so both act on the same position and
                // collection.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.confirmDeletePhotos))
                        .setNegativeButton(context.getResources().getString(R.string.No), (dialogInterface, which) -> dialogInterface.dismiss())
                        .setPositiveButton(context.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Delete goes through PhotoApi. The result arrives in the
                                // delegate, which posts its UI work with runOnUiThread.
                                new PhotoApi().delete(collection, new ApiDelegate<ProductItem>() {
                                    @Override
                                    public void apiResult(final ProductItem productItem) {
                                        // Removes the list entry at once, using the position
                                        // captured at bind time. The matching notifications follow
                                        // on the UI thread.
                                        removeAt(position);

                                        // COLLECTION_SENT maps an ean to a collection id. The
                                        // entry is dropped only if it still points at the deleted
                                        // collection, so a different collection recorded for the
                                        // same ean keeps its mapping.
                                        if (Constants.COLLECTION_SENT.get(collection.getEan()) != null && Constants.COLLECTION_SENT.get(collection.getEan()).equals(collection.getId())) {
                                            Constants.COLLECTION_SENT.remove(collection.getEan());
                                        }

                                        ((MasterActivity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Range-changed from the removed index to the new
                                                // size rebinds the shifted rows, so their listeners
                                                // capture updated positions.
                                                notifyItemRemoved(position);
                                                notifyItemRangeChanged(position, items.size());

                                                LinearLayout linearLayout = ((MasterActivity) context).findViewById(R.id.noPhoto);

                                                // Empty or header-only means no photos remain. A
                                                // lone String header is removed as well, then the
                                                // activity's noPhoto placeholder is shown. Example:
                                                // ["", A] after deleting A becomes [""], so the
                                                // header is dropped and the placeholder appears.
                                                if ((items.size() == 0) || (items.size() == 1 && items.get(0) instanceof String)) {
                                                    if (items.size() == 1) {
                                                        removeAt(0);
                                                        notifyItemRemoved(0);
                                                        notifyItemRangeChanged(0, items.size());
                                                    }
                                                    linearLayout.setVisibility(View.VISIBLE);

                                                } else {
                                                    linearLayout.setVisibility(View.GONE);
                                                }

                                                // Runs only on the product sheet and only with a
                                                // non-null result. The add-photo button turns blue
                                                // and enabled when can_add_photo, and grey and
                                                // disabled otherwise. The stored message is cleared
                                                // only in the enabled case.
                                                if (context instanceof FichePhotoActivity && productItem != null) {
                                                    if (productItem.can_add_photo()) {
                                                        // Peut-on ajouter une photo
                                                        ((FichePhotoActivity) context).getFloatingActionButton().setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue)));
                                                        ((FichePhotoActivity) context).setCanAddPhoto(true);
                                                        ((FichePhotoActivity) context).setCanAddPhotoMessage(null);
                                                    } else {
                                                        ((FichePhotoActivity) context).getFloatingActionButton().setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey)));
                                                        ((FichePhotoActivity) context).setCanAddPhoto(false);
                                                    }

                                                    // Outside search mode, a product with obsolete
                                                    // photos gets the header inserted at index 0 unless
                                                    // a String is already there. A full refresh follows
                                                    // because every position shifts by one.
                                                    if (!((FichePhotoActivity) context).isSearch()) {
                                                        // Si n'est pas en recherche
                                                        if (productItem.getHasPhotoObsolete()) {
                                                            // On ajoute la vignette d'entête
                                                            if(items.size() > 0 && !(items.get(0) instanceof String)) {
                                                                addAt(0, "");
                                                                notifyDataSetChanged();
                                                            }
                                                        }

                                                        // On envoie cet état via un broadcast
                                                        ProductLight productLight = new ProductLight(productItem.can_add_photo(), productItem.getHasPhotoObsolete());

                                                        // Broadcasts the new add-photo and obsolete-photo
                                                        // state within the app's own package under the
                                                        // UPDATE_PRODUCT action, with action set to update.
                                                        Intent intent = new Intent("com.lanvoza.UPDATE_PRODUCT");
                                                        intent.putExtra("action", "update");
                                                        intent.putExtra("productLight", productLight);
                                                        intent.setPackage(context.getPackageName());
                                                        context.sendBroadcast(intent);
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void apiError(int code, String message) {
                                        ((FichePhotoActivity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Any API error shows a long operationFailed toast
                                                // on the UI thread.
                                                Toast.makeText(context, context.getResources().getString(R.string.operationFailed), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                        });

                // Each tap sets the click listener on this holder's single popup before showing
                // it, so the popup acts on the collection captured by the latest bind.
                viewHolderComposant.menuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolderComposant.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.contribute:
                                        openActivityPhotosEditTags(collection);
                                        break;

                                    case R.id.seeProduct:
                                        if (collection.getEan() != null) {
                                            Intent intent = new Intent(context, ProductActivity_.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ean", collection.getEan());
                                            bundle.putBoolean("is_search", true);
                                            intent.putExtras(bundle);
                                            context.startActivity(intent);
                                        }
                                        break;

                                    case R.id.seePrediction:
                                        if (collection.getVariant() != null) {
                                            Intent intent = new Intent(context, AnalyseResultsActivity_.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("id_prediction", collection.getVariant().getId());
                                            intent.putExtras(bundle);
                                            context.startActivity(intent);
                                        }
                                        break;

                                    case R.id.delete:
                                        builder.show();
                                        break;

                                    default:
                                        break;
                                }

                                // Returning false reports the item click as not consumed to the
                                // popup.
                                return false;
                            }
                        });
                        viewHolderComposant.popupMenu.show();
                    }
                });

                viewHolderComposant.trash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.show();
                    }
                });

                // Links the page indicator to the pager that was given its adapter above.
                viewHolderComposant.pageIndicator.setViewPager(viewHolderComposant.getViewPager());

                break;

            case COLLECTION_VIEWER:
                final ViewHolderComposant viewHolderCollectionViewer = (ViewHolderComposant) holder;
                final CollectionViewer collectionViewer = (CollectionViewer) items.get(position);

                // Stores the photos_viewer preferences in the field, where sendPhoto later reads
                // them.
                preferences = context.getSharedPreferences("photos_viewer", Context.MODE_PRIVATE);
                // A one-element ean list, passed on to the edit screen.
                final ArrayList<String> eans = new ArrayList<>();
                eans.add(collectionViewer.getEan());

                viewHolderCollectionViewer.progressBarStop.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.custom_progressbar));

                LocalDate localDateCollectionViewer = new LocalDate(1000L * collectionViewer.getCreated_at());
                viewHolderCollectionViewer.date.setText(Tools.concatDateRTL(context, localDateCollectionViewer.toString(DateTimeFormat.longDate().withLocale(LocaleHelper.LOCALE))));

                viewHolderCollectionViewer.linearLayoutNote.setVisibility(View.GONE);

                // EANS_UPLOAD_IN_PROGRESS picks one of two states. An in-progress row shows both
                // progress bars and hides the controls; a pending row shows the send cloud, the
                // upload menu and the upload icon.
                if (Constants.EANS_UPLOAD_IN_PROGRESS.contains(collectionViewer.getEan())) {
                    viewHolderCollectionViewer.titre.setText(context.getString(R.string.upload_in_progress));
                    viewHolderCollectionViewer.cancel.setVisibility(View.GONE);
                    viewHolderCollectionViewer.progressBarUpload.setVisibility(View.VISIBLE);
                    viewHolderCollectionViewer.progressBarStop.setVisibility(View.VISIBLE);
                    viewHolderCollectionViewer.imageUploadCloud.setVisibility(View.GONE);
                    viewHolderCollectionViewer.imageViewUpload.setVisibility(View.GONE);
                    viewHolderCollectionViewer.trash.setVisibility(View.GONE);
                    viewHolderCollectionViewer.imageButtonMenuUpload.setVisibility(View.GONE);

                } else {
                    viewHolderCollectionViewer.titre.setText(context.getString(R.string.pendingUpload));
                    viewHolderCollectionViewer.cancel.setVisibility(View.GONE);
                    viewHolderCollectionViewer.trash.setVisibility(View.VISIBLE);
                    viewHolderCollectionViewer.progressBarUpload.setVisibility(View.GONE);
                    viewHolderCollectionViewer.progressBarStop.setVisibility(View.GONE);
                    viewHolderCollectionViewer.progressBarUpload.setVisibility(View.GONE);
                    viewHolderCollectionViewer.imageUploadCloud.setVisibility(View.VISIBLE);
                    // Tapping the cloud runs the same checks as the send menu entry, through
                    // sendPhoto.
                    viewHolderCollectionViewer.imageUploadCloud.setOnClickListener(view -> sendPhoto(collectionViewer));
                    viewHolderCollectionViewer.imageButtonMenuUpload.setVisibility(View.VISIBLE);
                    viewHolderCollectionViewer.imageButtonMenuUpload.setOnClickListener((View v) -> {
                        // Menu de l'upload des photos
                        PopupMenu popup = new PopupMenu(context, viewHolderCollectionViewer.getImageButtonMenuUpload());
                        popup.inflate(R.menu.menu_upload); //Inflating the Popup using xml file

                        popup.setOnMenuItemClickListener(item -> {
                            switch (item.getItemId()) {
                                case R.id.send:
                                    sendPhoto(collectionViewer);
                                    break;

                                case R.id.update:
                                    openActivityPhotosEdit(collectionViewer, eans);
                                    break;

                                case R.id.delete:
                                    AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(context)
                                            .setTitle(context.getResources().getString(R.string.confirmDeletePhotos))
                                            .setNegativeButton(context.getResources().getString(R.string.No), (dialogInterface, which) -> dialogInterface.dismiss())
                                            .setPositiveButton(context.getResources().getString(R.string.delete), (dialogInterface, which) -> {
                                                // Deletes the local set through the photos_viewer
                                                // preferences, which are fetched again into the
                                                // field. It then drops the row at the bind-time
                                                // position before notifying on the UI thread.
                                                collectionViewer.delete(preferences = context.getSharedPreferences("photos_viewer", Context.MODE_PRIVATE));
                                                removeAt(position);

                                                ((MasterActivity) context).runOnUiThread(() -> {
                                                    notifyItemRemoved(position);
                                                    notifyItemRangeChanged(position, items.size());

                                                    LinearLayout linearLayout = ((MasterActivity) context).findViewById(R.id.noPhoto);

                                                    // Same empty or header-only rule as for server
                                                    // collections: a lone header is removed and the
                                                    // placeholder is shown.
                                                    if ((items.size() == 0) || (items.size() == 1 && items.get(0) instanceof String)) {
                                                        if (items.size() == 1) {
                                                            removeAt(0);
                                                            notifyItemRemoved(0);
                                                            notifyItemRangeChanged(0, items.size());
                                                        }
                                                        linearLayout.setVisibility(View.VISIBLE);

                                                    } else {
                                                        linearLayout.setVisibility(View.GONE);
                                                    }
                                                });
                                            });

                                    deleteBuilder.show();

                                    break;

                                default:
                                    break;
                            }
                            return false;
                        });

                        popup.show();
                    });
                    viewHolderCollectionViewer.imageViewUpload.setVisibility(View.VISIBLE);
                }

                // The cancel button and the stop progress bar both cancel the running upload
                // through UploadService by its id. Nothing happens if no upload id is recorded.
                viewHolderCollectionViewer.getCancel().setOnClickListener(v -> {
                    if (collectionViewer.getUploadId() != null) {
                        UploadService.stopUpload(collectionViewer.getUploadId());
                    }
                });

                // Si on veux annuler un envoi de prédiction
                viewHolderCollectionViewer.progressBarStop.setOnClickListener(view -> {
                    if (collectionViewer.getUploadId() != null) {
                        UploadService.stopUpload(collectionViewer.getUploadId());
                    }
                });

                // Viewer rows page through local photos with their own pager adapter type, again
                // rebuilt on each bind.
                PhotoViewerPagerAdapter photoViewerPagerAdapter = new PhotoViewerPagerAdapter(context, collectionViewer, 1);
                viewHolderCollectionViewer.getViewPager().setAdapter(photoViewerPagerAdapter);
                viewHolderCollectionViewer.getPageIndicator().setViewPager(viewHolderCollectionViewer.getViewPager());

                    // Viewer rows never show the collection overflow menu or trash, and the OCR
                    // and premium panels left over from a Collection bind are hidden.
                    // viewBackUpload is turned on only for this type.
                    viewHolderCollectionViewer.getMenuIcon().setVisibility(View.GONE);
                    viewHolderCollectionViewer.trash.setVisibility(View.GONE);

                viewHolderCollectionViewer.linearLayoutOpenTagsOCR.setVisibility(View.GONE);
                viewHolderCollectionViewer.linearLayoutProposePremium.setVisibility(View.GONE);

                viewHolderCollectionViewer.viewBackUpload.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Opens the tag editor for a local pending set. It builds a Prediction with the ean, the
     * one-ean list, the product photo file and every ingredient photo file, and flags it as an
     * edit coming from the add-photos flow. The product photo is read without a null check, so the
     * set needs one.
     */
    private void openActivityPhotosEdit(CollectionViewer collectionViewer, ArrayList<String> eans) {
        // On ouvre la page AnalyseTagsActivity_
        Intent intent = new Intent(context, AnalyseTagsActivity_.class);

        Prediction prediction = new Prediction();
        prediction.setEan(collectionViewer.getEan());
        prediction.setEans(eans);
        prediction.setFileImageProduit(collectionViewer.getPhotoProduit().getFile());

        ArrayList<File> files = new ArrayList<>();
        // Ingredient files keep the order of the viewer's list.
        for(PhotoViewer photoViewer : collectionViewer.getPhotoIngredients()) {
            files.add(photoViewer.getFile());
        }
        prediction.setFileOCRArrayList(files);

        Bundle bundle = new Bundle();
        bundle.putBoolean("fromAddPhotos", true);
        bundle.putBoolean("edit", true);
        bundle.putSerializable("prediction", prediction);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    /**
     * Opens the creation screen in mode 1 to edit the tags of a server collection. The Prediction
     * carries the ean, a one-ean list and the whole collection.
     */
    private void openActivityPhotosEditTags(Collection collection) {
        // On ouvre la page AnalyseCreateActivity_
        ArrayList<String> eans = new ArrayList<>();
        eans.add(collection.getEan());

        Prediction prediction = new Prediction();
        prediction.setEan(collection.getEan());
        prediction.setEans(eans);

        String urlOcr = null;

        // The loop overwrites on each pass, so the url to re-crop is the last photo's, or null
        // when the collection has no photos.
        for (Photo photo : collection.getPhotos()) {
            urlOcr = photo.getUrl();
        }

        prediction.setCollection(collection);

        Intent intent = new Intent(context, AnalyseCreateActivity_.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("fromAddPhotos", true);
        bundle.putInt("mode", 1);
        bundle.putBoolean("edit", true);
        bundle.putSerializable("prediction", prediction);
        bundle.putString("photoUrlToRecrop", urlOcr);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    /**
     * Checks the set, then starts an upload. Each failed check shows the one shared dialog and
     * returns. The order is: offline mode, no product photo, no ingredient photo, then mobile data
     * not allowed while off Wi-Fi.
     */
    private void sendPhoto(CollectionViewer collectionViewer) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        if(Tools.isOfflineModeEnabled(context)) {
            alertDialog.setMessage(context.getResources().getString(R.string.offlineModeCantSendPhotos));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.ok),
                    (dialog, which) -> alertDialog.cancel());

            alertDialog.show();
            return;
        }

        if (collectionViewer.getPhotoProduit() == null) {
            alertDialog.setMessage(context.getResources().getString(R.string.addProductPhoto));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.ok),
                    (dialog, which) -> alertDialog.cancel());

            alertDialog.show();
            return;
        }

        if (collectionViewer.getPhotoIngredients().size() == 0) {
            alertDialog.setMessage(context.getResources().getString(R.string.addOneIngredientPhoto));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.ok),
                    (dialog, which) -> alertDialog.cancel());

            alertDialog.show();
            return;
        }

        // A setting value of "0" blocks uploads on mobile data. The dialog then offers the
        // settings screen or cancel.
        String allowMobileDataUpload = UserUtils.getInstance(context).getSettings("allow_mobile_data_upload");
        if (allowMobileDataUpload.equals("0") && !Tools.isWifi()) {
            alertDialog.setTitle(context.getResources().getString(R.string.titleDialogDataMobile));
            alertDialog.setMessage(context.getResources().getString(R.string.messageDialogDataMobile));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.settings),
                    (dialog, which) -> {
                        Intent intent = new Intent(context, ParametersActivity_.class);
                        context.startActivity(intent);
                    });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel),
                    (dialog, which) -> alertDialog.cancel());

            alertDialog.show();
            return;
        }

        // The hosting activity receives upload callbacks when it is one of the two known screens.
        // Otherwise null is passed.
        UploadListener uploadListener = null;

        if (context instanceof FichePhotoActivity) {
            uploadListener = ((FichePhotoActivity) context);
        } else if (context instanceof ManagerPhotosActivity) {
            uploadListener = ((ManagerPhotosActivity) context);
        }

        // Starts the upload with the preferences stored by the last viewer bind, sets the global
        // upload flag, then rebinds every row.
        new PhotoApi().upload(context, lifecycleOwner, collectionViewer, preferences, uploadListener);
        Constants.UPLOAD_IN_PROGRESS = true;
        notifyDataSetChanged();
    }

    /**
     * Changes the list only. Each caller sends the matching notify call itself.
     */
    private void removeAt(int position) {
        items.remove(position);
    }

    /**
     * Used to insert the empty String header, which getItemViewType maps to HEADER.
     */
    private void addAt(int position, String s) {
        items.add(position, s);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public void addPhotos(ArrayList<Object> items) {
        // Appends to the shared list without notifying, so the caller must refresh the adapter.
        this.items.addAll(items);
    }

    /**
     * Empty UploadDelegate callback; nothing in the adapter reacts to it.
     */
    @Override
    public void start() {

    }

    /**
     * Holder shared by Collection and CollectionViewer rows. It is an inner class so it can build
     * its PopupMenu from the adapter's context.
     */
    public class ViewHolderComposant extends RecyclerView.ViewHolder {

        private TextView titre, date;
        private LinearLayout linearLayoutNote;
        private TextView noteSur20, noteEstimee, nonNote;
        private LinearLayout linearLayoutNoteSur20;
        private ViewPager viewPager;
        private PageIndicator pageIndicator;
        private Button cancel;
        private ImageButton menuIcon, trash;
        public TextView timelineOpenLanvoZaInfo;
        public LinearLayout linearLayoutOpenTagsOCR;
        public LinearLayout linearLayoutProposePremium;
        private ImageView imageViewUpload;
        private ImageButton imageButtonMenuUpload, imageUploadCloud;
        private View viewBackUpload;
        private ProgressBar progressBarUpload,  progressBarStop;
        /**
         * One popup per holder, inflated from menu_manager_photos. Binds toggle its item
         * visibility per collection.
         */
        private PopupMenu popupMenu;
        /**
         * Created on the first upsell tap in a Collection bind, then kept for the holder's
         * lifetime.
         */
        public BottomSheetDialog bottomSheetDialogProposePremium;

        public ViewHolderComposant(View itemView) {
            super(itemView);

            titre = itemView.findViewById(R.id.textViewTitre);
            date = itemView.findViewById(R.id.textViewDate);
            linearLayoutNote = itemView.findViewById(R.id.linearLayoutNote);
            noteSur20 = itemView.findViewById(R.id.noteSur20);
            noteEstimee = itemView.findViewById(R.id.noteEstimee);
            nonNote = itemView.findViewById(R.id.nonNote);
            linearLayoutNoteSur20 = itemView.findViewById(R.id.linearLayoutNoteSur20);
            viewPager = itemView.findViewById(R.id.viewPager);
            pageIndicator = itemView.findViewById(R.id.pageIndicator);
            cancel = itemView.findViewById(R.id.buttonCancelUpload);
            menuIcon = itemView.findViewById(R.id.imageButtonMenu);
            trash = itemView.findViewById(R.id.imageButtonTrash);
            timelineOpenLanvoZaInfo = itemView.findViewById(R.id.timelineOpenLanvoZaInfo);
            linearLayoutOpenTagsOCR = itemView.findViewById(R.id.linearLayoutOpenTagsOCR);
            linearLayoutProposePremium = itemView.findViewById(R.id.linearLayoutProposePremium);
            imageViewUpload = itemView.findViewById(R.id.imageViewUpload);
            imageButtonMenuUpload = itemView.findViewById(R.id.imageButtonMenuUpload);
            imageUploadCloud = itemView.findViewById(R.id.imageUploadCloud);
            viewBackUpload = itemView.findViewById(R.id.viewBackUpload);
            progressBarUpload = itemView.findViewById(R.id.progressBarUpload);
            progressBarStop = itemView.findViewById(R.id.progressBarStop);
            // Anchored on menuIcon, so menuIcon has to be looked up before this line. It uses the
            // adapter's context, not the item view's.
            popupMenu = new PopupMenu(context, menuIcon);
            popupMenu.inflate(R.menu.menu_manager_photos);
        }

        public TextView getTitre() {
            return titre;
        }

        public TextView getDate() {
            return date;
        }

        public LinearLayout getLinearLayoutNoteSur20() {
            return linearLayoutNoteSur20;
        }

        public LinearLayout getLinearLayoutNote() {
            return linearLayoutNote;
        }

        public TextView getNoteEstimee() {
            return noteEstimee;
        }

        public TextView getNonNote() {
            return nonNote;
        }

        public TextView getNoteSur20() {
            return noteSur20;
        }

        public ViewPager getViewPager() {
            return viewPager;
        }

        public PageIndicator getPageIndicator() {
            return pageIndicator;
        }

        public Button getCancel() {
            return cancel;
        }

        public ImageButton getMenuIcon() {
            return menuIcon;
        }

        public ImageButton getTrash() {
            return trash;
        }

        public ImageView getImageViewUpload() {
            return imageViewUpload;
        }

        public ImageButton getImageButtonMenuUpload() {
            return imageButtonMenuUpload;
        }

        public ImageButton getImageUploadCloud() {
            return imageUploadCloud;
        }

        public PopupMenu getPopupMenu() {
            return popupMenu;
        }
    }

    /**
     * Holder for the obsolete-photo header, with nothing to bind.
     */
    private class ViewHolderAlertPhotoObsolete extends RecyclerView.ViewHolder {

        public ViewHolderAlertPhotoObsolete(View itemView) {
            super(itemView);
        }
    }
}
