/*
 * Shows favourite categories in a RecyclerView and passes the user's action to the hosting
 * activity. Categories arrive through the constructor or the setter before the view exists.
 * onViewCreated copies them into a list with one extra entry and hands that list to a
 * FavoritesFilterAdapter in FILTRE mode. Two text buttons call either filter, with the fragment's
 * category list, or reinit on the listener that is set in onAttach and cleared in onDetach.
 */
package com.lanvoza;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.FavoritesFilterAdapter;
import com.lanvoza.model.FavoritesCategory;
import com.lanvoza.tools.IBLinearLayoutManager;

import java.util.ArrayList;

public class    HFFilterFragment extends Fragment {

    private RecyclerView recyclerMansonryFilter;
    private FavoritesFilterAdapter favoriteFilterAdapter;
    private TextView textViewFinish;
    private TextView textViewReinit;

    private ArrayList<FavoritesCategory> favoritesCategories;

    private OnFragmentInteractionListener mListener;

    public HFFilterFragment() {
    }

    /**
     * When Android recreates the fragment it uses the no-argument constructor, so the categories
     * stay null and onViewCreated returns without filling the list.
     */
    public HFFilterFragment(ArrayList<FavoritesCategory> favoritesCategories) {
       this.setFavoritesCategories(favoritesCategories);

    }

    public void setFavoritesCategories(ArrayList<FavoritesCategory> favoritesCategories) {
        this.favoritesCategories = favoritesCategories;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorite_filter, null);

        recyclerMansonryFilter = view.findViewById(R.id.recyclerViewFilter);
        textViewFinish = view.findViewById(R.id.textViewFinish);
        textViewReinit = view.findViewById(R.id.textViewReinit);

        // This passes the fragment's own list reference rather than the adapter's copy. Both
        // clicks depend on mListener having been set in onAttach.
        textViewFinish.setOnClickListener(view1 -> mListener.filter(this.favoritesCategories));
        textViewReinit.setOnClickListener(view1 -> mListener.reinit());

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.favoritesCategories == null) return;
        Context context = App.getContext();
        // The list is raw because it holds FavoritesCategory items and a String. For example,
        // categories [A, B, C] become [A, "", B, C].
        ArrayList itemsList = new ArrayList<>();
        itemsList.addAll(this.favoritesCategories);
        // Puts an extra entry after the first category. With no categories, no entry is added.
        if (!itemsList.isEmpty()) itemsList.add(1, "");

        // Without a host activity there is nothing to post to, so the adapter is never created.
        if (getActivity() == null) return;
        this.favoriteFilterAdapter = new FavoritesFilterAdapter(FavoritesFilterAdapter.FILTRE);
        // onViewCreated already runs on the main thread, and runOnUiThread executes the block at
        // once when called there.
        getActivity().runOnUiThread(() -> {
            this.favoriteFilterAdapter.setmItems(itemsList);
            this.recyclerMansonryFilter.setAdapter(this.favoriteFilterAdapter);
            this.recyclerMansonryFilter.setLayoutManager(new IBLinearLayoutManager(context));
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
            // Each pass through onViewCreated adds one more divider decoration to the
            // RecyclerView.
            this.recyclerMansonryFilter.addItemDecoration(dividerItemDecoration);

        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void filter(ArrayList<FavoritesCategory> favoritesCategories);
        void reinit();
    }
}
