/*
 * Lists the similar products of a ProductDetail in a RecyclerView, with dividers, and opens
 * ProductActivity_ for a tapped product. setProduct must be called before init; when the product
 * is null, init builds nothing. The instance is retained across configuration changes, so the
 * product field survives recreation of the host. onResume resets the adapter's clicked flag when
 * an adapter exists.
 */
package com.lanvoza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.SearchAdapter;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.model.ProductItem;
import com.lanvoza.tools.IBLinearLayoutManager;

import java.util.ArrayList;

public class SimilarsFragment extends Fragment {
    private SearchAdapter adapter;
    private ProductDetail product;

    RecyclerView recyclerViewSimilars;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the product field, across configuration changes of the
        // host.
        setRetainInstance(true);
    }


    @Override
    public void onResume(){
        super.onResume();

        // The adapter is null until init has run with a product.
        if (adapter != null)
        {
            //Allow click on item
            adapter.setItemClicked(false);
        }
    }

    public ProductDetail getProduct(){
        return product;
    }

    public void setProduct(ProductDetail productDetail){
        product = productDetail;
    }

    public void init() {
        if (product != null) {
            final Context context = App.getContext();
            // The application context serves the adapter and layout manager, while the intent
            // below is built from the host activity.
            adapter = new SearchAdapter(context, item -> {
                // Only ProductItem entries open a product screen; other items are ignored.
                if (item instanceof ProductItem) {
                    Intent intent = new Intent(getActivity(), ProductActivity_.class);
                    Bundle bundle = new Bundle();
                    // Passes only the first EAN; an empty EAN list makes get(0) throw
                    // IndexOutOfBoundsException.
                    bundle.putString("ean", ((ProductItem) item).getEan().get(0));
                    bundle.putBoolean("is_search", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            // A new list holding the similar products, so the adapter gets its own list rather
            // than the model's.
            ArrayList products = new ArrayList<>(product.getSimilar().getProducts());
            adapter.setItems(products);
            recyclerViewSimilars.setAdapter(adapter);
            recyclerViewSimilars.setLayoutManager(new IBLinearLayoutManager(context));
            recyclerViewSimilars.setHasFixedSize(true);

            //Draw divider line
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
            recyclerViewSimilars.addItemDecoration(dividerItemDecoration);
        }
    }
}
