/*
 * Fragment that fetches and lists the prices for one product EAN. The caller sets the EAN with
 * setEan. Once PrixFragment_ binds the views it calls init, which asks ProductApi for prices with
 * this fragment as the ApiDelegate. Results and errors are posted to the UI thread and dropped if
 * the fragment or its view is gone. Results fill a RecyclerView through GroupeAdapter, and
 * clicking a Prix row opens its url_go.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.GroupeAdapter;
import com.lanvoza.api.ProductApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.Groupe;
import com.lanvoza.model.Prix;
import com.lanvoza.tools.Tools;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class PrixFragment extends Fragment implements ApiDelegate<ArrayList<Prix>> {
    /**
     * Must be set before the views are bound; while it is null, init sends no request.
     */
    private String ean;
    private GroupeAdapter groupeAdapter;
    private ArrayList<Groupe> groupes;
    private ProductApi api;

    ImageView imageViewProduct;
    TextView textViewProduct;
    RecyclerView recyclerViewPrix;
    LinearLayout linearLayoutGroupe;
    LinearLayout linearLayoutTarif;
    ImageView imageButtonCancel;
    LinearLayout linearProgressBarGroupe;
    ProgressBar progressBarGroupe;
    TextView textViewNoPrix;


    public PrixFragment() {
        super();
        // Each fragment instance owns its own ProductApi, created once in the constructor.
        api = new ProductApi();
    }

    public void init() {
        if (ean != null) {
            api.getPrix(ean, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, keeping ean and api; the views are rebound,
        // and that triggers init again.
        setRetainInstance(true);
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    @Override
    public void apiResult(final ArrayList<Prix> prix) {
        // A detached fragment drops the result.
        if (getActivity() == null) {
            return;
        }
        final Activity activity = getActivity();

        activity.runOnUiThread(() -> {
            // The view may have been destroyed while the fragment stays attached.
            if (getView() == null) {
                return;
            }
            // The application context is used for the adapter, layout manager and divider, not the
            // activity.
            Context context = App.getContext();
            ArrayList items = new ArrayList<>();

            // An empty list shows the no-price message in place of the list. A non-empty list
            // hides the group and tariff sections and fills the adapter.
            if (prix.size() == 0) {
                progressBarGroupe.setVisibility(View.GONE);
                textViewNoPrix.setText(getString(R.string.noPrice));
                textViewNoPrix.setVisibility(View.VISIBLE);
            } else {
                items.addAll(prix);
                linearLayoutGroupe.setVisibility(View.GONE);
                linearLayoutTarif.setVisibility(View.GONE);
            }
            // The click handler reacts only to Prix items and opens that item's url_go.
            groupeAdapter = new GroupeAdapter(context, items, item -> {
                if (item instanceof Prix) {
                    Tools.openCustomIntent(activity, ((Prix) item).getUrl_go(), false);
                }
            });
            // Each result installs a new adapter, replacing any earlier one.
            recyclerViewPrix.setAdapter(groupeAdapter);
            recyclerViewPrix.setLayoutManager(new LinearLayoutManager(context));
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context,
                    DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
            recyclerViewPrix.addItemDecoration(dividerItemDecoration);
            // Hides the progress container in both branches.
            linearProgressBarGroupe.setVisibility(View.GONE);

        });

    }

    @Override
    public void apiError(int code, String message) {
        if (getActivity() == null) {
            return;
        }
        // The error message is shown only while a view exists, since showMessage uses the bound
        // view fields directly.
        getActivity().runOnUiThread(() -> {
            if (getView() != null) {
                showMessage(message);
            }
        });
    }

    private void showMessage(String message) {
        progressBarGroupe.setVisibility(View.GONE);
        textViewNoPrix.setText(message);
        textViewNoPrix.setVisibility(View.VISIBLE);
    }
}
