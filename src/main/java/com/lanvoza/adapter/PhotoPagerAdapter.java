/*
 * Feeds a ViewPager with one slide per photo of a collection, loading each image from its URL with
 * Picasso and giving each slide a click handler that opens another screen. The integer passed to
 * the constructor picks both the image scaling and where a tap leads. With 0, photos of type
 * "product" are cropped to fill and others are fitted whole, and a tap opens the product screen by
 * EAN when the collection has a product name. With 1, images are always cropped, and a tap opens
 * the analysis results for the collection's variant when the user holds the premium permission, or
 * else a photo screen or the product screen depending on the hosting context. Slide views are
 * added to and removed from the container directly, and no pager state is saved.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.AnalyseResultsActivity_;
import com.lanvoza.FichePhotoActivity;
import com.lanvoza.MyPhotoActivity_;
import com.lanvoza.ProductActivity_;
import com.lanvoza.R;
import com.lanvoza.model.Collection;
import com.lanvoza.model.Photo;
import com.lanvoza.model.User;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

class PhotoPagerAdapter extends PagerAdapter {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    // Context object
    private Context context;

    /**
     * Kept whole because the click handler reads the product name and the variant at tap time, not
     * when the slide is built.
     */
    private Collection collection;

    // ArrayList of Photo objects
    private ArrayList<Photo> photos;

    // Integer to differentiate different call from anywhere
    private Integer type;

    /** constructor for PhotoPagerAdapter
     * @param c        context object
     * @param collection        Collection object
     * @param t             Integer specific value according who call this adapter
     */
    public PhotoPagerAdapter(Context c, Collection collection, Integer t) {
        this.context = c;
        this.collection = collection;
        // The list is read once here, so photos added to the collection later are not paged; a
        // null list gives zero slides through getCount.
        this.photos = collection.getPhotos();
        this.type = t;
    }

    /** Count number of Photo objects
     * @return Integer of number of Photo objects
     */
    @Override
    public int getCount() {
        return photos != null ? photos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so a view matches only
        // its own key.
        return view.equals(object);
    }

    /** Instantiate the slide item view: image, click listener, etc
     *
     * @param container The view in which write
     * @param position  Position of integer in the list of Photo objects
     * @return the created slide view
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Photo photo = photos.get(position);

        View views = LayoutInflater.from(context).inflate(R.layout.slidingimages_layout, container, false);

        ImageView imageView = (ImageView) views.findViewById(R.id.image);
        // The horizontal scale comes from an integer resource, so it can differ with the resource
        // configuration without code changes.
        imageView.setScaleX(context.getResources().getInteger(R.integer.locale_viewpager_item_scaleX));

        if (type == 0) {
            if(photo.getType().equals("product")) {
                Picasso.get().load(photo.getUrl()).fit().centerCrop().into(imageView);
            }else{
                Picasso.get().load(photo.getUrl()).fit().centerInside().into(imageView);
            }
        }else {
            Picasso.get().load(photo.getUrl()).fit().centerCrop().into(imageView);
        }

        // The slide is inserted at index 0 of the container; its order among children does not
        // matter because the pager positions pages by key.
        container.addView(views, 0);

        views.setOnClickListener(view -> {
            if (type == 0) {
                // With no product name a tap on this kind of pager does nothing.
                if (collection.getNom_produit() != null){
                    Intent intent = new Intent(context, ProductActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ean", photo.getEan());
                    bundle.putBoolean("is_search", true);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }else if(type == 1){
                // The user is read when tapped, so a permission gained after the slide was built
                // is honoured.
                User user = UserUtils.getInstance(context).getUser();
                if (collection.getVariant() != null && user.hasPermission("premium.active")) {
                    Intent intent = new Intent(context, AnalyseResultsActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id_prediction", collection.getVariant().getId());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else {
                    // Only a FichePhotoActivity host gets the photo screen, with the whole photo
                    // passed as a Jackson JSON string; any other host falls back to the product
                    // screen by EAN.
                    if (context instanceof FichePhotoActivity) {
                        Intent intent = new Intent(context, MyPhotoActivity_.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("comeFromFiche", true);

                        ObjectMapper objMapper = new ObjectMapper();
                        try {
                            bundle.putString("photo", objMapper.writeValueAsString(photo));
                        } catch (JsonProcessingException e) {
                            // On a serialization failure the trace is printed and the screen still
                            // starts, just without the "photo" extra.
                            e.printStackTrace();
                        }
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, ProductActivity_.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ean", photo.getEan());
                        bundle.putBoolean("is_search", true);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }
            }

        });
        return views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null means nothing is stored across configuration changes, and the empty
        // restoreState above ignores any state handed back.
        return null;
    }
}
