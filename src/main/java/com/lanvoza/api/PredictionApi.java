/*
 * Wraps the prediction endpoints of a remote HTTP service. Each public method builds a URL and,
 * for POSTs, a JSON body or form fields, then passes an OkHttp Callback to the inherited getApi,
 * postApi or deleteApi helpers. When a response or a network failure arrives, the callback reads
 * the body once as text and checks its status and code fields with org.json. It then maps the
 * payload with Jackson and answers the caller's delegate through apiResult or apiError, using a
 * localized message. getPrediction and analyse pass their parsed Prediction through
 * formatePrediction, which fills each composition from the raw JSON before the delegate sees it.
 */
package com.lanvoza.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.ApiSearchDelegate;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.CompositionMatching;
import com.lanvoza.model.InciComposant;
import com.lanvoza.model.InciComposition;
import com.lanvoza.model.InciFamille;
import com.lanvoza.model.NaturalExtract;
import com.lanvoza.model.Prediction;
import com.lanvoza.model.User;
import com.lanvoza.tools.UserUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredictionApi extends Api {

    /**
     * Log tag built from the runtime class name, so a subclass logs under its own name after the
     * IB- prefix.
     */
    private final String LOGTAG = "IB-"+getClass().getSimpleName();

    /**
     * Fetches one page of predictions, and only the page key of params is read. On code 200 the
     * whole body is mapped as an ApiResult holding a Prediction list, and the delegate gets the
     * results together with the total from numFound. Network failures and bad data both report -1.
     */
    public void listPredictions(HashMap<String, Object> params, ApiSearchDelegate<ArrayList<Prediction>> delegate){
        Callback callbackApi = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Context context = App.getContext();
                delegate.apiError(-1, context.getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Context context = App.getContext();
                try {
                    // The body is read as text once, and that same string feeds both the org.json
                    // check and the Jackson mapping below.
                    String jsonRes = response.body().string();
                    JSONObject jObject = new JSONObject(jsonRes);
                    // getInt throws JSONException when code is missing or not numeric, which lands
                    // in the catch below and gives the same incorrect-data error as a non-200
                    // code.
                    if(jObject.getInt("code") == 200){
                        ObjectMapper mapper = new ObjectMapper();
                        ApiResult<ArrayList<Prediction>> predictionResult = mapper.readValue(jsonRes, new TypeReference<ApiResult<ArrayList<Prediction>>>(){});
                        delegate.apiResult(predictionResult.getResults(), predictionResult.getNumFound());
                    }else{
                        delegate.apiError(-1, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (Exception e) {
                    // Any exception in the block, from reading, parsing, mapping or the delegate
                    // call, is logged at verbose level and turned into the incorrect-data error.
                    Log.v(LOGTAG, "onResponse: " + e.getMessage());
                    delegate.apiError(-1, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        };
        String url = "https://cosmetics-app.example/api/prediction/list?os=android&version=1.42.1";
        // The page value is appended in its toString form, so page 3 ends the query with &page=3;
        // without a page key no page parameter is sent.
        if(params.containsKey("page")){
            url += "&page=" + params.get("page");
        }
        getApi(url, callbackApi);
    }

    /**
     * Get matching ingredients from the raw text
     * @param composition - raw text
     * @param delegate - callback function
     */
    public void getMatchingTextIngredients(String composition, ApiDelegate<CompositionMatching> delegate){

        // The raw text is wrapped as the single composition field, so Jackson writes a JSON object
        // with that one key.
        Map<String,String> values = new HashMap<String,String>();
        values.put("composition", composition);

        String json = "";

        // If serialization fails, the stack trace is printed and the request still goes out with
        // the empty string as its body.
        try {
            json = new ObjectMapper().writeValueAsString(values);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // On a network failure this method reports code 0, where listPredictions and getPrediction
        // report -1.
        Callback callbackApi = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Context context = App.getContext();
                delegate.apiError(0, context.getResources().getString(R.string.internetConnectionProblem));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read outside the try, so an IOException while reading it is thrown
                // out of onResponse and never reaches the delegate.
                String jsonRes = response.body().string();
                try {
                    JSONObject jObject = new JSONObject(jsonRes);

                    // A success status with code 200 maps results into CompositionMatching. A
                    // success status with any other code gives -1. Any other status forwards the
                    // server's own message with code 0.
                    if(jObject.getString("status").equals("success")) {
                        if (jObject.getInt("code") == 200) {
                            ObjectMapper mapper = new ObjectMapper();
                            CompositionMatching compositionMatching = mapper.readValue(jObject.getString("results"), new TypeReference<CompositionMatching>() {});
                            delegate.apiResult(compositionMatching);
                        } else {
                            Context context = App.getContext();
                            delegate.apiError(-1, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    }else{
                        delegate.apiError(0, jObject.getString("message"));
                    }
                }catch (JSONException | JsonProcessingException e){
                    Context context = App.getContext();
                    delegate.apiError(0, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                }

            }
        };

        postApi("https://cosmetics-app.example/api/prediction/match?os=android&version=1.42.1", callbackApi, json);
    }

    /**
     * get a prediction
     * @param id - prediction id
     * @param activity
     * @param delegate - callback function
     */
    public void getPrediction(Integer id, Activity activity, ApiDelegate<Prediction> delegate){
        // Unlike analyse, the Prediction here sits in the results of an ApiResult envelope.
        // formatePrediction fills its compositions from the same parsed JSON before the delegate
        // is called, so the caller only ever receives the filled object.
        Callback callbackApi = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Context context = App.getContext();
                delegate.apiError(-1, context.getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Context context = App.getContext();
                try {
                    String jsonRes = response.body().string();
                    JSONObject jObject = new JSONObject(jsonRes);
                    if(jObject.getInt("code") == 200){
                        ObjectMapper mapper = new ObjectMapper();
                        ApiResult<Prediction> predictionResult = mapper.readValue(jsonRes, new TypeReference<ApiResult<Prediction>>(){});
                        Prediction prediction = predictionResult.getResults();
                        formatePrediction(activity,prediction,jObject);
                        delegate.apiResult(prediction);
                    }else{
                        delegate.apiError(-1, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                }catch (JSONException e){
                    Log.v(LOGTAG, "onResponse: " + "JSONException "+e.getMessage());
                    delegate.apiError(-1, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                } catch (IOException e) {
                    Log.v(LOGTAG, "onResponse: " + "IOException "+e.getMessage());
                    delegate.apiError(-1, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                }

            }
        };

        // The {id} placeholder is replaced with String.valueOf(id), so a null id puts the text
        // null into the path. deletePrediction uses the same path with a DELETE.
        getApi("https://cosmetics-app.example/api/prediction/variant/{id}?os=android&version=1.42.1".replace("{id}", String.valueOf(id)), callbackApi);
    }

    /**
     * analyse a prediction
     * @param prediction - prediction to analyse
     * @param activity
     * @param delegate - callback function
     */
    public void analyse(Prediction prediction, Activity activity, ApiDelegate<Prediction> delegate){

        // Form fields that go with the optional image. They are filled only for a non-null
        // prediction, so a null prediction sends no fields at all.
        HashMap<String, String> params = new HashMap<>();

        if(prediction != null) {
            // Only the first composition is sent. The prediction therefore needs at least one
            // composition, or get(0) throws before any request is made.
            params.put("composition", prediction.getCompositions().get(0).getComposition());

            if(prediction.getCompositions().get(0).getComposition_source()!=null) {
                params.put("composition_source", prediction.getCompositions().get(0).getComposition_source());
            }

            // id and is_bio are always put for an existing prediction, as String.valueOf of their
            // values.
            params.put("id", String.valueOf(prediction.getId()));
            if(prediction.getTitle() != null) {
                params.put("title", prediction.getTitle());
            }
            params.put("is_bio", String.valueOf(prediction.getFieldBio()));
            if(prediction.getCategory_id()!=null) {
                params.put("category_id", String.valueOf(prediction.getCategory_id()));
            }

            // When the image is flagged for deletion, the image field carries the text false.
            if (prediction.isImageDelete()) {
                params.put("image", String.valueOf(false));
            }
            if (prediction.getEan() != null){
                params.put("ean", prediction.getEan());
            }

            // Ignored terms become indexed keys in list order: two terms give ignored_terms[0] and
            // ignored_terms[1].
            if(prediction.getCompositions().get(0).getIgnored_terms() != null) {
                int i = 0;
                for (String ignoredTerm : prediction.getCompositions().get(0).getIgnored_terms()) {
                    params.put("ignored_terms[" + i + "]", ignoredTerm);
                    i++;
                }
            }

            if(prediction.getCollection() != null){
                params.put("collection_id", prediction.getCollection().getId());
            }
        }

        try {
            new ObjectMapper().writeValueAsString(params);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // Here results is the Prediction itself, with no ApiResult envelope. formatePrediction
        // then fills it from the same response before the delegate receives it.
        Callback callbackApi = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Context context = App.getContext();
                delegate.apiError(0, context.getResources().getString(R.string.internetConnectionProblem));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonRes = response.body().string();
                try {
                    JSONObject jObject = new JSONObject(jsonRes);

                    if(jObject.getString("status").equals("success")) {
                        if (jObject.getInt("code") == 200) {
                            ObjectMapper mapper = new ObjectMapper();
                            Prediction prediction = mapper.readValue(jObject.getString("results"), new TypeReference<Prediction>() {});
                            formatePrediction(activity,prediction,jObject);
                            delegate.apiResult(prediction);
                        } else {
                            Context context = App.getContext();
                            delegate.apiError(-1, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    }else{
                        delegate.apiError(0, jObject.getString("message"));
                    }
                }catch (JSONException | JsonProcessingException e){
                    Context context = App.getContext();
                    delegate.apiError(0, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                }

            }
        };

        // postApi gets a null JSON body, the field name image, the file to upload and the form
        // fields. When the prediction is null, the file argument is null too.
        postApi("https://cosmetics-app.example/api/prediction/analyse?os=android&version=1.42.1", callbackApi, null, "image", prediction != null ? prediction.getImageToUpload() : null, params);
    }

    /**
     * retrieve the ingredients to confirm after image analysis (analyse / photo)
     * @param photo_id - The analyzed image id
     * @param image - photo image
     * @param activity
     * @param delegate - callback function
     */
    public void getMatchingOCRIngredients(String photo_id, File image, Activity activity, ApiDelegate<CompositionMatching> delegate){

        HashMap<String, String> params = new HashMap<>();
        // Send the user's secure data when there is one
        User user = UserUtils.getInstance(App.getContext()).getUser();
        if(user.getSecureData() != null){
            params.put("user_secure_data", user.getSecureData());
        }

        String url;
        if(photo_id != null){
            // existing photo: photos OCR endpoint
            params.put("photo_id", photo_id);
            url = "https://cosmetics-app.example/api/photos/ocr?os=android&version=1.42.1";
        }else{
            // no photo id: prediction OCR endpoint
            url = "https://cosmetics-app.example/api/prediction/ocr?os=android&version=1.42.1";
        }

        // The user object captured above is shared with this callback, which may write new secure
        // data back onto it.
        Callback callbackApi = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Context context = App.getContext();
                delegate.apiError(0, context.getResources().getString(R.string.internetConnectionProblem));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonRes = response.body().string();
                try {
                    JSONObject jObject = new JSONObject(jsonRes);

                    if(jObject.getString("status").equals("success")) {
                        if (jObject.getInt("code") == 200) {
                            ObjectMapper mapper = new ObjectMapper();
                            CompositionMatching compositionMatching = mapper.readValue(jObject.getString("results"), new TypeReference<CompositionMatching>() {});
                            // The delegate is answered before the secure data update, so code
                            // running in apiResult still sees the old value on the User object.
                            delegate.apiResult(compositionMatching);
                            // Update user info on success
                            if (compositionMatching.getNewSecureData() != null && !compositionMatching.getNewSecureData().equals("")) {
                                user.setSecureData(compositionMatching.getNewSecureData());
                            }
                        } else {
                            Context context = App.getContext();
                            delegate.apiError(-1, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    }else{
                        delegate.apiError(0, jObject.getString("message"));
                    }
                }catch (JSONException | JsonProcessingException e){
                    Context context = App.getContext();
                    delegate.apiError(0, context.getResources().getString(R.string.dataReceivedIsIncorrect));
                }

            }
        };

        // Both endpoints get the image under the image field; photo_id travels in params only for
        // the photos endpoint.
        postApi(url, callbackApi, null, "image", image, params);
    }

    /**
     * delete a prediction
     * @param id - prediction id
     * @param delegate - callback function
     */
    public void deletePrediction(Integer id, ApiDelegate delegate){
        // Only the status field is checked. On success apiResult gets null; any other status
        // forwards the server message with -1. Network and parse failures give the fixed text Oops
        // ! rather than a localized string.
        Callback callbackApi = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read outside the try, as in the other POST callbacks, so an IOException here is
                // thrown from onResponse and not passed to the delegate.
                String jsonRes = response.body().string();
                try {
                    JSONObject jObject = new JSONObject(jsonRes);

                    if (jObject.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, jObject.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        };
        // Same variant path as getPrediction, with the {id} placeholder replaced the same way,
        // sent through deleteApi.
        String url = "https://cosmetics-app.example/api/prediction/variant/{id}?os=android&version=1.42.1".replace("{id}", String.valueOf(id));
        deleteApi(url, callbackApi);
    }

    /**
     * Fill the prediction's compositions with the ingredients, families and extracts of the raw JSON response
     */
    private void formatePrediction(Activity activity, Prediction prediction, JSONObject jObject) throws JSONException, JsonProcessingException {

        // A single mapper serves every ingredient, family and extract read in the loops below.
        ObjectMapper mapper = new ObjectMapper();
        // The synthesis_families setting counts as on only when it equals the text 1, and this one
        // flag is passed to every addComposants call.
        boolean isSynthesis =  UserUtils.getInstance(activity).getSettings("synthesis_families").equals("1");


        // New list that replaces the prediction's compositions at the end; its growing size also
        // serves as the index into the JSON compositions array.
        ArrayList<InciComposition> compositions = new ArrayList<InciComposition>();

        for (InciComposition composition : prediction.getCompositions()) {

            // Each composition of the prediction is filled from the JSON composition at the same
            // position in the response.
            JSONArray jArrayCompositions = jObject.getJSONObject("results").getJSONArray("compositions");

            // j equals the number of compositions already handled, so the second composition reads
            // JSON index 1. If the response holds fewer JSON compositions than the prediction has,
            // the extra compositions are added to the list unfilled.
            int j = compositions.size();
            if (j < jArrayCompositions.length()) {
                JSONObject compositionJObject = (JSONObject) jArrayCompositions.get(j);

                // define ingredient in composition
                JSONArray jCompositionStrings = compositionJObject.getJSONArray("ingredients");
                for (int i = 0; i < jCompositionStrings.length(); i++) {
                    JSONObject jCompositionString = (JSONObject) jCompositionStrings.get(i);

                    // Jackson first maps the ingredient's own fields. The has checks below then
                    // overwrite selected values from differently named keys, such as package_name
                    // into nom and name into nom_lang.
                    InciComposant incicomposant = mapper.readValue(jCompositionString.toString(), new TypeReference<InciComposant>() {});

                    if (jCompositionString.has("package_name")) {
                        incicomposant.setNom(jCompositionString.get("package_name").toString());
                    }
                    if (jCompositionString.has("score")) {
                        // The score is cast directly, so it has to arrive as a JSON integer.
                        incicomposant.setDanger((Integer) jCompositionString.get("score"));
                    }
                    if (jCompositionString.has("is_optional")) {
                        incicomposant.setFacultatif((Boolean) jCompositionString.get("is_optional"));
                    }

                    // is_active is the only flag given a default: without the key the ingredient
                    // is marked not active. A missing is_optional or is_nano leaves whatever
                    // Jackson mapped.
                    if (jCompositionString.has("is_active")) {
                        incicomposant.setActive((Boolean) jCompositionString.get("is_active"));
                    } else {
                        incicomposant.setActive(false);
                    }

                    if (jCompositionString.has("is_nano")) {
                        incicomposant.setNano((Boolean) jCompositionString.get("is_nano"));
                    }
                    if (jCompositionString.has("name")) {
                        incicomposant.setNom_lang(jCompositionString.get("name").toString());
                    }
                    if (jCompositionString.has("alert")) {
                        incicomposant.setAlerte_lang(jCompositionString.get("alert").toString());
                    }

                    // define families
                    if (jCompositionString.has("families")) {
                        JSONArray jArray = (JSONArray) jCompositionString.get("families");

                        // Each family is mapped, given its score as its danger value, and appended
                        // to the ingredient's family list in JSON order.
                        for (int k = 0; k < jArray.length(); k++) {

                            JSONObject jfamille = (JSONObject) jArray.get(k);

                            InciFamille famille = mapper.readValue(jfamille.toString(), new TypeReference<InciFamille>() {
                            });

                            // get throws JSONException when a family has no score, and that aborts
                            // formatting of the whole prediction.
                            famille.setDanger((Integer) jfamille.get("score"));

                            incicomposant.getFamilles().add(famille);
                        }
                    }

                    // An ingredient whose danger is -2 gets one extra family carrying the
                    // localized unknown-ingredient label and the same -2 value.
                    if (incicomposant.getDanger() == -2) {
                        InciFamille famille = new InciFamille("-2", App.getContext().getResources().getString(R.string.unknown_ingredient), -2, 0);
                        incicomposant.getFamilles().add(famille);
                    }


                    // The extract is attached only when it has a name. latin_name is read only
                    // inside that case, so an extract with just a latin name is dropped.
                    if (jCompositionString.has("natural_extract")) {

                        NaturalExtract naturalExtract = mapper.readValue(jCompositionString.get("natural_extract").toString(), new TypeReference<NaturalExtract>() {
                        });
                        JSONObject jNaturalExtract = (JSONObject) jCompositionString.get("natural_extract");

                        if (jNaturalExtract.has("name")) {
                            naturalExtract.setNom(jNaturalExtract.get("name").toString());
                            if (jNaturalExtract.has("latin_name")) {
                                naturalExtract.setNom_latin(jNaturalExtract.get("latin_name").toString());
                            }
                            incicomposant.setNaturalExtracts(naturalExtract);
                        }
                    }

                    // Ingredients are added in JSON order, each with the same isSynthesis flag.
                    composition.addComposants(incicomposant, isSynthesis);
                }

                // info, when present, becomes the composition's note.
                if (compositionJObject.has("info")) {
                    composition.setNoteInci(compositionJObject.get("info").toString());
                }

                // Both indices are reset to zero right before buildSynthese is called on the
                // filled composition.
                composition.setIndiceInci(0f);
                composition.setIndiceInciSur20(0f);
                composition.buildSynthese();
            }

            // Each composition is added once, after its matching JSON composition has been read
            // into it.
            compositions.add(composition);
        }

        // The prediction's list is replaced rather than edited, and it holds the same composition
        // objects in their original order.
        prediction.setCompositions(compositions);
    }
}
