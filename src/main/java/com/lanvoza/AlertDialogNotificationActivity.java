/*
 * Shows no UI of its own and turns a notification payload into a navigation target. The
 * "dataString" extra is read as a JSON object of string pairs. Its "action" value picks an
 * activity or broadcast, which is wrapped in a PendingIntent. The boolean "fromStackBuilder" extra
 * chooses between a TaskStackBuilder, which also builds the parent back stack, and a direct
 * PendingIntent. Control then passes to Tools.offlineModeAccess. Its callback finishes this
 * activity and sends the PendingIntent, while its disable branch finishes, first opening home when
 * the stack-builder path was requested.
 */
package com.lanvoza;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.model.ProductComment;
import com.lanvoza.receiver.OpenURLBroadcastReceiver;
import com.lanvoza.tools.Tools;

import java.io.IOException;
import java.util.Map;

public class AlertDialogNotificationActivity extends Activity {

    private final String LOGTAG = "IB-"+this.getClass().getSimpleName();

    /**
     * Back is ignored. The activity closes from the offline-mode callback or disable branch, or at
     * once when the payload carries no data.
     */
    @Override
    public void onBackPressed(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        Log.i("NOTIFICATION","onReceive");

        // Controls both whether stackBuilder is created and which PendingIntent factory each
        // branch uses, so the two stay in step.
        boolean fromStackBuilder = intent.getBooleanExtra("fromStackBuilder",false);

        String dataString = intent.getStringExtra("dataString");
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, String> dataMap = null;
        try {
            // Every value must be a JSON string, for example {"action":"open_fiche","ean":"123"};
            // on a parse error dataMap stays null and the else branch closes the activity.
            dataMap = objectMapper.readValue(dataString, new TypeReference<Map<String, String>>() {
            });
        } catch (IOException e) {
            Log.e("NOTIFICATION", e.getMessage());
        }

        if(dataMap != null)
        {
            PendingIntent pi = null;


            TaskStackBuilder stackBuilder = null;

            if(fromStackBuilder)
            {
                // Only created on this flag, and every branch reads stackBuilder only under the
                // same flag.
                stackBuilder = TaskStackBuilder.create(this);
            }

            String action = dataMap.get("action");
            // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras;
            // from API 31 the platform requires an explicit mutability flag, hence FLAG_MUTABLE
            // there.
            int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) {
                FLAGS |= PendingIntent.FLAG_MUTABLE;
            }
            // With no action, pi stays null and the callback only finishes the activity.
            if(action != null)
            {
                switch (action)
                {
                    case "open_routine":
                        Bundle bundle = new Bundle();
                        Intent notificationIntent;
                        // A comment id routes to the comments screen and otherwise to the routine
                        // sheet; both receive the routine id under "id" and openRefused set to
                        // true.
                        if(dataMap.get("id_commentaire") != null)
                        {
                            notificationIntent= new Intent(this, CommentsRoutineActivity_.class);
                            bundle.putString("id_commentaire",dataMap.get("id_commentaire"));
                        }
                        else
                        {
                            notificationIntent = new Intent(this, FicheRoutineActivity_.class);
                        }
                        bundle.putString("id", dataMap.get("id_routine"));
                        bundle.putBoolean("openRefused",true);
                        notificationIntent.putExtras(bundle);
                        // Intent equality compares the action but not the extras, so a per-call
                        // timestamp action keeps this request-code-0 PendingIntent from matching
                        // and overwriting an earlier notification's.
                        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

                        if(fromStackBuilder)
                        {
                            stackBuilder.addNextIntentWithParentStack(notificationIntent);
                            pi = stackBuilder.getPendingIntent(0,FLAGS);
                        }
                        else{
                            pi = PendingIntent.getActivity(this, 0, notificationIntent, FLAGS);
                        }


                        break;
                    case "open_comment":

                        Log.i("NOTIFICATION", "open_comment");
                        notificationIntent = new Intent(this, ProductActivity_.class);
                        bundle = new Bundle();
                        bundle.putString("ean", dataMap.get("ean"));
                        bundle.putString("notificationId", dataMap.get("notificationId"));
                        bundle.putBoolean("open_comment", true);
                        String id_commentaire = dataMap.get("id_commentaire");
                        if (id_commentaire != null) {
                            bundle.putString("id_commentaire", id_commentaire);
                        }
                        notificationIntent.putExtras(bundle);
                        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

                        if(fromStackBuilder)
                        {
                            stackBuilder.addNextIntentWithParentStack(notificationIntent);
                            pi = stackBuilder.getPendingIntent(0,FLAGS);
                        }
                        else{
                            pi = PendingIntent.getActivity(this, 0, notificationIntent, FLAGS);
                        }
                        break;
                    case "open_home":
                        notificationIntent = new Intent(this, HomeActivity_.class);
                        // SINGLE_TOP reuses a home instance already on top instead of stacking
                        // another. This branch adds no parent stack and uses FLAG_IMMUTABLE rather
                        // than FLAGS.
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        if(fromStackBuilder)
                        {
                            stackBuilder.addNextIntent(notificationIntent);
                            pi = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_IMMUTABLE);
                        }
                        else{
                            pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                        }
                        break;
                    case "open_url":
                        // Without a url, pi stays null and nothing is sent.
                        if(dataMap.get("url") != null)
                        {
                            // The target is a broadcast receiver, so getBroadcast is used here
                            // instead of a stack builder.
                            notificationIntent = new Intent(this, OpenURLBroadcastReceiver.class);

                            bundle = new Bundle();
                            bundle.putString("url", dataMap.get("url"));

                            notificationIntent.putExtras(bundle);
                            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));


                            pi = PendingIntent.getBroadcast(this, 0, notificationIntent, FLAGS);

                        }
                        break;
                    case "open_topic":
                        notificationIntent = new Intent(this, TopicActivity_.class);

