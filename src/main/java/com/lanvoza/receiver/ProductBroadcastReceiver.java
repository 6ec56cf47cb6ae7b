/*
 * Passes updated product data to a weakly held product interface, but only for a
 * "com.lanvoza.UPDATE_PRODUCT" broadcast whose "action" extra is "update".
 */
package com.lanvoza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.model.ProductInterface;
import com.lanvoza.model.ProductLight;

import java.lang.ref.WeakReference;

public class ProductBroadcastReceiver extends BroadcastReceiver {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private WeakReference<ProductInterface> productInterfaceWeakReference;

    public ProductBroadcastReceiver(ProductInterface productInterface){
        productInterfaceWeakReference = new WeakReference<>(productInterface);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanvoza.UPDATE_PRODUCT")) {
            ProductInterface productInterface = productInterfaceWeakReference.get();
            if (intent.getStringExtra("action").equals("update")) {
                // The "productLight" extra must hold a ProductLight; any other Serializable type
                // fails this cast with a ClassCastException, and an absent extra passes null
                // through.
                productInterface.updateProduct((ProductLight) intent.getSerializableExtra("productLight"));
            }
        }
    }

}
