/*
 * Lets the user pick which ingredient families to restrict, then saves the picked ids to the
 * server and to the locally stored user. Once the views exist, init asks ComposantApi for the
 * families. apiResult puts them behind a leading "infos" entry in a FamilleAdapter and fills the
 * list on the UI thread, or shows the empty message. The adapter calls save back. save sends the
 * checked family ids under the "FAMILLE" key only when they differ from what the stored user
 * holds, then updates that user and tells the host activity.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.FamilleAdapter;
import com.lanvoza.api.ComposantApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.RestrictionDelegate;
import com.lanvoza.model.InciFamille;
import com.lanvoza.model.User;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestrictionFamilleFragment extends Fragment implements ApiDelegate<ArrayList<InciFamille>> {

    /**
     * Bound to the layout's views by the subclass before init runs, and set back to null when the
     * view is destroyed.
     */
    RecyclerView recyclerViewFamilleRestriction;

    LinearLayout noFamille;
    TextView textViewNoFamille;
    ProgressBar progressBarFamille;

    /**
     * Set in onAttach by casting the host context, so the host activity must implement
     * RestrictionDelegate or attaching throws ClassCastException.
     */
    private RestrictionDelegate restrictionDelegate;
    private FamilleAdapter familleAdapter;
    private ComposantApi composantApi = new ComposantApi();
    /**
     * Holds the same InciFamille objects handed to the adapter, so save reads whatever checked
     * flags they carry; it is null until the first apiResult.
     */
    private ArrayList<InciFamille> inciFamilles;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        restrictionDelegate = (RestrictionDelegate) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Only starts the request; the reply arrives in apiResult or apiError, and both post their
     * view changes with runOnUiThread.
     */
    public void init() {
        composantApi.getFamillesFonctions(this);

    }

    @Override
    public void apiResult(ArrayList<InciFamille> familles) {
        Context context = App.getContext();
        // A fragment that is no longer attached has no activity to post to, so the result is
        // dropped.
        if(getActivity() == null){
            return;
        }
        Activity activity = getActivity();
        this.inciFamilles = familles;
        // The string "infos" goes first, so the adapter's list is one item longer than the
        // families and family i sits at position i+1.
        ArrayList<Object> composantFamilleList = new ArrayList<>();
        composantFamilleList.add("infos");
        composantFamilleList.addAll(familles);
        final IBLinearLayoutManager linearLayoutManager = new IBLinearLayoutManager(context);
        // save is passed as the adapter's callback, so the adapter decides when a save is
        // attempted.
        familleAdapter = new FamilleAdapter(composantFamilleList,this::save);

        activity.runOnUiThread(() -> {
            // An empty list shows the no-family message; otherwise only that message is hidden.
            if (familles.isEmpty()) {
                showMessage();
            } else {
                noFamille.setVisibility(View.GONE);
            }
            recyclerViewFamilleRestriction.setAdapter(familleAdapter);
            recyclerViewFamilleRestriction.setLayoutManager(linearLayoutManager);
            recyclerViewFamilleRestriction.setHasFixedSize(true);
            final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
            recyclerViewFamilleRestriction.addItemDecoration(dividerItemDecoration);
        });
    }

    @Override
    public void apiError(int status, String message) {
        if(getActivity() == null){
            return;
        }
        getActivity().runOnUiThread(this::showMessage);
    }
    private void showMessage () {
        progressBarFamille.setVisibility(View.GONE);
        noFamille.setVisibility(View.VISIBLE);
        textViewNoFamille.setVisibility(View.VISIBLE);
    }

    /**
     * Collects the ids of checked families, so families 3 and 7 checked give [3, 7]. It returns
     * early when the families have not loaded yet.
     */
    private void save(){
        if(inciFamilles == null) return;
        final UserApi userApi = new UserApi();
        Context context = App.getContext();
        final ArrayList<Integer> idFamilles = new ArrayList<>();
        for (InciFamille inciFamille : inciFamilles){
            if(inciFamille.getChecked()){
                idFamilles.add(Integer.valueOf(inciFamille.getId()));
            }
        }
        final UserUtils userUtils = UserUtils.getInstance(context);
        final User user= userUtils.getUser();
        if(user.getRestrictions() != null && user.getRestrictions().get("FAMILLE") != null) {
            // Both lists are sorted, the stored one in place, so order does not matter. Stored [7,
            // 3] and checked [3, 7] both join to "3,7", and no request is sent.
            Collections.sort((List) user.getRestrictions().get("FAMILLE"));
            Collections.sort(idFamilles);
            final String oldFamilles = TextUtils.join(",", (Iterable) user.getRestrictions().get("FAMILLE"));
            final String newFamilles = TextUtils.join(",", idFamilles);
            if(oldFamilles.equals(newFamilles)){
                // Same restrictions already saved, no need to call the API
                return;
            }
        }
        // Without a stored FAMILLE entry the request is always sent, even for an empty selection.
        userApi.saveRestrictions(idFamilles, "FAMILLE", new ApiDelegate<Object>() {
            @Override
            public void apiResult(Object t) {
                // Runs once the server has accepted the list. It replaces the FAMILLE entry,
                // creates the map when the user has none, and persists the user.
                Map restrictions;
                if(user.getRestrictions() != null) {
                    restrictions = user.getRestrictions();
                    if(restrictions.get("FAMILLE") != null) {
                        restrictions.remove("FAMILLE");
                    }
                } else{
                    restrictions = new HashMap<>();
                }
                restrictions.put("FAMILLE", idFamilles);
                user.setRestrictions(restrictions);
                // The flag is only switched on, and only when the new list is non-empty; saving an
                // empty list leaves it as it was.
                if(!user.isRestrictionsActives() && user.getRestrictions() != null && user.getRestrictions().get("FAMILLE") != null && ((ArrayList)user.getRestrictions().get("FAMILLE")).size() > 0){
                    user.setRestrictionsActives(true);
                }
                userUtils.saveUser(user,false);
                restrictionDelegate.updateCount(0);
            }

            @Override
            public void apiError(int status, String message) {
                if(getActivity() == null){
                    return;
                }
                // Shows the server's message as a long toast; the local user is left unchanged.
                getActivity().runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
            }
        });
    }
}
