package com.lanvoza;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanvoza.api.RoutineApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.model.Routine;

/**
 * Creates a routine with the routine edit screen. The new Routine has no id, so saving it through
 * RoutineApi.add creates it. Its filter lists come from the routine filters endpoint before the
 * form is shown. Once created, the routine is read back as any sheet reads it (routine/get, which
 * also loads the routine config), broadcast with ADD_ROUTINE and its sheet is opened, with the
 * product this screen was started from, if any.
 */
public class AddRoutineActivity extends EditRoutineActivity {
    private Routine routine;
    private ProductDetail product;
    private RoutineApi routineApi = new RoutineApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        product = (ProductDetail) intent.getSerializableExtra("product");

        // The edit screen reads its routine from the "routine" extra, so the new one is put there.
        if (intent.getSerializableExtra("routine") == null) {
            Routine newRoutine = new Routine();
            newRoutine.setType("routine");
            intent.putExtra("routine", newRoutine);
        }

        super.onCreate(savedInstanceState);

        // Read back from the same extras, this is the instance the edit screen holds and saves.
        routine = (Routine) intent.getSerializableExtra("routine");
    }

    @Override
    void init() {
        loader.setVisibility(View.VISIBLE);

        if (routine.getFilters() != null && routine.getOtherFilters() != null) {
            showForm();
            return;
        }

        routineApi.getFilters(routine, new ApiDelegate<Routine>() {
            @Override
            public void apiResult(Routine result) {
                runOnUiThread(() -> showForm());
            }

            @Override
            public void apiError(int errorCode, String errorMessage) {
                runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);

                    // Without the filter lists there is nothing to fill in, so OK leaves.
                    AlertDialog alertDialog = new AlertDialog.Builder(AddRoutineActivity.this).create();
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> finish());
                    alertDialog.show();

                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setTextColor(getColor(R.color.rose));
                });
            }
        });
    }

    /**
     * Media links are added to an existing routine, so their section stays hidden until the
     * routine is created and edited from its sheet.
     */
    private void showForm() {
        super.init();

        textViewActivity.setText(getString(R.string.newRoutineTitle));
        linearLayoutMedias.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
    }

    @Override
    public void apiResult(Routine created) {
        // The form's instance keeps the visibility values it disabled, and nothing has loaded the routine
        // config yet: the sheet gets the routine as routine/get answers it, as when it is reopened.
        routineApi.get(created.getId(), created.getHash(), new ApiDelegate<Routine>() {
            @Override
            public void apiResult(Routine routine) {
                openSheet(routine);
            }

            @Override
            public void apiError(int errorCode, String errorMessage) {
                AddRoutineActivity.this.apiError(errorCode, errorMessage);
            }
        });
    }

    private void openSheet(Routine routine) {
        runOnUiThread(() -> {
            Intent intentAdd = new Intent("com.lanvoza.ADD_ROUTINE");
            Bundle bundleAdd = new Bundle();
            bundleAdd.putSerializable("routine", routine);
            intentAdd.putExtras(bundleAdd);
            intentAdd.setPackage(getPackageName());
            sendBroadcast(intentAdd);

            // The sheet opens the add-product screen itself when it receives a product.
            Intent intent = new Intent(AddRoutineActivity.this, FicheRoutineActivity_.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("routine", routine);
            if (product != null) {
                bundle.putSerializable("product", product);
            }
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        });
    }
}
