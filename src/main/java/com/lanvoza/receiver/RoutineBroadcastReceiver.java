/*
 * Maps five routine broadcast actions onto a weakly held routine interface: adding or updating a
 * Routine, deleting one by "routineId", selecting a HistoryFavorites entry, and updating a
 * RoutineProduct with an integer mode. The action string alone picks the method. Each branch reads
 * its payload from a fixed extra name.
 */
package com.lanvoza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineInferface;
import com.lanvoza.model.RoutineProduct;

import java.lang.ref.WeakReference;

public class RoutineBroadcastReceiver extends BroadcastReceiver {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private WeakReference<RoutineInferface> routineInferfaceWeakReference;

    public RoutineBroadcastReceiver(RoutineInferface routineInferface){
        routineInferfaceWeakReference = new WeakReference<>(routineInferface);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RoutineInferface routineInferface = routineInferfaceWeakReference.get();
        if (intent.getAction().equals("com.lanvoza.ADD_ROUTINE")){
            routineInferface.addRoutine((Routine) intent.getSerializableExtra("routine"));
        } else if (intent.getAction().equals("com.lanvoza.UPDATE_ROUTINE")){
            routineInferface.updateRoutine((Routine) intent.getSerializableExtra("routine"));
        } else if (intent.getAction().equals("com.lanvoza.DELETE_ROUTINE")){
            routineInferface.deleteRoutine(intent.getStringExtra("routineId"));
        } else if (intent.getAction().equals("com.lanvoza.FAV_SELECTED")){
            routineInferface.favSelected((HistoryFavorites) intent.getSerializableExtra("fav"));
        } else if (intent.getAction().equals("com.lanvoza.UPDATE_ROUTINE_PRODUCT")){
            // The mode is read through getSerializableExtra and cast to Integer. This matches an
            // int extra because the bundle stores it boxed.
            routineInferface.updateProduct((RoutineProduct) intent.getSerializableExtra("product"), (Integer) intent.getSerializableExtra("mode"));
        }
    }

}
