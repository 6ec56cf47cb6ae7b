/*
 * Relays "com.lanvoza.UPDATE_PREDICTION" broadcasts to a weakly held prediction interface. An
 * "action" extra of "assign" passes the Serializable Prediction from the "prediction" extra. An
 * action of "delete" passes the integer "id_prediction". A missing or different action is ignored.
 */
package com.lanvoza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.model.Prediction;
import com.lanvoza.model.PredictionInterface;

import java.lang.ref.WeakReference;

public class PredictionBroadcastReceiver extends BroadcastReceiver {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private WeakReference<PredictionInterface> predictionInterfaceWeakReference;

    public PredictionBroadcastReceiver(PredictionInterface predictionInterface) {
        predictionInterfaceWeakReference = new WeakReference<>(predictionInterface);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanvoza.UPDATE_PREDICTION")) {
            PredictionInterface predictionInterface = predictionInterfaceWeakReference.get();
            // The null check comes first, so a broadcast without an "action" extra falls through
            // both branches instead of calling equals on null.
            if (intent.getStringExtra("action") != null && intent.getStringExtra("action").equals("assign")) {
                predictionInterface.assignPrediction((Prediction) intent.getSerializableExtra("prediction"));
            } else if (intent.getStringExtra("action") != null && intent.getStringExtra("action").equals("delete")) {
                // A missing id arrives as 0.
                predictionInterface.deletePrediction(intent.getIntExtra("id_prediction", 0));
            }
        }
    }

}
