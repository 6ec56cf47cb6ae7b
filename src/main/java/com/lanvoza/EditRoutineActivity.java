/*
 * Lets the user edit a routine received through the launching intent: its title, its two lists of
 * filters and its linked media links. Filter edits only change the in-memory routine and set the
 * unsaved flag. They reach the server when the Save menu item runs save(), whose RoutineApi
 * callback comes back to apiResult or apiError on this activity. Media links are sent to the
 * server one at a time as soon as the bottom-sheet form is confirmed or a deletion is accepted.
 * After each successful server change, sendBroadcastRoutine passes the current routine to the rest
 * of the app. The Save action and back navigation both check the unsaved flag, and a public
 * routine may first require the user to accept the publication rules.
 */
package com.lanvoza;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.lanvoza.adapter.MediasAdapter;
import com.lanvoza.adapter.RoutineResumeFiltresAdapter;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.BottomSheetDialogMenuItem;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.Media;
import com.lanvoza.model.MediaPlatform;
import com.lanvoza.model.Routine;
import com.lanvoza.model.User;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.BottomSheetDialogMenu;
import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as its own ApiDelegate<Routine>, so the save request started in save() reports back to
 * apiResult and apiError below.
 */
public class EditRoutineActivity extends MasterActivity implements ApiDelegate<Routine> {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Routine being edited, taken from the "routine" intent extra in onCreate; filters, title and
     * media list are changed in place on this object.
     */
    private Routine routine;
    /**
     * Filter dialog opened most recently from either filter list; updateFiltreValeur dismisses it,
     * so it must be set before that method is called.
     */
    private EditRoutineFiltreDialogFragment_ editRoutineFiltreDialogFragment;
    /**
     * Optional key of an "other" filter whose dialog init opens automatically once the list is
     * laid out; null means none is opened.
     */
    private String openFilter;
    private User user;
    private UserUtils userUtils;
    TextInputLayout textInputLayoutTitle;
    EditText editTextTitle;
    TextView textViewActivity;
    RecyclerView recyclerViewFilters;
    RecyclerView recyclerViewOtherFilters;
    LinearLayout loader;
    private MenuItem menuSave;
    private RoutineApi routineApi = new RoutineApi();
    LinearLayout linearLayoutFiltres;
    private MediasAdapter mediasAdapter;
    RecyclerView recyclerViewMedias;
    LinearLayout linearLayoutMedias;
    TextView textViewMediaExemple;
    LinearLayout linearLayoutAddMedia;
    /**
     * Bottom-sheet menu with one entry per allowed media platform; it is built only when the
     * routine config lists platforms.
     */
    private BottomSheetDialogMenu bottomSheetDialogMenuAddMedias;
    /**
     * Menu entries in the same order as the allowed platforms; refreshListePlateformes toggles
     * their hidden flag to match the media already linked.
     */
    private ArrayList<BottomSheetDialogMenuItem> bottomSheetDialogMenuItems;
    /**
     * True after any filter value change until a save succeeds; it makes back navigation ask for
     * confirmation and stops Save from taking its no-change shortcut.
     */
    private boolean modifEnCours = false;
    TextView textViewAddMedia;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item's title is recoloured over its whole length with a span, because a menu
        // item has no text colour setter of its own.
        getMenuInflater().inflate(R.menu.menu_edit_product_routine, menu);

