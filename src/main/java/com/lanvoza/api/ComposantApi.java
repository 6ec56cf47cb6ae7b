/*
 * Fetches ingredient data from the inci endpoints: one ingredient's detail, a paged
 * natural-extract keyword search, and the list of ingredient families. Each call goes through the
 * inherited getApi or postApi helper with an anonymous OkHttp Callback and reports only through
 * its delegate. The search keeps its paging state in the caller's SearchBuilder. Each request
 * sends that object's current cursor mark, and a successful response stores the next one back, so
 * reusing the same SearchBuilder fetches the following page.
 */
package com.lanvoza.api;

import android.app.Activity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.AutocompleteDelegate;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.Autocomplete;
import com.lanvoza.model.InciComposantDetail;
import com.lanvoza.model.InciFamille;
import com.lanvoza.model.IngredientAutocomplete;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class ComposantApi extends Api {

    /**
     * Built from the runtime class name, so a subclass gets a tag with its own name after the
     * "IB-" prefix.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * Fetches one ingredient's detail by numeric id. The body is mapped directly with Jackson,
     * without checking a "code" field, so any body that maps counts as success.
     */
    public void getComposantDetail(final Activity activity, Integer composantId, final ApiDelegate<InciComposantDetail> delegate){
        String url = "https://backend.example/api/inci/{id}?os=android&version=1.42.1";

        url = url.replace("{id}", String.valueOf(composantId));

        getApi(url, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    String jsonData = response.body().string();
                    ObjectMapper mapper = new ObjectMapper();
                    InciComposantDetail composantDetail = mapper.readValue(jsonData, new TypeReference<InciComposantDetail>() {
                    });

                    // Called on the parsed object before it reaches the delegate, so the delegate
                    // always receives the object after this step has run.
                    composantDetail.buildInfoArray();
                    delegate.apiResult(composantDetail);
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    public void getNaturalExtract(String s, final AutocompleteDelegate delegate, final SearchBuilder searchBuilder){

        String url = "https://backend.example/api/inci/naturalExtract?os=android&version=1.42.1";

        //Param building
        Map<String, Object> map = new HashMap<>();
        map.put("keywords", s);
        // Limit and cursor come from the SearchBuilder. Its cursor mark is updated below when a
        // response carries one.
        map.put("limit", searchBuilder.getLimit());
        map.put("cursorMark", searchBuilder.getCursorMark());

        String json = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            // Unlike the other methods, a serialization failure here stops before any request is
            // sent.
            delegate.autoError(-1, "Oops !");
            return;
        }

        //Call
        this.postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.autoError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonData = response.body().string();

                    ObjectMapper mapper = new ObjectMapper();
                    ApiResult<ArrayList<IngredientAutocomplete>> ingredients = mapper.readValue(jsonData, new TypeReference<ApiResult<ArrayList<IngredientAutocomplete>>>() {
                    });
                    if (ingredients.getCode() == 200) {
                        // A response without a cursor mark leaves the previous mark in the
                        // SearchBuilder unchanged.
                        if (ingredients.getCursorMark() != null) {
                            searchBuilder.setCursorMark(ingredients.getCursorMark());
                        }
                        Autocomplete result = new Autocomplete();
                        result.setIngredients(ingredients.getResults());
                        delegate.autoResult(result);
                    } else {
                        // A non-200 code is delivered as an empty Autocomplete result, not as an
                        // error.
                        delegate.autoResult(new Autocomplete());
                    }
                } catch (Exception e) {
                    delegate.autoError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        },json);
    }

    public void getFamillesFonctions(final ApiDelegate<ArrayList<InciFamille>> delegate){
        String url = "https://backend.example/api/inci/familles_fonctions?os=android&version=1.42.1";

        getApi(url, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    String jsonData = response.body().string();

                    JSONObject jsonObject = new JSONObject(jsonData);

                    ObjectMapper mapper = new ObjectMapper();
                    // Only the "familles" array is taken from the body; org.json turns it back
                    // into text for Jackson to map.
                    ArrayList<InciFamille> familles = mapper.readValue(jsonObject.get("familles").toString(), new TypeReference<ArrayList<InciFamille>>() {
                    });

                    ArrayList<Integer> restrictions = new ArrayList<>();
                    // The user's restriction list under the "FAMILLE" key is used when it exists;
                    // otherwise an empty list is kept, so no family is pre-checked.
                    if (UserUtils.getInstance(App.getContext()).getUser().getRestrictions() != null
                            && UserUtils.getInstance(App.getContext()).getUser().getRestrictions().get("FAMILLE") != null) {
                        restrictions = UserUtils.getInstance(App.getContext()).getUser().getRestrictions().get("FAMILLE");
                    }

                    // Keep only the families indexed in search, pre-checking those the user restricted
                    ArrayList<InciFamille> reducedList = new ArrayList<>();
                    for (InciFamille f : familles) {
                        if (f.isInSolr()) {

                            // For example, with restrictions [4, 9] and indexed families 4 and 5,
                            // both families are returned, with 4 checked and 5 unchecked. A family
                            // 9 that is not indexed is dropped despite the restriction.
                            if (restrictions.contains(Integer.valueOf(f.getId()))) {
                                f.setChecked(true);
                            }

                            reducedList.add(f);

                        }
                    }

                    delegate.apiResult(reducedList);
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

}
