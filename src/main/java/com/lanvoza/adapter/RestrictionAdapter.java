/*
 * Shows a RecyclerView list that mixes section labels and ingredient rows, each ingredient row
 * having an add or remove action. Content arrives through setItems, addItems or empty.
 * getItemViewType picks the row kind from each element's runtime class, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder hands the holder to the configure method for
 * that kind. A tap on a row's action goes to the OnItemClickListener given at construction, which
 * owns any change to the ingredient's state.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.IngredientAutocomplete;

import java.util.ArrayList;

public class RestrictionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Mixed list: IngredientAutocomplete elements become ingredient rows and every other element
     * is bound as a header, so non-ingredient entries must be Strings. It stays null until the
     * first setItems or addItems, and getItemCount reports zero in that case.
     */
    private ArrayList<Object> items;

    // View types: 0 = header label, 1 = ingredient row
    private final static int HEADER = 0;
    private final static int INGREDIENT = 1;

    private int type = 0;

    private OnItemClickListener clickListener;

    public RestrictionAdapter(Context context, int type, OnItemClickListener clickListener) {
        this.context = context;
        this.type = type;
        this.clickListener = clickListener;
    }

    /**
     * Swaps in a new empty list without notifying observers, so rows already on screen stay until
     * a later setItems or addItems triggers a refresh.
     */
    public void empty() {
        this.items = new ArrayList<>();
    }

    public interface OnItemClickListener {
        void onItemClick(IngredientAutocomplete ingredientAutocomplete);
    }

    @Override
    public int getItemViewType(int position) {

        // RecyclerView calls this only for positions below getItemCount, so a null list (count
        // zero) is never read here.
        if (this.items.get(position) instanceof IngredientAutocomplete){
            return INGREDIENT;
        }else{
            return HEADER;
        }
    }

    public void setItems(ArrayList<?> items){
        // The previous list is emptied before it is dropped, unless the same list is passed again.
        // The new list is kept by reference, not copied.
        if (this.items!=null && this.items!=items) { this.items.clear(); }

        this.items = (ArrayList<Object>) items;
        this.notifyDataSetChanged();
    }

    /**
     * Appends to the current list and then redraws every row. After setItems, that list is the
     * caller's own list object. When the list is null, a fresh one is created first, so the first
     * call copies the given elements into a new list.
     */
    public void addItems(ArrayList<?> items){
        if (this.items==null) { this.items = new ArrayList<>(); }

        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case INGREDIENT:
                View viewIngredient = layoutInflater.inflate(R.layout.item_ingredient, parent, false);
                holder = new ViewHolderIngredient(viewIngredient);
                break;
            case HEADER:
                View viewHeader = layoutInflater.inflate(R.layout.item_header, parent, false);
                holder = new ViewHolderHeader(viewHeader);
                break;
            default:
                View view = layoutInflater.inflate(R.layout.item_search, parent, false);
                holder = new ViewHolderSearch(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the view type the holder was created with, which matches the type getItemViewType
        // chose for this position.
        switch (holder.getItemViewType()) {
            case INGREDIENT:
                ViewHolderIngredient viewHolderIngredient = (ViewHolderIngredient)holder;
                configureViewHolderIngredient(viewHolderIngredient, position);
                break;
            case HEADER:
                ViewHolderHeader viewHolderHeader = (ViewHolderHeader)holder;
                configureViewHolderHeader(viewHolderHeader, position);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.items!=null ? this.items.size() : 0;
    }

    private void configureViewHolderIngredient(@NonNull ViewHolderIngredient holder, int position){
        IngredientAutocomplete ingredientAutocomplete = (IngredientAutocomplete) this.items.get(position);
        holder.getName().setText(ingredientAutocomplete.getKeyword());

        // The label follows the ingredient's active flag, which the adapter never changes itself,
        // so the listener must update it and rebind for the label to switch.
        if (ingredientAutocomplete.isActive()){
            holder.getAction().setText(this.context.getResources().getString(R.string.remove));
        }else{
            holder.getAction().setText(this.context.getResources().getString(R.string.add));
        }

        // The listener receives the element captured at bind time, not a position. It is reset on
        // every bind, so a recycled row never reports its previous ingredient.
        holder.getAction().setOnClickListener(view -> {
            this.clickListener.onItemClick(ingredientAutocomplete);
        });
    }

    private void configureViewHolderHeader(@NonNull ViewHolderHeader holder, int position){
        // Throws ClassCastException if a non-ingredient element is not a String.
        holder.getLabel().setText((String) this.items.get(position));
    }

}