        menuSave = menu.findItem(R.id.save);
        SpannableString spanString = new SpannableString(getResources().getString(R.string.save));
        spanString.setSpan(new ForegroundColorSpan(getColor(R.color.rose)), 0, spanString.length(), 0);
        menuSave.setTitle(spanString);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Validation runs in order: an empty title shows an error and stops; an unchanged title
        // with no filter edits just leaves the screen without a request; anything else is saved,
        // possibly after the rules dialog.
        if (item.getItemId() == R.id.save) {
            String title = editTextTitle.getText().toString().trim();
            if (title.equals("")) {
                editTextTitle.setError(getResources().getString(R.string.routineNameObligatory));
                editTextTitle.requestFocus();
                Tools.showSoftKeyboard(EditRoutineActivity.this, editTextTitle);
                return true;
            } else if (title.equals(routine.getTitle()) && !modifEnCours) {
                onBackPressed();
                return true;
            }

            // The trimmed title is written to the routine before the rules check, so it stays on
            // the in-memory object even if the user then refuses the rules.
            routine.setTitle(title);

            // The routine counts as public only when the "visibility" filter of the other filters
            // has its "public" value checked; a checked "shared" value does not trigger the rules
            // dialog.
            boolean routinePublic = false;
            for(Filtre f : routine.getOtherFilters()){
                if(f.getKey().equals("visibility")){
                    for(ValeurFiltre vf : f.getValeurs()){
                        if(vf.getValeur().equals("public") && vf.isChecked()){
                            routinePublic = true;
                        }
                    }
                }
            }

            // A public routine requires the user to accept the current publication rules
            if (routinePublic && Constants.ROUTINE_CONFIG != null
                    && !TextUtils.isEmpty(Constants.ROUTINE_CONFIG.getPublication_rules().getText())
                    && (TextUtils.isEmpty(user.getCgu_routine()) || !user.getCgu_routine().equals(Constants.ROUTINE_CONFIG.getPublication_rules().getVersion()))) {


                // The rules dialog is shown only when config is loaded, its rules text is not
                // empty, and the user's stored acceptance is empty or differs from the current
                // rules version.
                BottomSheetDialog dialog = new BottomSheetDialog(this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_accept_refuse_bottom_sheet, null);

                ((TextView) view.findViewById(R.id.textViewTitle)).setText(Constants.ROUTINE_CONFIG.getPublication_rules().getTitle());

                ((TextView) view.findViewById(R.id.textViewDetails)).setText(Constants.ROUTINE_CONFIG.getPublication_rules().getText());

                Button buttonAccept = view.findViewById(R.id.buttonAccept);
                buttonAccept.setText(getResources().getString(R.string.accept));
                buttonAccept.setTextColor(getResources().getColor(R.color.green));
                // On accept, the acceptance is sent through UserApi, the user is stored again
                // through UserUtils, and the dialog is closed before save() starts the routine
                // request.
                buttonAccept.setOnClickListener(view1 -> {
                    UserApi userApi = new UserApi();
                    userApi.setCgu(user, "cgu_routine", new ApiDelegate<User>() {
                        @Override
                        public void apiResult(User object) {
                        }

                        @Override
                        public void apiError(int errorCode, String errorMessage) {
                        }
                    });

                    userUtils.saveUser(user, false);

                    dialog.cancel();

                    save();
                });

                Button buttonRefuse = view.findViewById(R.id.buttonRefuse);
                buttonRefuse.setText(getResources().getString(R.string.refuse));
                buttonRefuse.setTextColor(getResources().getColor(R.color.red));
                // Refusing only closes the sheet, so no save request is sent and the user stays on
                // the edit screen.
                buttonRefuse.setOnClickListener(view1 -> {
                    dialog.cancel();
                });

                TextView textViewLink = view.findViewById(R.id.textViewLink);
                textViewLink.setOnClickListener(view1 -> {
                    Tools.openCustomIntent(EditRoutineActivity.this, Constants.URL_CGU, false);
                });

                dialog.setContentView(view);

                dialog.show();
                // The sheet is forced open at full height after show(), because the content's
                // parent container that BottomSheetBehavior reads only exists once the view is in
                // the dialog.
                BottomSheetBehavior.from((View) view.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                save();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the whole edited routine to the edit endpoint; success arrives in apiResult and
     * failure in apiError of this activity.
     */
    private void save() {
        RoutineApi routineApi = new RoutineApi();

        routineApi.add("https://app.example/api/routine/edit?os=android&version=1.42.1", routine, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only reads the intent here; views and data are filled in init, which needs routine and
        // openFilter to be set first.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        routine = (Routine) intent.getSerializableExtra("routine");
        openFilter = intent.getStringExtra("openFilter");
    }

    /**
     * Fills the screen from routine: the title field, both filter lists, automatic opening of one
     * filter, the rules that lock visibility values, and the media section. It dereferences
     * routine.getType(), getFilters() and getMedias(), so routine must be non-null when it runs.
     */
    void init() {
        userUtils = UserUtils.getInstance(this);
        user = userUtils.getUser();

        // Only the "bathroom" type changes the header and hint texts; other types keep the
        // layout's own texts.
        if (routine.getType().equals("bathroom")) {
            textViewActivity.setText(getString(R.string.editBathroomTitle));

            String bathroomName = getString(R.string.bathroomName);
            textInputLayoutTitle.setHint(bathroomName);
            editTextTitle.setHint(bathroomName);
        }

        editTextTitle.setText(routine.getTitle());

        // Tapping a main filter opens the dialog tagged with section "filters"; updateFiltreValeur
        // uses that same string to know which list to update.
        RoutineResumeFiltresAdapter adapter = new RoutineResumeFiltresAdapter(EditRoutineActivity.this, routine.getFilters(), (filtre) -> {
            editRoutineFiltreDialogFragment = new EditRoutineFiltreDialogFragment_();
            editRoutineFiltreDialogFragment.setSection("filters");
            editRoutineFiltreDialogFragment.setFiltre(filtre);
            editRoutineFiltreDialogFragment.show(getSupportFragmentManager(), "FiltreDialog");
        });
        LinearLayoutManager layoutManagerRegimes = new LinearLayoutManager(EditRoutineActivity.this);
        recyclerViewFilters.setAdapter(adapter);
        recyclerViewFilters.setLayoutManager(layoutManagerRegimes);

        // With no products, both "public" and "shared" visibility values are disabled, and each
        // gets the routine's explanation message for that value.
        if ((routine.getProducts() == null || routine.getProducts().size() == 0) && routine.getOtherFilters() != null) {
            for (Filtre filtre : routine.getOtherFilters()) {
                if (filtre.getKey().equals("visibility")) {
                    for (ValeurFiltre filtreValeur : filtre.getValeurs()) {
                        if (filtreValeur.getValeur().equals("public") || filtreValeur.getValeur().equals("shared")) {
                            filtreValeur.setEnabled(false);
                            filtreValeur.setDisabled_message(routine.getPublishErrorMessage(this, filtreValeur.getValeur()));
                        }
                    }
                }
            }
        }

        // Without a banner only "public" is disabled; a routine missing both products and a banner
        // gets its public message set twice, the later call winning.
        if (routine.getBanner() == null && routine.getOtherFilters() != null) {
            for (Filtre filtre : routine.getOtherFilters()) {
                if (filtre.getKey().equals("visibility")) {
                    for (ValeurFiltre filtreValeur : filtre.getValeurs()) {
                        if (filtreValeur.getValeur().equals("public")) {
                            filtreValeur.setEnabled(false);
                            filtreValeur.setDisabled_message(routine.getPublishErrorMessage(this, filtreValeur.getValeur()));
                        }
                    }
                }
            }
        }

        // An empty or null description also blocks only "public"; together the three checks allow
        // public visibility only with products, a banner and a description.
        if ((routine.getDescription() == null || routine.getDescription().equals("")) && routine.getOtherFilters() != null) {
            for (Filtre filtre : routine.getOtherFilters()) {
                if (filtre.getKey().equals("visibility")) {
                    for (ValeurFiltre filtreValeur : filtre.getValeurs()) {
                        if (filtreValeur.getValeur().equals("public")) {
                            filtreValeur.setEnabled(false);
                            filtreValeur.setDisabled_message(routine.getPublishErrorMessage(this, filtreValeur.getValeur()));
                        }
                    }
                }
            }
        }

        // Other filters open with section "otherFilters"; the "country" filter also marks values
        // whose valeur is null as the "all" choice and opens the dialog at full height.
        RoutineResumeFiltresAdapter otherFiltresAdapter = new RoutineResumeFiltresAdapter(EditRoutineActivity.this, routine.getOtherFilters(), (filtre) -> {
            editRoutineFiltreDialogFragment = new EditRoutineFiltreDialogFragment_();
            editRoutineFiltreDialogFragment.setSection("otherFilters");
            editRoutineFiltreDialogFragment.setFiltre(filtre);
            if(filtre.getKey().equals("country")){
                for (ValeurFiltre filtreValeur : filtre.getValeurs()) {
                    if(filtreValeur.getValeur() == null){
                        filtreValeur.setAll(true);
                    }
                }
                editRoutineFiltreDialogFragment.setFullHeight(true);
            }
            editRoutineFiltreDialogFragment.show(getSupportFragmentManager(), "FiltreDialog");
        });
        LinearLayoutManager layoutManagerOtherFiltres = new LinearLayoutManager(EditRoutineActivity.this);
        recyclerViewOtherFilters.setAdapter(otherFiltresAdapter);
        recyclerViewOtherFilters.setLayoutManager(layoutManagerOtherFiltres);

        if (openFilter != null) {
            // Posted so it runs after the list has laid out its rows; a row's ViewHolder is looked
            // up by position, and clicking its item view runs the same listener as a user tap.
            recyclerViewOtherFilters.post(() -> {
                int index = 0;
                for (Filtre filtre : routine.getOtherFilters()) {
                    if (filtre.getKey().equals(openFilter)) {
                        RecyclerView.ViewHolder holder = recyclerViewOtherFilters.findViewHolderForAdapterPosition(index);
                        // A matching filter whose row is not laid out (for example scrolled off
                        // screen) has no holder and is skipped without opening anything.
                        if (holder != null) {
                            holder.itemView.performClick();
                        }
                    }

                    index++;
                }
            });
        }

        // A null media list is replaced with an empty one, because the adapter,
        // refreshListePlateformes and the add and delete callbacks all read routine.getMedias()
        // without null checks.
        if (routine.getMedias() == null) {
            routine.setMedias(new ArrayList<>());
        }

        // The media section stays hidden unless config is loaded and lists at least one allowed
        // platform.
        linearLayoutMedias.setVisibility(View.GONE);
        if (Constants.ROUTINE_CONFIG != null && Constants.ROUTINE_CONFIG.getAllowed_media_platforms() != null && Constants.ROUTINE_CONFIG.getAllowed_media_platforms().size() > 0) {
            bottomSheetDialogMenuAddMedias = new BottomSheetDialogMenu(this);
            bottomSheetDialogMenuItems = new ArrayList<>();

            // Builds a comma-separated hint from the platform names; for platforms named A, B and
            // C the separator is added before each name but the first, giving "A, B, C".
            String mediasExemples = "";
            for (MediaPlatform mi : Constants.ROUTINE_CONFIG.getAllowed_media_platforms()
            ) {
                if (!mediasExemples.equals("")) {
                    mediasExemples += ", ";
                }
                mediasExemples += mi.getName();

                // Each menu entry opens an empty add form for its platform and then hides the
                // menu.
                bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(null, mi.getIcon(), mi.getName(), (item, menu) -> {
                    openFormMedia(mi, null, false);
                    bottomSheetDialogMenuAddMedias.hide();
                }));
            }

            textViewMediaExemple.setText(mediasExemples);

            linearLayoutMedias.setVisibility(View.VISIBLE);

            bottomSheetDialogMenuAddMedias.setTitle(getResources().getString(R.string.add));
            bottomSheetDialogMenuAddMedias.setItems(bottomSheetDialogMenuItems);
            bottomSheetDialogMenuAddMedias.init(R.layout.bottom_sheet_menu);

            textViewAddMedia.setOnClickListener(view -> {
                bottomSheetDialogMenuAddMedias.show();
            });

            // Called once here so platforms that already have a media are hidden before the menu
            // is first shown.
            refreshListePlateformes();
        }

        mediasAdapter = new MediasAdapter(this, routine.getMedias(), new MediasAdapter.OnItemClickListener() {
            @Override
            public void onItemEdit(Media item) {
                // Editing reuses the add form with the current URL filled in and isEdit set, so
                // the success handler updates the existing entry instead of appending.
                openFormMedia(item.getMediaPlatform(), item.getUrl(), true);
            }

            @Override
            public void onItemDelete(Media item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditRoutineActivity.this);
                AlertDialog confirmDialog = builder.create();
                confirmDialog.setTitle(getResources().getString(R.string.confirmDeleteMedia));

                confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, EditRoutineActivity.this.getString(R.string.cancel), (dialog, id) -> {
                    dialog.dismiss();
                });

                confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, EditRoutineActivity.this.getString(R.string.delete), (dialog, id) -> {
                    // The server delete runs first; the local list only changes inside apiResult,
                    // so a failed call leaves the displayed media untouched.
                    routineApi.deleteMedia(item.getId(), routine.getId(), new ApiDelegate() {
                        @Override
                        public void apiResult(Object object) {
                            runOnUiThread(() -> {
                                ArrayList<Media> medias = routine.getMedias();
                                // Removes every local media whose platform name matches the
                                // deleted one, not only the item with the same id; the iterator's
                                // remove avoids ConcurrentModificationException while looping.
                                for (Iterator<Media> iter = medias.iterator(); iter.hasNext(); ) {
                                    Media i = iter.next();
                                    if (i.getMediaPlatform().getName().equals(item.getMediaPlatform().getName())) {
                                        iter.remove();
                                    }
                                }
                                mediasAdapter.notifyDataSetChanged();

                                // The media change is already stored on the server, so it is
                                // broadcast at once and modifEnCours is not set.
                                sendBroadcastRoutine();

                                refreshListePlateformes();

                                Toast.makeText(EditRoutineActivity.this, getResources().getString(R.string.modificationSaved), Toast.LENGTH_SHORT).show();
                            });
                        }

                        @Override
                        public void apiError(int iError, String sError) {
                            runOnUiThread(() -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(EditRoutineActivity.this);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.setMessage(sError);
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, EditRoutineActivity.this.getString(android.R.string.ok), (dialog, id) -> {
                                    alertDialog.cancel();
                                });
                                alertDialog.show();

                                Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                nbutton.setTextColor(getColor(R.color.rose));
                            });
                        }
                    });
                });

                confirmDialog.show();

                // The positive button is looked up only after show(), because AlertDialog creates
                // its buttons when the dialog is shown.
                Button nbutton = confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                nbutton.setTextColor(getColor(R.color.rose));
            }
        });
        LinearLayoutManager layoutManagerMedias = new LinearLayoutManager(this);
        recyclerViewMedias.setAdapter(mediasAdapter);
        recyclerViewMedias.setLayoutManager(layoutManagerMedias);
    }

    /**
     * Makes the add menu offer only platforms with no media yet. It reads
     * bottomSheetDialogMenuItems, the menu and the config's platform list, which init sets up only
     * when the config lists platforms.
     */
    private void refreshListePlateformes() {
        // All entries are first unhidden so a platform whose media was just deleted shows again,
        // then every platform used by a media is hidden by name.
        for (BottomSheetDialogMenuItem bsdmi : bottomSheetDialogMenuItems
        ) {
            bsdmi.setHidden(false);
        }

        if (routine.getMedias().size() > 0) {
            for (Media m : routine.getMedias()
            ) {
                for (BottomSheetDialogMenuItem bsdmi : bottomSheetDialogMenuItems
                ) {
                    if (m.getMediaPlatform().getName().equals(bsdmi.getTitle())) {
                        bsdmi.setHidden(true);
                    }
                }
            }
        }

        // The menu adapter must be notified, otherwise the hidden flags changed above would not
        // appear until the list is rebuilt.
        bottomSheetDialogMenuAddMedias.getBottomSheetDialogMenuAdapter().notifyDataSetChanged();

        linearLayoutAddMedia.setVisibility(View.VISIBLE);


        // Compares counts; with three allowed platforms and three linked media the add row is
        // hidden, and with two it stays visible.
        if (routine.getMedias().size() == Constants.ROUTINE_CONFIG.getAllowed_media_platforms().size()) {
            linearLayoutAddMedia.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a bottom-sheet form for one platform's link; mediaUrl pre-fills the field when
     * editing, and isEdit chooses between updating and appending the local entry on success.
     */
    private void openFormMedia(MediaPlatform mediaPlatform, String mediaUrl, boolean isEdit) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.routine_bottom_sheet_media, null);

        ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
        ((TextView) view.findViewById(R.id.textViewTitle)).setText(mediaPlatform.getName());

        final EditText editTextUrl = (EditText) view.findViewById(R.id.editTextUrl);
        if (mediaUrl != null) {
            editTextUrl.setText(mediaUrl);
        }

        final Button bsButtonCancel = (Button) view.findViewById(R.id.buttonCancel);
        bsButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        final Button bsButtonSave = (Button) view.findViewById(R.id.buttonSave);
        bsButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is trimmed first; an empty value, a value refused by Tools.isValidURL,
                // or a host outside the platform's domains all show the same invalid-URL error.
                String urlMedia = editTextUrl.getText().toString().trim();

                if (urlMedia.equals("")) {
                    editTextUrl.setError(getResources().getString(R.string.invalidURL));
                    editTextUrl.requestFocus();
                } else {

                    try {
                        if (Tools.isValidURL(urlMedia)) {
                            boolean domainOK = false;
                            // A platform with a null domain list accepts any host; otherwise the
                            // host must equal one listed domain exactly, so a subdomain of a
                            // listed domain is refused.
                            if (mediaPlatform.getDomains() == null) {
                                domainOK = true;
                            } else {
                                for (String domain : mediaPlatform.getDomains()
                                ) {
                                    // Parsing can throw MalformedURLException or
                                    // URISyntaxException; both are caught below and shown as the
                                    // invalid-URL error.
                                    URI uri = new URL(urlMedia).toURI();
                                    if (uri.getHost().equals(domain)) {
                                        domainOK = true;
                                    }
                                }
                            }

                            if (!domainOK) {
                                editTextUrl.setError(getResources().getString(R.string.invalidURL));
                                editTextUrl.requestFocus();
                            } else {
                                // Both buttons are disabled while the request runs so the form
                                // cannot be sent twice or closed mid-request; each callback
                                // enables them again.
                                bsButtonSave.setEnabled(false);
                                bsButtonCancel.setEnabled(false);

                                Media media = new Media(routine.getId(), mediaPlatform, urlMedia);

                                // Adding and editing both go through addMedia; only the local
                                // handling in apiResult differs.
                                routineApi.addMedia(media, new ApiDelegate<Media>() {
                                    @Override
                                    public void apiResult(Media mediaResult) {
                                        runOnUiThread(() -> {
                                            // When editing, each local media whose platform name
                                            // matches the result gets the typed URL; when adding,
                                            // the media returned by the server is appended instead
                                            // of the local object.
                                            if (isEdit) {
                                                for (Media m : routine.getMedias()
                                                ) {
                                                    if (m.getMediaPlatform().getName().equals(mediaResult.getMediaPlatform().getName())) {
                                                        m.setUrl(urlMedia);
                                                    }
                                                }

                                            } else {
                                                routine.getMedias().add(mediaResult);
                                            }

                                            mediasAdapter.notifyDataSetChanged();

                                            sendBroadcastRoutine();

                                            refreshListePlateformes();

                                            dialog.dismiss();

                                            bsButtonSave.setEnabled(true);
                                            bsButtonCancel.setEnabled(true);

                                            Toast.makeText(EditRoutineActivity.this, getResources().getString(R.string.modificationSaved), Toast.LENGTH_SHORT).show();
                                        });
                                    }

                                    @Override
                                    public void apiError(int iError, String sError) {
                                        runOnUiThread(() -> {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(EditRoutineActivity.this);
                                            AlertDialog alertDialog = builder.create();
                                            alertDialog.setMessage(sError);
                                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, EditRoutineActivity.this.getString(android.R.string.ok), (dialog, id) -> {
                                                alertDialog.cancel();
                                            });
                                            alertDialog.show();

                                            Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            nbutton.setTextColor(getColor(R.color.rose));

                                            bsButtonSave.setEnabled(true);
                                            bsButtonCancel.setEnabled(true);
                                        });
                                    }
                                });
                            }
                        } else {
                            editTextUrl.setError(getResources().getString(R.string.invalidURL));
                            editTextUrl.requestFocus();
                        }
                    } catch (MalformedURLException e) {
                        editTextUrl.setError(getResources().getString(R.string.invalidURL));
                        editTextUrl.requestFocus();
                    } catch (URISyntaxException e) {
                        editTextUrl.setError(getResources().getString(R.string.invalidURL));
                        editTextUrl.requestFocus();
                    }
                }
            }
        });

        dialog.setContentView(view);

        // The platform icon is loaded by Picasso, fit and center-cropped into the header image
        // view.
        Picasso.get().load(mediaPlatform.getIcon()).fit()
                .centerCrop()
                .into(imageViewIcon);

        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The action bar title is cleared; the screen header comes from textViewActivity instead.
        getSupportActionBar().setTitle("");
    }

    /**
     * Copies the edited values into the filter with the same key in the list named by section
     * ("filters" or "otherFilters"), refreshes that list and closes the open dialog. Any other
     * section string changes no list, yet still sets modifEnCours and dismisses the dialog.
     */
    public void updateFiltreValeur(String section, Filtre filtre) {
        modifEnCours = true;
        if (section.equals("filters")) {
            for (Filtre f : routine.getFilters()) {
                if (f.getKey().equals(filtre.getKey())) {
                    f.setValeurs(filtre.getValeurs());
                }
            }

            recyclerViewFilters.getAdapter().notifyDataSetChanged();
        } else if (section.equals("otherFilters")) {
            for (Filtre f : routine.getOtherFilters()) {
                if (f.getKey().equals(filtre.getKey())) {
                    f.setValeurs(filtre.getValeurs());
                }
            }
            recyclerViewOtherFilters.getAdapter().notifyDataSetChanged();
        }
        editRoutineFiltreDialogFragment.dismiss();
    }

    /**
     * The parameter hides the field, and sendBroadcastRoutine reads the field, so the edited
     * routine held by this activity is the one broadcast before the screen closes.
     */
    @Override
    public void apiResult(Routine routine) {
        runOnUiThread(() -> {
            // The flag is cleared first so the screen finishes without the unsaved-changes prompt.
            modifEnCours = false;

            sendBroadcastRoutine();
            finish();
        });
    }

    @Override
    public void apiError(int iError, String sError) {
        runOnUiThread(() -> {
            // Error code 402 offers a button that opens the premium screen next to OK; any other
            // code shows only the message and OK.
            if (iError == 402) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditRoutineActivity.this);
                builder.setMessage(sError)
                        .setNegativeButton(EditRoutineActivity.this.getString(android.R.string.ok), (dialog, id) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton(getResources().getString(R.string.becomePremium), (dialog, id) -> {
                            Intent intent = new Intent(EditRoutineActivity.this, PremiumActivity_.class);
                            startActivity(intent);
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // Button colours are set after show(), because AlertDialog creates its buttons
                // only when the dialog is shown.
                Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                nbutton.setTextColor(getColor(R.color.rose));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditRoutineActivity.this);
                AlertDialog alertDialog = builder.create();
                alertDialog.setMessage(sError);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, EditRoutineActivity.this.getString(android.R.string.ok), (dialog, id) -> {
                    alertDialog.cancel();
                });
                alertDialog.show();

                Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                nbutton.setTextColor(getColor(R.color.rose));
            }
        });
    }

    /**
     * Exposes the last filter dialog opened from either list; it is null until a filter row has
     * been tapped.
     */
    public EditRoutineFiltreDialogFragment_ getEditRoutineFiltreDialogFragment() {
        return editRoutineFiltreDialogFragment;
    }

    /**
     * Sends the routine as a Serializable extra under "routine"; setPackage limits delivery to
     * receivers inside this app.
     */
    private void sendBroadcastRoutine() {
        Intent intent = new Intent("com.lanvoza.UPDATE_ROUTINE");
        Bundle b = new Bundle();
        b.putSerializable("routine", routine);
        intent.putExtras(b);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // With unsaved filter edits, leaving needs confirmation: OK runs the default back
        // handling, which closes the screen without saving, and Cancel keeps the user here.
        if (modifEnCours) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditRoutineActivity.this);
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getString(R.string.unsavedChangesTitle));
            alertDialog.setMessage(getString(R.string.unsavedChangesMessage));

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                super.onBackPressed();
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, id) -> {
                alertDialog.cancel();
            });

            alertDialog.show();

            Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setTextColor(getResources().getColor(R.color.rose));

            Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setTextColor(getResources().getColor(R.color.greyA0));
        } else {
            super.onBackPressed();
        }
    }
}
