/*
 * Extends the product row holder with one extra layout for adding the product to a routine, looked
 * up after the inherited views.
 */
package com.lanvoza.adapter;

import android.view.View;
import android.widget.LinearLayout;

import com.lanvoza.R;

class ViewHolderProductAddRoutine extends ViewHolderProduct {

    private LinearLayout linearLayoutAddProductRoutine;

    public ViewHolderProductAddRoutine(View itemView) {
        // super runs first, so all product views are cached before the extra layout is found.
        super(itemView);

        linearLayoutAddProductRoutine = itemView.findViewById(R.id.linearLayoutAddProductRoutine);

    }

    public LinearLayout getLinearLayoutAddProductRoutine() {
        return linearLayoutAddProductRoutine;
    }
}
