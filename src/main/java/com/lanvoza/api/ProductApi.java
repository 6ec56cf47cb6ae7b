/*
 * Wraps the product backend's HTTP endpoints for the app. Each public method builds a URL, usually
 * by putting the EAN into the path, and hands it with an OkHttp Callback to the inherited getApi,
 * postApi or deleteApi. The callback parses the JSON reply and reports to the caller's delegate
 * through apiResult or apiError. Replies are judged by a "code" field (200 data, 204 empty, 400
 * server message) or by a "status" field. Transport failures map to the internetConnectionProblem
 * string, and parse exceptions map to dataReceivedIsIncorrect. create and contributionVote ignore
 * the reply, and getProductDetail delegates parsing to the inner CallbackApi, which rebuilds
 * ingredient compositions.
 */
package com.lanvoza.api;

import android.app.Activity;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.ApiSearchDelegate;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.InciComposant;
import com.lanvoza.model.InciComposantDetail;
import com.lanvoza.model.InciComposition;
import com.lanvoza.model.InciFamille;
import com.lanvoza.model.Prix;
import com.lanvoza.model.ProductComment;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.StatCount;
import com.lanvoza.model.Suggestion;
import com.lanvoza.tools.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductApi extends Api {
    /**
     * Log tag for this class, built as "IB-" plus the simple class name; contributionVote uses it
     * to log its request body.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * Unlike the other getters, this needs an Activity, because CallbackApi reads the user's
     * settings through it before it builds the product.
     */
    public void getProductDetail(Activity act, String ean, final ApiDelegate<ProductDetail> delegate) {
        // The {ean} placeholder is replaced verbatim with no URL encoding, so an EAN of 3600523
        // yields a path ending in product/3600523 before the fixed query string.
        String url = "https://cosmetics.example/api/product/{ean}?os=android&version=1.42.1".replace("{ean}", ean);
        getApi(url, new CallbackApi(delegate, act));
    }

    /**
     * Fetches the reduced product form and binds the whole reply to ProductItem, without the
     * composition processing done for the detail call.
     */
    public void getProductMini(String ean, final ApiDelegate<ProductItem> delegate) {
        String url = "https://cosmetics.example/api/product/mini/{ean}?os=android&version=1.42.1".replace("{ean}", ean);

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures surface as code -1 with the localized connection message and
                // never reach the parsing below.
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read fully into a string so it can be parsed twice: first as a
                    // tree to inspect "code", then bound to the target type.
                    String json = response.body().string();

                    ObjectMapper mapper = new ObjectMapper();
                    // If the reply has no "code" field, get returns null and the asInt call
                    // throws, which ends in the dataReceivedIsIncorrect branch.
                    JsonNode obj = mapper.readValue(json, JsonNode.class);

                    // Stays null for any code other than 200 or 400, so a 500 reply reaches
                    // apiResult(null) rather than apiError; callers must accept a null product.
                    ProductItem product = null;

                    if (obj.get("code").asInt() == 200) {
                        // Traitement des données reçues
                        product = mapper.readValue(json, new TypeReference<ProductItem>(){});
                    } else if (obj.get("code").asInt() == 400) {
                        JSONObject jObject = new JSONObject(json);
                        // Uses org.json only to pull the server's "message"; if that key is
                        // missing, getString throws JSONException, which the catch below turns
                        // into the generic message.
                        delegate.apiError(-1, jObject.getString("message"));
                        return;
                    }
                    // Retourne les données
                    delegate.apiResult(product);
                } catch (Exception ex) {
                    // Catches every exception, including binding errors and null dereferences from
                    // missing keys, and reports them all with the same generic text.
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Returns the price list of a product; any non-200 code is reported as the noPrice message
     * rather than as a data error.
     */
    public void getPrix(String ean, final ApiDelegate<ArrayList<Prix>> delegate) {
        String url = "https://cosmetics.example/api/prix/get/{ean}?os=android&version=1.42.1".replace("{ean}", ean);

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();

                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode obj = mapper.readValue(json, JsonNode.class);

                    // On 200 only the "liste_prix" array is re-serialized and bound to a list of
                    // Prix; a missing array makes get return null and the call ends in the catch.
                    if (obj.get("code").asInt() == 200) {
                        // Traitement des données reçues
                        ArrayList<Prix> prix = mapper.readValue(obj.get("liste_prix").toString(), new TypeReference<ArrayList<Prix>>(){});
                        // Retourne les données
                        delegate.apiResult(prix);
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.noPrice));
                        return;
                    }
                } catch (Exception ex) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Asks only whether prices exist, reading the boolean "has_prix" from a 200 reply.
     */
    public void hasPrix(String ean, final ApiDelegate<Boolean> delegate) {
        String url = "https://cosmetics.example/api/prix/has/{ean}?os=android&version=1.42.1".replace("{ean}", ean);

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();

                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode obj = mapper.readValue(json, JsonNode.class);

                    if (obj.get("code").asInt() == 200) {
                        // Retourne les données
                        delegate.apiResult(obj.get("has_prix").asBoolean());
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (Exception ex) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Posts a JSON body of the form {"id": id}; on success the delegate gets apiResult(null), so
     * it carries no payload.
     */
    public void notification(String id, final ApiDelegate delegate) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", id);

        // If serialization fails, the exception is only printed and the empty string is still
        // posted as the body.
        String exp = "";
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            exp = objectMapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/product/notification?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This method and update report errors with code 0 instead of -1 for transport and
                // parse failures.
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read outside the try, so an IOException here propagates to OkHttp
                // instead of reaching the delegate.
                String json = response.body().string();

                try {
                    JSONObject obj = new JSONObject(json);
                    // Success is decided by "status" equal to "success", not by "code"; any other
                    // status hands the server's "message" to the delegate.
                    if (obj.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(0, obj.getString("message"));
                    }
                } catch (JSONException ex) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, exp);
    }

    /**
     * Pages through a product list bound via ApiResult; the optional "page" entry is appended as a
     * query parameter.
     */
    public void subscription(final HashMap<String, Object> parameters, final ApiDelegate<ArrayList<ProductDetail>> delegate) {
        String url = "https://cosmetics.example/api/product/subscription?os=android&version=1.42.1";
        if (parameters.containsKey("page")) {
            // The value is concatenated with its toString form, so an Integer 3 becomes &page=3.
            url += "&page=" + parameters.get("page");
        }

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();

                    JSONObject obj2 = new JSONObject(json);

                    // On 200 the whole reply is bound to ApiResult and only its results list is
                    // handed over; the total count is dropped.
                    if (obj2.getInt("code") == 200) {
                        // Traitement des données reçues
                        ObjectMapper mapper = new ObjectMapper();
                        ApiResult<ArrayList<ProductDetail>> apiResult = mapper.readValue(json, new TypeReference<ApiResult<ArrayList<ProductDetail>>>(){});
                        // Retourne les données
                        delegate.apiResult(apiResult.getResults());
                    } else if (obj2.getInt("code") == 204) {
                        // A 204 on a later page (page 3, say) yields code -2, which marks the end
                        // of paging, while a 204 with no page or page 1 yields -1, meaning an
                        // empty list. Both carry an empty message. The cast needs an Integer
                        // value; any other type throws ClassCastException and reports
                        // dataReceivedIsIncorrect.
                        if (parameters.containsKey("page") && ((int)parameters.get("page")) > 1) {
                            delegate.apiError(-2, "");
                        } else {
                            delegate.apiError(-1, "");
                        }
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (Exception ex) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Sends a DELETE to the account subscription endpoint; only code 200 counts as success,
     * reported as apiResult(null).
     */
    public void deleteSubscription(final ApiDelegate delegate) {
        deleteApi("https://cosmetics.example/api/account/subscription?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();

                    JSONObject obj2 = new JSONObject(json);

                    if (obj2.getInt("code") == 200) {
                        delegate.apiResult(null);
                    } else {
                        // Any other code passes the server's "message" on; a missing message
                        // throws and falls to the generic error.
                        delegate.apiError(-1, obj2.getString("message"));
                    }
                } catch (Exception ex) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Same paging scheme as subscription, but reports through an ApiSearchDelegate so the total
     * hit count can go along with the page.
     */
    public void follow(final HashMap<String, Object> parameters, final ApiSearchDelegate<ArrayList<ProductComment>> delegate) {
        String url = "https://cosmetics.example/api/product/follow?os=android&version=1.42.1";
        if (parameters.containsKey("page")) {
            url += "&page=" + parameters.get("page");
        }

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();

                    JSONObject obj2 = new JSONObject(json);

                    if (obj2.getInt("code") == 200) {
                        // Traitement des données reçues
                        ObjectMapper mapper = new ObjectMapper();
                        ApiResult<ArrayList<ProductComment>> apiResult = mapper.readValue(json, new TypeReference<ApiResult<ArrayList<ProductComment>>>(){});
                        // Retourne les données
                        delegate.apiResult(apiResult.getResults(), apiResult.getNumFound());
                    } else if (obj2.getInt("code") == 204) {
                        // Same end-of-pages rule as subscription: -2 past page 1, -1 otherwise,
                        // and the page value must be an Integer.
                        if (parameters.containsKey("page") && ((int)parameters.get("page")) > 1) {
                            delegate.apiError(-2, "");
                        } else {
                            delegate.apiError(-1, "");
                        }
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (Exception ex) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Posts the given map as JSON to the product view statistics endpoint, with no delegate; the
     * outcome is never reported.
     */
    public void create(Map<String, Object> parameters) {
        String exp = "";
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            exp = objectMapper.writeValueAsString(parameters);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/stats/view/product?os=android&version=1.42.1", new Callback() {
            // Failures are ignored on purpose because nothing waits on this call.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is closed unread so its connection resources are released, since
                // nothing else consumes it.
                response.close();
            }
        }, exp);
    }

    /**
     * Posts product edits as JSON and returns the server's "message" string on success.
     */
    public void update(final HashMap<String, Object> map, final ApiDelegate<String> delegate) {
        String exp = "";
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            exp = objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/product/update?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();

                try {
                    JSONObject obj = new JSONObject(json);
                    // Both conditions are required: status "success" with code 200 gives
                    // apiResult(message), status "success" with any other code gives -1 and the
                    // generic text, and any other status gives 0 with the server's message.
                    if (obj.getString("status").equals("success")) {
                        if (obj.getInt("code") == 200) {
                            delegate.apiResult(obj.getString("message"));
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, obj.getString("message"));
                    }
                } catch (JSONException ex) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, exp);
    }

    /**
     * Fetches a contribution suggestion of the given type for an EAN; type is appended unencoded
     * as a query parameter.
     */
    public void getContributionSuggestions(String ean, String type, ApiDelegate<Suggestion> delegate) {
        String url = "https://cosmetics.example/api/product/contribution/{ean}/suggestions?os=android&version=1.42.1".replace("{ean}", ean);
        url += "&type=" + type;

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();

                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode obj = mapper.readValue(json, JsonNode.class);

                    if (obj.get("code").asInt() == 200) {
                        // Traitement des données reçues
                        Suggestion suggestion = mapper.readValue(obj.get("results").get("suggestion").toString(), new TypeReference<Suggestion>(){});
                        // Retourne les données
                        delegate.apiResult(suggestion);
                    } else {
                        // Non-200 replies report the same noPrice string that getPrix uses.
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.noPrice));
                        return;
                    }
                } catch (Exception ex) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Posts a vote as JSON with type, id, vote and time; the reply is discarded, as in create.
     */
    public void contributionVote(String ean, String type, String id, int vote, float time) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("id", id);
        // vote and time are boxed and serialized as JSON numbers, so time keeps its float value,
        // such as 2.5.
        params.put("vote", vote);
        params.put("time", time);

        String exp = "";
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            exp = objectMapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // Logs the serialized body at verbose level under LOGTAG, or an empty string if
        // serialization failed.
        Log.v(LOGTAG, exp);

        String url = "https://cosmetics.example/api/product/contribution/{ean}/vote?os=android&version=1.42.1".replace("{ean}", ean);

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closes the unread response, as in create, so the connection is released.
                response.close();
            }
        }, exp);
    }

    /**
     * Callback for getProductDetail that turns the reply into a ProductDetail: it binds the
     * product, overlays stats, then builds one InciComposition per numbered ingredient list.
     */
    private class CallbackApi implements Callback {
        private ApiDelegate<ProductDetail> delegate;
        /**
         * Kept only to reach UserUtils, which supplies the synthesis_families setting.
         */
        private Activity act;

        public CallbackApi(ApiDelegate<ProductDetail> delegate, Activity act) {
            this.delegate = delegate;
            this.act = act;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                String json = response.body().string();

                ObjectMapper mapper = new ObjectMapper();
                // The flag is true only when the setting equals "1"; it is passed to every
                // addComposants call below, so it shapes how each composition groups its
                // components.
                Boolean synthese = UserUtils.getInstance(act).getSettings("synthesis_families").equals("1");

                JsonNode obj = mapper.readValue(json, JsonNode.class);

                ProductDetail product = null;

                if (obj.get("code").asInt() == 200) {
                    // Traitement des données reçues
                    product = mapper.readValue(json, new TypeReference<ProductDetail>(){});
                    // Each stat is optional and bound separately, so a reply carrying only "like"
                    // sets only the like count and leaves the rest untouched.
                    if (obj.has("stats")) {
                        JsonNode stats = obj.get("stats");
                        if (stats.has("like")) {
                            product.setLikeCount(mapper.readValue(stats.get("like").toString(), new TypeReference<StatCount>(){}));
                        }
                        if (stats.has("dislike")) {
                            product.setDislikeCount(mapper.readValue(stats.get("dislike").toString(), new TypeReference<StatCount>(){}));
                        }
                        if (stats.has("commentaire")) {
                            product.setCommentCount(mapper.readValue(stats.get("commentaire").toString(), new TypeReference<StatCount>(){}));
                            // Per-locale comment counts are nested under commentaire.countLocale
                            // and bound into a map from locale key to StatCount.
                            if (stats.get("commentaire").has("countLocale")) {
                                product.setLocaleCommentCount(mapper.readValue(stats.get("commentaire").get("countLocale").toString(), new TypeReference<HashMap<String, StatCount>>(){}));
                            }
                        }
                    }

                    // Parcours les INCIs
                    for (int i = 0; i < 999; i++) {
                        // Compositions live under "incis", "incis2", "incis3" and so on; index 1
                        // is skipped, so the unsuffixed list plays the role of number 1. Looping
                        // stops at the first missing key, so "incis3" without "incis2" is never
                        // read, and at most 999 indices are tried.
                        if (i == 1) continue;
                        String suffix = (i > 0) ? i + "" : "";
                        if (!obj.has("incis" + suffix)) break;
                        // Each composition is filled from suffixed keys and its components. It
                        // then gets the top-level "valid_incis" count, which is shared by all
                        // compositions, has buildSynthese run, and is added to the product.
                        InciComposition inciComposition = new InciComposition();
                        // Définie les indices
                        if (i == 0) {
                            // The unsuffixed composition takes its indices from keys ending in _1,
                            // matching the skipped index. Values are parsed from text, so a
                            // non-numeric string throws NumberFormatException and the whole reply
                            // is reported as incorrect.
                            if (obj.has("indice_incis_1")) inciComposition.setIndiceInci(Float.parseFloat(obj.get("indice_incis_1").asText()));
                            if (obj.has("indice_sur20_incis_1")) inciComposition.setIndiceInciSur20(Float.parseFloat(obj.get("indice_sur20_incis_1").asText()));
                            if (obj.has("indice_sur20_incis_1_alt")) inciComposition.setIndiceInciSur20Alt(Float.parseFloat(obj.get("indice_sur20_incis_1_alt").asText()));
                        } else {
                            // For i of 2 and above the suffix sits after "indice_incis_", giving,
                            // for example, indice_incis_2 and indice_sur20_incis_2_alt.
                            if (obj.has("indice_incis_" + suffix)) inciComposition.setIndiceInci(Float.parseFloat(obj.get("indice_incis_" + suffix).asText()));
                            if (obj.has("indice_sur20_incis_" + suffix)) inciComposition.setIndiceInciSur20(Float.parseFloat(obj.get("indice_sur20_incis_" + suffix).asText()));
                            if (obj.has("indice_sur20_incis_" + suffix + "_alt")) inciComposition.setIndiceInciSur20Alt(Float.parseFloat(obj.get("indice_sur20_incis_" + suffix + "_alt").asText()));
                        }
                        // Définie la note de la composition
                        if (obj.has("note_incis" + suffix)) inciComposition.setNoteInci(obj.get("note_incis" + suffix).asText());
                        // Définie le titre de la composition
                        if (obj.has("titre_incis" + suffix)) inciComposition.setTitreInci(obj.get("titre_incis" + suffix).asText());
                        // Parcours les composants de cette composition
                        for (JsonNode composant : obj.get("incis" + suffix)) {
                            // Each component is bound on its own, and extra fields are then copied
                            // over only when present.
                            InciComposant inciComposant = mapper.readValue(composant.toString(), new TypeReference<InciComposant>(){});

                            // A danger of -2 gets a synthetic family with id "-2" and the
                            // localized unknown_ingredient label. This relies on getFamilles
                            // returning a non-null list.
                            if (inciComposant.getDanger() == -2) {
                                InciFamille inciFamille = new InciFamille("-2", App.getContext().getResources().getString(R.string.unknown_ingredient), -2, 0);
                                inciComposant.getFamilles().add(inciFamille);
                            }
                            if (composant.has("concentration")) {
                                // Copied only when present, so absent concentrations keep whatever
                                // InciComposant holds by default.
                                inciComposant.setConcentration(composant.get("concentration").asDouble());
                            }
                            if (composant.has("description_lang")) {
                                inciComposant.setBrandDescription(composant.get("description_lang").asText());
                            }
                            if (composant.has("file")) {
                                inciComposant.setBrandFile(composant.get("file").asText());
                            }
                            if (composant.has("origines_lang")) {
                                // Each entry of "origines_lang" is read as plain text and wrapped
                                // in an Origine that holds only its name.
                                for (JsonNode origine : composant.get("origines_lang")) {
                                    InciComposantDetail.Origine origineObj = new InciComposantDetail.Origine();
                                    origineObj.setName(origine.asText());
                                    inciComposant.addBrandOrigine(origineObj);
                                }
                            }
                            // Ajoute le composant à la composition
                            inciComposition.addComposants(inciComposant, synthese);
                        }
                        // Définie le nombre de INCI valides
                        inciComposition.setValidIncis(obj.get("valid_incis").asInt());
                        // Construction des données graphiques
                        inciComposition.buildSynthese();
                        // Ajoute la composition au produit
                        product.addInciComposition(inciComposition);
                    }
                } else if (obj.get("code").asInt() == 400) {
                    // A 400 passes the server's message and returns early, so apiResult is not
                    // called. Codes other than 200 and 400 fall through to apiResult(null).
                    JSONObject jObject = new JSONObject(json);
                    delegate.apiError(-1, jObject.getString("message"));
                    return;
                }
                // Retourne les données
                delegate.apiResult(product);
            } catch (Exception ex) {
                // Any failure while building the product, including a partly built composition, is
                // reported with the generic text and no partial result.
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
        }
    };
}
