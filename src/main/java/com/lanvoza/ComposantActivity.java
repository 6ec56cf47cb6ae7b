package com.lanvoza;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.ComposantAdapter;
import com.lanvoza.api.ComposantApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.InciComposantDetail;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Ingredient sheet. From a product's composition it also gets the ingredient's danger in that
 * product and the brand's own information about it, which head the list.
 */
@EActivity(R.layout.activity_composant)
public class ComposantActivity extends MasterActivity implements ApiDelegate<InciComposantDetail> {

    @Extra("id_composant")
    int idComposant;

    /**
     * Null when the sheet is not opened from a composition.
     */
    @Extra("danger")
    Integer danger;

    @Extra("brandOrigines")
    ArrayList<String> brandOrigines;

    @Extra("brandDescription")
    String brandDescription;

    @Extra("brandFile")
    String brandFile;

    @ViewById(R.id.linearLayoutHeader)
    LinearLayout linearLayoutHeader;

    @ViewById(R.id.imageViewComposant)
    ImageView imageViewComposant;

    @ViewById(R.id.imageViewFleur)
    ImageView imageViewFleur;

    @ViewById(R.id.recyclerViewComposant)
    RecyclerView recyclerViewComposant;

    @ViewById(R.id.frameLayoutProgressbar)
    FrameLayout frameLayoutProgressbar;

    private ComposantApi composantApi = new ComposantApi();

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @AfterViews
    void init() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");

        linearLayoutHeader.setVisibility(View.GONE);
        frameLayoutProgressbar.setVisibility(View.VISIBLE);

        composantApi.getComposantDetail(this, idComposant, this);
    }

    @Override
    public void apiResult(InciComposantDetail composant) {
        // The API built the rows without the composition's data. With any of it, the rows are
        // built again from a cleared list, so none is duplicated.
        boolean withBrand = (brandOrigines != null && brandOrigines.size() > 0)
                || (brandDescription != null && !brandDescription.isEmpty())
                || (brandFile != null && !brandFile.isEmpty());

        if (danger != null || withBrand) {
            if (danger != null)
                composant.setDanger(danger);

            composant.setBrandDescription(brandDescription);
            composant.setBrandFile(brandFile);
            if (brandOrigines != null) {
                for (String name : brandOrigines) {
                    InciComposantDetail.Origine origine = new InciComposantDetail.Origine();
                    origine.setName(name);
                    composant.addBrandOrigines(origine);
                }
            }

            composant.getInfos().clear();
            composant.buildInfoArray();
        }

        runOnUiThread(() -> {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(composant.getNomInci());

            if (composant.getImageInci() != null && !composant.getImageInci().isEmpty()) {
                Picasso.get().load(composant.getImageInci()).into(imageViewComposant);
                imageViewComposant.setVisibility(View.VISIBLE);
            } else {
                imageViewComposant.setVisibility(View.GONE);
            }

            // The flower needs a danger level, which only a composition passes.
            if (danger != null) {
                imageViewFleur.setImageResource(composant.getFleur_produit());
                imageViewFleur.setVisibility(View.VISIBLE);
            } else {
                imageViewFleur.setVisibility(View.GONE);
            }

            linearLayoutHeader.setVisibility(imageViewComposant.getVisibility() == View.VISIBLE || imageViewFleur.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

            ComposantAdapter adapter = new ComposantAdapter(this, composant.getInfos());
            recyclerViewComposant.setLayoutManager(new LinearLayoutManager(this));
            recyclerViewComposant.setAdapter(adapter);

            frameLayoutProgressbar.setVisibility(View.GONE);
        });
    }

    @Override
    public void apiError(int code, String message) {
        runOnUiThread(() -> {
            frameLayoutProgressbar.setVisibility(View.GONE);

            // There is nothing to show without the ingredient, so OK leaves the sheet.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(message);
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> finish());
            alertDialog.show();

            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(getColor(R.color.rose));
        });
    }
}
