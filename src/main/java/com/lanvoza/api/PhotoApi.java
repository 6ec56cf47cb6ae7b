/*
 * Sends the app's photo requests to the cosmetics web service and turns each reply into a result
 * or an error on an ApiDelegate. Listing, deleting and zone saving go through the inherited
 * getApi, deleteApi and postApi helpers with an OkHttp Callback; each reply is treated as a
 * success only when its JSON status is "success" and its code matches. upload builds a multipart
 * request from a CollectionViewer, adds the request's EAN to the shared
 * Constants.EANS_UPLOAD_IN_PROGRESS set, and stores the upload id in the viewer so the success and
 * error callbacks can find it again in the "photos_viewer" preferences. Every finished upload goes
 * through uploadEnded, which updates the shared progress state and asks the listener to reload.
 */
package com.lanvoza.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.FichePhotoActivity_;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.listener.UploadListener;
import com.lanvoza.model.Collection;
import com.lanvoza.model.Photo;
import com.lanvoza.model.Prediction;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.User;
import com.lanvoza.tools.CollectionViewer;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.PhotoViewer;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.extensions.ContextExtensionsKt;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoApi extends Api {

    /**
     * Built from the runtime class, so it reads "IB-PhotoApi" here but takes a subclass's name if
     * one calls it.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Loads one page of photo collections, either the general list or, when data holds a "userId",
     * that user's list. Every failure, from network to bad JSON, reaches the delegate as
     * apiError(-1, "Oops !").
     */
    public void load(final Integer page, HashMap<String, String> data, final ApiDelegate<ArrayList<Collection>> delegate) {
        String url = "https://cosmetics.example/api/photos/list?group=collection&os=android&version=1.42.1";
        // Only the "userId" key of data is read; any other entries are ignored.
        if (data.get("userId") != null) {
            url = "https://cosmetics.example/api/photos/list/user/{id}?group=collection&os=android&version=1.42.1".replace("{id}", data.get("userId"));
        }
        // The page is appended after the query built above, e.g. page 3 gives
        // "...&version=1.42.1&page=3"; a null page is written as "page=null".
        url = url + "&page=" + page;
        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string, because an OkHttp response body can only be
                // consumed a single time.
                String responseData = response.body().string();
                try {
                    JSONObject jObject = new JSONObject(responseData);
                    // A "success" status with code "204" means there is nothing to show, so the
                    // delegate gets an empty list rather than an error.
                    if (jObject.getString("status").equals("success")) {
                        if (jObject.getString("code").equals("204")) {
                            delegate.apiResult(new ArrayList<>());
                        } else {
                            ObjectMapper mapper = new ObjectMapper();
                            // The "groups" field holds a JSON array as text, which Jackson maps
                            // into Collection objects; a shape mismatch raises
                            // JsonProcessingException and ends in apiError.
                            ArrayList<Collection> collections = mapper.readValue(jObject.getString("groups"), new TypeReference<ArrayList<Collection>>() {
                            });
                            delegate.apiResult(collections);
                        }
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException | JsonProcessingException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Loads one page of a given user's collections, with the same status, code and error handling
     * as the map-based load.
     */
    public void load(final Integer page, String userId, final ApiDelegate<ArrayList<Collection>> delegate) {
        String url = "https://cosmetics.example/api/photos/list/user/{id}?group=collection&os=android&version=1.42.1".replace("{id}", userId);
        url = url + "&page=" + page;
        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                try {
                    JSONObject jObject = new JSONObject(responseData);
                    if (jObject.getString("status").equals("success")) {
                        if (jObject.getString("code").equals("204")) {
                            delegate.apiResult(new ArrayList<>());
                        } else {
                            ObjectMapper mapper = new ObjectMapper();
                            // Unlike the other loads, this one reads the list from the "photos"
                            // field of the reply.
                            ArrayList<Collection> collections = mapper.readValue(jObject.getString("photos"), new TypeReference<ArrayList<Collection>>() {
                            });
                            delegate.apiResult(collections);
                        }
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException | JsonProcessingException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Deletes a collection by its id and hands back the product carried in the reply, or null when
     * the reply has no "results".
     */
    public void delete(Collection collection, final ApiDelegate<ProductItem> delegate) {
        String url = "https://cosmetics.example/api/photos/collection/{id}?os=android&version=1.42.1".replace("{id}", collection.getId());
        deleteApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JSONObject jObject = new JSONObject(responseData);
                    if (jObject.getString("status").equals("success")) {
                        // The same body is parsed a second time as a Jackson tree so the numeric
                        // code and the nested product can be read; the code here must be exactly
                        // 200.
                        JsonNode jNode = mapper.readValue(responseData, JsonNode.class);
                        if (jNode.get("code").asInt() == 200) {
                            // With "results" present, its "product" node is serialised back to
                            // text and mapped into a ProductItem.
                            if (jNode.get("results") != null) {
                                ProductItem data = mapper.readValue(jNode.get("results").get("product").toString(), new TypeReference<ProductItem>() {
                                });
                                delegate.apiResult(data);
                            } else {
                                delegate.apiResult(null);
                            }
                        } else {
                            delegate.apiError(-1, "Oops !");
                        }
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException | JsonProcessingException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Loads the collections that match a list of EANs in one request.
     */
    public void load(ArrayList<String> eans, final ApiDelegate<ArrayList<Collection>> delegate) {
        String url = "https://cosmetics.example/api/photos/list/ean/{eans}?group=collection&os=android&version=1.42.1";
        // The EANs are joined with commas into the path, e.g. ["111","222"] gives
        // ".../list/ean/111,222?group=collection...".
        url = url.replace("{eans}", TextUtils.join(",", eans));
        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                try {
                    JSONObject jObject = new JSONObject(responseData);
                    if (jObject.getString("status").equals("success")) {
                        if (jObject.getString("code").equals("204")) {
                            delegate.apiResult(new ArrayList<>());
                        } else {
                            ObjectMapper mapper = new ObjectMapper();
                            ArrayList<Collection> collections = mapper.readValue(jObject.getString("groups"), new TypeReference<ArrayList<Collection>>() {
                            });
                            delegate.apiResult(collections);
                        }
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException | JsonProcessingException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Starts a background multipart upload of a collection's product photo and ingredient photos,
     * with notifications for progress, success, error and cancel. The result arrives later through
     * the observer callbacks, not through a return value.
     */
    public void upload(Context context, LifecycleOwner lifecycleOwner, CollectionViewer collectionViewer, SharedPreferences preferences, UploadListener onReloadListener) {
        // The EAN is added before the try, so the catch block's uploadEnded can remove it again if
        // building the request throws.
        Constants.EANS_UPLOAD_IN_PROGRESS.add(collectionViewer.getEan());
        try {
            String uploadId = UUID.randomUUID().toString();
            String url = "https://cosmetics.example/api/photos/send?os=android&version=1.42.1";
            MultipartUploadRequest request = new MultipartUploadRequest(context, url);
            request.addParameter("collectionId", collectionViewer.getId());
            request.addParameter("userId", collectionViewer.getUserId());
            request.addParameter("ean", collectionViewer.getEan());
            request.addParameter("selected", collectionViewer.getSelected());
            request.addParameter("selectedEntiteId", collectionViewer.getSelectedEntiteId());
            request.addParameter("topLevelCategory", collectionViewer.getTopLevelCategory());
            request.addParameter("created_at", String.valueOf(collectionViewer.getCreated_at()));
            // The product photo is always part 0; the ingredient photos follow from index 1.
            PhotoViewer photoProduit = collectionViewer.getPhotoProduit();
            request.addParameter("photos[0][id]", photoProduit.getId());
            request.addParameter("photos[0][type]", String.valueOf(photoProduit.getType()));
            request.addParameter("photos[0][created_at]", String.valueOf(photoProduit.getCreated_at()));
            request.addParameter("photos[0][dumped]", collectionViewer.getDumped());
            request.addFileToUpload(photoProduit.getFile().getAbsolutePath(), photoProduit.getId(), context.getResources().getString(R.string.name_photo_product));

            // Each ingredient photo takes the next index and a numbered display name, e.g. two
            // photos become photos[1] and photos[2], named "<ingredient name> 1" and "<ingredient
            // name> 2".
            Integer i = 1;
            for (PhotoViewer photoIngredient : collectionViewer.getPhotoIngredients()) {
                request.addParameter("photos[" + i + "][id]", photoIngredient.getId());
                request.addParameter("photos[" + i + "][type]", String.valueOf(photoIngredient.getType()));
                request.addParameter("photos[" + i + "][created_at]", String.valueOf(photoIngredient.getCreated_at()));
                request.addParameter("photos[" + i + "][dumped]", collectionViewer.getDumped());
                request.addFileToUpload(photoIngredient.getFile().getAbsolutePath(), photoIngredient.getId(), context.getResources().getString(R.string.name_photo_ingredient) + " " + i);
                i++;
            }

            // The session headers are only added for a connected user; otherwise the request goes
            // out without them.
            UserUtils userUtils = UserUtils.getInstance(App.getContext());
            if (userUtils.isConnect()) {
                User user = userUtils.getUser();
                request.addHeader("IB-Session-Id", user.getSessionId());
                request.addHeader("IB-Session-Key", user.getSessionKey());
                request.addHeader("IB-API-Version", "1.2");
                request.addHeader("IB-UUID", userUtils.getUuid());
                request.addHeader("IB-Locale", LocaleHelper.localeToString());
            }

            // Tapping any of the upload notifications opens the photo screen for this EAN, with
            // the EAN given both alone and as a one-item list.
            Class clsActivity = FichePhotoActivity_.class;
            Intent intent = new Intent(context, clsActivity);
            Bundle bundle = new Bundle();
            bundle.putString("ean", collectionViewer.getEan());
            ArrayList<String> eans = new ArrayList<>();
            eans.add(collectionViewer.getEan());
            bundle.putStringArrayList("eans", eans);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is
            // added there; older versions get FLAG_UPDATE_CURRENT alone.
            int iFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            // All uploads use request code 0 with the same target, so FLAG_UPDATE_CURRENT puts the
            // newest upload's extras into the one existing PendingIntent.
            PendingIntent clickIntent = PendingIntent.getActivity(context, 0, intent, iFlag);

            Resources r = context.getResources();
            // Only the progress notification offers the cancel action
            ArrayList<UploadNotificationAction> noActions = new ArrayList<>(1);
            UploadNotificationAction uploadNotificationAction = new UploadNotificationAction(
                    R.drawable.ic_close__24,
                    r.getString(R.string.cancel),
                    ContextExtensionsKt.getCancelUploadIntent(context, uploadId));
            ArrayList<UploadNotificationAction> actions = new ArrayList<>(1);
            actions.add(uploadNotificationAction);
            // Only this progress config carries the cancel action, which is bound to uploadId
            // through getCancelUploadIntent.
            UploadNotificationStatusConfig progress = new UploadNotificationStatusConfig(
                    r.getString(R.string.app_name),
                    r.getString(R.string.upload_progress),
                    R.drawable.ic_wait__24,
                    r.getColor(R.color.blue),
                    null,
                    clickIntent,
                    actions,             // List of Actions
                    true,
                    false
            );

            UploadNotificationStatusConfig success = new UploadNotificationStatusConfig(
                    r.getString(R.string.app_name),
                    r.getString(R.string.upload_success),
                    R.drawable.ic_check_green__24,
                    r.getColor(R.color.blue),
                    null,
                    clickIntent,
                    noActions,
                    true,
                    false
            );

            UploadNotificationStatusConfig error = new UploadNotificationStatusConfig(
                    r.getString(R.string.app_name),
                    r.getString(R.string.upload_error),
                    R.drawable.ic_warning__32,
                    r.getColor(R.color.blue),
                    null,
                    clickIntent,
                    noActions,
                    true,
                    false
            );

            UploadNotificationStatusConfig cancel = new UploadNotificationStatusConfig(
                    r.getString(R.string.app_name),
                    r.getString(R.string.upload_cancel),
                    R.drawable.ic_close__24,
                    r.getColor(R.color.blue),
                    null,
                    clickIntent,
                    noActions,
                    true
            );

            // The same uploadId is used for the cancel intent above, the request and the id saved
            // in the viewer, so all three refer to one upload.
            request.setUploadID(uploadId);
            // The factory ignores its arguments and returns the same four status configs for every
            // notification of this upload.
            request.setNotificationConfig((context1, uploadId1) ->
                    new UploadNotificationConfig(
                            "channel_upload_inci_beauty",
                            false,
                            progress,
                            success,
                            error,
                            cancel));
            // A failed transfer is retried once before onError is called.
            request.setMaxRetries(1);

            // The observer is tied to lifecycleOwner, so its callbacks only reach this code while
            // that owner is still observing.
            request.subscribe(context, lifecycleOwner, new RequestObserverDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {
                    Log.v(LOGTAG, "onProgress: ");
                }

                @Override
                public void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    Log.v(LOGTAG, "onSuccess: ");
                    // The body is decrypted with Tools.decrypt before JSON parsing, and only its
                    // "ean" field is used to find the stored viewer.
                    String responseData = serverResponse.getBodyString();
                    String ean = "";
                    try {
                        JSONObject jObject = new JSONObject(Tools.decrypt(responseData));
                        ean = jObject.getString("ean");
                    } catch (JSONException e) {
                        // On a parse failure the callback returns before uploadEnded, so the EAN
                        // stays in EANS_UPLOAD_IN_PROGRESS.
                        return;
                    }
                    SharedPreferences photoViewer = context.getSharedPreferences("photos_viewer", Context.MODE_PRIVATE);
                    String userId = UserUtils.getInstance(context).getUser().getId();
                    // Stored viewers are keyed as "<ean>_<userId>", e.g. "111_42", in the
                    // "photos_viewer" preferences.
                    String sCollectionViewer = photoViewer.getString(ean + "_" + userId, null);
                    if (sCollectionViewer != null) {
                        CollectionViewer collectionViewer;
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            collectionViewer = mapper.readValue(sCollectionViewer, new TypeReference<CollectionViewer>() {
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        // The viewer is removed from preferences first; the in-memory copy is then
                        // marked uploaded and handed to the listener, and REFRESH_HOME signals
                        // that the home data must be reloaded.
                        collectionViewer.delete(photoViewer);
                        collectionViewer.setUploadId(null);
                        collectionViewer.setUploaded(true);
                        Constants.REFRESH_HOME = true;
                        uploadEnded(ean, collectionViewer, onReloadListener);
                    }
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, Throwable throwable) {
                    Log.v(LOGTAG, "onError: " + throwable.getMessage());
                    // Errors are matched by upload id rather than by EAN, because the error
                    // callback's UploadInfo only carries the id.
                    removeUpload(context, uploadInfo, onReloadListener);
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo) {
                    Log.v(LOGTAG, "onCompleted: ");
                }

                @Override
                public void onCompletedWhileNotObserving() {
                    Log.v(LOGTAG, "onCompletedWhileNotObserving: ");
                }

            });
            // The id is saved only after the request is subscribed, so a stored viewer with an
            // uploadId always has an upload behind it.
            collectionViewer.setUploadId(uploadId);
            collectionViewer.savePreference(preferences);

        } catch (Exception e) {
            Log.v(LOGTAG, "upload: " + e.getMessage());
            Log.e("AndroidUploadService", e.getMessage(), e);
            // Any failure while building or starting the request releases the EAN and reloads, so
            // nothing stays marked as uploading.
            uploadEnded(collectionViewer.getEan(), collectionViewer, onReloadListener);
        }
    }

    /**
     * The upload of ean is over, sent or not: it leaves the uploads in progress, and the listener
     * reloads the collection.
     */
    private static void uploadEnded(String ean, CollectionViewer collectionViewer, UploadListener onReloadListener) {
        // The set is shared by all uploads, so UPLOAD_IN_PROGRESS is only cleared once the last
        // EAN has left it.
        Constants.EANS_UPLOAD_IN_PROGRESS.remove(ean);
        if (Constants.EANS_UPLOAD_IN_PROGRESS.size() == 0) {
            Constants.UPLOAD_IN_PROGRESS = false;
        }
        if (onReloadListener != null) {
            onReloadListener.reload(collectionViewer);
        }
    }

    /**
     * Scans every viewer stored in "photos_viewer" and, for each one whose uploadId matches the
     * failed upload, clears that id, saves the viewer back and ends the upload, keeping its photos
     * for a later try.
     */
    private void removeUpload(Context context, UploadInfo uploadInfo, UploadListener onReloadListener) {
        SharedPreferences photoViewer = context.getSharedPreferences("photos_viewer", Context.MODE_PRIVATE);
        Map<String, ?> photoViewerAll = photoViewer.getAll();
        for (Map.Entry<String, ?> entry : photoViewerAll.entrySet()) {
            // Each stored value is read as its string form and parsed as a CollectionViewer; an
            // entry that does not parse is logged and skipped.
            String sCollectionViewer = entry.getValue().toString();
            if (sCollectionViewer != null) {
                CollectionViewer collectionViewer;
                ObjectMapper mapper = new ObjectMapper();
                try {
                    collectionViewer = mapper.readValue(sCollectionViewer, new TypeReference<CollectionViewer>() {
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                // Viewers without an uploadId are skipped, since they are not being sent.
                if (collectionViewer.getUploadId() != null && collectionViewer.getUploadId().equals(uploadInfo.getUploadId())) {
                    collectionViewer.setUploadId(null);
                    collectionViewer.savePreference(photoViewer);
                    uploadEnded(collectionViewer.getEan(), collectionViewer, onReloadListener);
                }
            }
        }
    }

    /**
     * Posts the zone chosen on an OCR prediction, either with a re-cropped image file or with a
     * reference to the collection's composition photo, and reports whether the server sent
     * congratulations.
     */
    public void saveZone(Prediction prediction, ApiDelegate<Prediction> delegate) {
        File file = null;
        String fileName = null;
        HashMap<String, String> map = new HashMap<>();
        // Only the first composition of the prediction is sent.
        map.put("composition", prediction.getCompositions().get(0).getComposition());
        map.put("lines", prediction.getLines());
        map.put("ean", prediction.getEan());
        // A re-cropped image is sent as a file along with the collection id; otherwise no file
        // goes out and the server gets a photo id instead.
        if (prediction.isImageRecroppedToUpload()) {
            map.put("collection_id", prediction.getCollection_id());
            file = prediction.getFileOCRArrayList().get(0);
            fileName = file.getName();
        } else {
            String photoId = "";
            // If several photos have type "composition", the last one wins; with none, photo_id is
            // sent as an empty string.
            for (Photo photo : prediction.getCollection().getPhotos()) {
                if (photo.getType().equals("composition")) {
                    photoId = photo.getId();
                }
            }
            map.put("photo_id", photoId);
        }
        String url = "https://cosmetics.example/api/photos/zone?os=android&version=1.42.1";
        // The file and its name are null when there is no re-cropped image, so only the map fields
        // are posted.
        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures use error code 0 and a connection message, unlike the -1 used
                // for a bad reply.
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                try {
                    JSONObject jObject = new JSONObject(responseData);
                    if (jObject.getString("status").equals("success")) {
                        // The code is read as an int here, where the list loads compare it as a
                        // string.
                        if (jObject.getInt("code") == 200) {
                            prediction.setCongratulations(jObject.getBoolean("congratulations"));
                            delegate.apiResult(prediction);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        // For a non-success status, the server's own "message" text is passed on
                        // with code 0.
                        delegate.apiError(0, jObject.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, null, fileName, file, map);
    }
}
