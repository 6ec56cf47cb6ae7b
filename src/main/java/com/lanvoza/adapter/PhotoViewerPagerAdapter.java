package com.lanvoza.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.lanvoza.R;
import com.lanvoza.tools.CollectionViewer;
import com.lanvoza.tools.PhotoViewer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * ViewPager adapter over a CollectionViewer. Page 0 is always the product photo, followed by the
 * ingredient photos in order.
 */
class PhotoViewerPagerAdapter extends PagerAdapter {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    // Context object
    private Context context;

    private CollectionViewer collection;

    // ArrayList of PhotoViewer objects
    private ArrayList<PhotoViewer> photos = new ArrayList<>();

    // Integer to differentiate different call from anywhere
    private Integer type;

    /** constructor for PhotoViewerPagerAdapter
     * @param c        context object
     * @param collection        CollectionViewer object
     * @param t             Integer specific value according who call this adapter
     */
    public PhotoViewerPagerAdapter(Context c, CollectionViewer collection, Integer t) {
        this.context = c;
        this.collection = collection;
        // The product photo is added even when null, so page 0 always exists. A null entry shows
        // an empty page.
        this.photos.add(collection.getPhotoProduit());
        // getPhotoIngredients() must be non-null, because addAll throws on null.
        this.photos.addAll(collection.getPhotoIngredients());
        this.type = t;
    }

    /** Count number of PhotoViewer objects
     * @return Integer of number of PhotoViewer objects
     */
    @Override
    public int getCount() {
        // The list is created with the field and never replaced, so this is simply its size.
        return photos != null ? photos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /** Instantiate the slide item view with its image
     *
     * @param container The view in which write
     * @param position  Position of integer in the list of PhotoViewer objects
     * @return the created slide view
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoViewer photo = photos.get(position);

        View views = LayoutInflater.from(context).inflate(R.layout.slidingimages_layout, container, false);

        ImageView imageView = (ImageView) views.findViewById(R.id.image);

        // A null entry or a null file leaves the image view unloaded instead of failing.
        if (photo != null && photo.getFile() != null) {
            // Type 0 fits the whole image. Any other type crops to fill the page.
            if (type == 0) {
                Picasso.get().load(photo.getFile()).fit().centerInside().into(imageView);
            }else{
                Picasso.get().load(photo.getFile()).fit().centerCrop().into(imageView);
            }
        }

        container.addView(views, 0);

        return views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes exactly the view that instantiateItem added for this page.
        container.removeView((View) object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * No pager state is saved, and restoreState ignores whatever it is given.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