                        ProductComment productComment = new ProductComment();
                        // The topic id is parsed to an integer and sent as a serialized
                        // ProductComment under "productCommentJson", not as a plain id extra.
                        productComment.setId(Integer.valueOf(dataMap.get("id_topic")));

                        objectMapper = new ObjectMapper();
                        bundle = new Bundle();
                        try {
                            bundle.putString("productCommentJson", objectMapper.writeValueAsString(productComment));
                        } catch (JsonProcessingException e) {
                            // On a serialization failure onCreate returns before offlineModeAccess
                            // is reached.
                            return;
                        }
                        bundle.putString("notificationId", dataMap.get("notificationId"));

                        id_commentaire = dataMap.get("id_commentaire");
                        if (id_commentaire != null) {
                            bundle.putString("id_commentaire", id_commentaire);
                        }
                        notificationIntent.putExtras(bundle);

                        if(fromStackBuilder)
                        {
                            stackBuilder.addNextIntentWithParentStack(notificationIntent);
                            pi = stackBuilder.getPendingIntent(0,FLAGS);
                        }
                        else{
                            pi = PendingIntent.getActivity(this, 0, notificationIntent, FLAGS);
                        }
                        break;
                    case "open_fiche":
                        notificationIntent = new Intent(this, ProductActivity_.class);
                        bundle = new Bundle();
                        bundle.putString("ean", dataMap.get("ean"));
                        bundle.putString("notificationId", dataMap.get("notificationId"));
                        notificationIntent.putExtras(bundle);
                        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

                        if(fromStackBuilder)
                        {
                            stackBuilder.addNextIntentWithParentStack(notificationIntent);
                            pi = stackBuilder.getPendingIntent(0,FLAGS);
                        }
                        else{
                            pi = PendingIntent.getActivity(this, 0, notificationIntent, FLAGS);
                        }
                        break;
                    case "open_notifications":
                        notificationIntent = new Intent(this, NotificationCenterActivity_.class);
                        // Reuses an existing notification center on top of the task instead of
                        // creating another.
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        if(fromStackBuilder)
                        {
                            stackBuilder.addNextIntentWithParentStack(notificationIntent);
                            pi = stackBuilder.getPendingIntent(0,FLAGS);
                        }
                        else{
                            pi = PendingIntent.getActivity(this, 0, notificationIntent, FLAGS);
                        }
                        break;
                    // Unknown actions fall back to home, with a unique action for the same
                    // equality reason as above.
                    default:
                        notificationIntent = new Intent(this, HomeActivity_.class);
                        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

                        if(fromStackBuilder)
                        {
                            stackBuilder.addNextIntentWithParentStack(notificationIntent);
                            pi = stackBuilder.getPendingIntent(0,FLAGS);
                        }
                        else{
                            pi = PendingIntent.getActivity(this, 0, notificationIntent, FLAGS);
                        }
                }
            }

            // The anonymous listener can only capture an effectively final local, and pi is
            // reassigned in the switch.
            PendingIntent finalPi = pi;
            Tools.offlineModeAccess(this, new Tools.OfflineModeListener() {
                @Override
                public void callback() {
                    Log.i("NOTIFICATION", "callback offlineModeAccess");
                    try {
                        // Finishing first removes this invisible activity from the task before the
                        // target opens.
                        AlertDialogNotificationActivity.this.finish();
                        if (finalPi != null) {
                            // Null when the action was missing or open_url had no url; the
                            // activity still finishes.
                            finalPi.send();
                        }
                    } catch (PendingIntent.CanceledException e) {
                        Log.e("NOTIFICATION", "pendingIntent send failed ");
                    }

                }

                @Override
                public void disable() {
                    // The PendingIntent is never sent on this path, so with the stack-builder flag
                    // home is opened so that a screen is shown after finishing.
                    if(fromStackBuilder)
                    {
                        Intent notificationIntent = new Intent(AlertDialogNotificationActivity.this, HomeActivity_.class);
                        AlertDialogNotificationActivity.this.startActivity(notificationIntent);

                    }
                    AlertDialogNotificationActivity.this.finish();
                    Log.i("NOTIFICATION", "disable offlineModeAccess");

                }
            });

        }
        else{
            // Finishing at once keeps the activity from staying open, since back presses are
            // ignored.
            Log.e("NOTIFICATION", "No data");
            finish();
        }

    }


}
