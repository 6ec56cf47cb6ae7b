/*
 * Binds the value list of one Information object into a RecyclerView, using one row layout for the
 * whole list based on the Information's display type. For "consumer_service", each row shows a
 * label and a nested list fed by ConsosAdapter. For any other type, each row is an item whose
 * text, summary, image size and orientation depend on the display type and on which fields the
 * value carries. Tapping an item row opens a bottom sheet with the value's description, or opens
 * its link directly when there is no description. The Information and its value list are captured
 * in the constructor and read at every bind.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanvoza.R;
import com.lanvoza.model.Information;
import com.lanvoza.model.InformationValue;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

class GridDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Taken from the Information in the constructor; its positions map one-to-one to adapter
     * positions, and a null list gives zero rows.
     */
    private ArrayList<InformationValue> informationValues;
    private Information information;

    /**
     * View type for item rows; CONSO is for rows that hold a nested list.
     */
    private static final int CLASSIC = 0;
    private static final int CONSO = 1;

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same type, because the choice depends only on the shared
        // Information and never on the value at that position.
        if(information.getDisplay_type().equals("consumer_service")) {
            return CONSO;
        } else {
            return CLASSIC;
        }
    }

    public GridDetailsAdapter(Context context, Information information) {
        this.context = context;
        this.information = information;
        informationValues = information.getInformationValues();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            // Any unknown view type falls through to the item layout.
            default:
            case CLASSIC:
                View v = inflater.inflate(R.layout.item_detail_grid, parent, false);
                return new ItemViewHolder(v);

            case CONSO:
                View vConso = inflater.inflate(R.layout.conso_list, parent, false);
                return new ConsoViewHolder(vConso);

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderParent, final int position) {
        switch (holderParent.getItemViewType()) {
            default:
            case CLASSIC:
                final ItemViewHolder vh = (ItemViewHolder) holderParent;
                configureItemViewHolder(vh, position);
                break;
            case CONSO:
                ConsoViewHolder vhc = (ConsoViewHolder) holderParent;
                configureConsoViewHolder(vhc, position);
                break;
        }
    }


    private void configureConsoViewHolder(final ConsoViewHolder vhc, final int position) {
        final InformationValue informationValue = informationValues.get(position);
        // A new ConsosAdapter is built on every bind from the value's data, so a recycled row
        // never keeps the previous row's nested items.
        ConsosAdapter consosAdapter = new ConsosAdapter(context, informationValue.getInformationData());
        vhc.getTextViewLabel().setText(informationValue.getName());
        vhc.getRecyclerView().setHasFixedSize(true);
        vhc.getRecyclerView().setLayoutManager(new LinearLayoutManager(context));
        // With nested scrolling off, the inner list does not scroll on its own and moves with the
        // outer list instead.
        vhc.getRecyclerView().setNestedScrollingEnabled(false);
        vhc.getRecyclerView().setAdapter(consosAdapter);

    }


    private void configureItemViewHolder(final ItemViewHolder vh, final int position) {
        final InformationValue informationValue = informationValues.get(position);
        // Each field below sets both its visible and its gone case, because rows are recycled and
        // would otherwise keep the state left by the value bound before.
        if(informationValue.getName() != null) {
            vh.getTextView().setText(informationValue.getName());
            vh.getTextView().setVisibility(View.VISIBLE);
        } else {
            vh.getTextView().setVisibility(View.GONE);
        }

        if(informationValue.getDescription_summary() != null) {
            vh.getTextViewSummary().setText(informationValue.getDescription_summary());
            vh.getTextViewSummary().setVisibility(View.VISIBLE);
            // The info icon signals that a tap does something: it appears only when a summary is
            // shown and the value has a description or a link to open.
            if(informationValue.getDescription().equals("") && informationValue.getLink().equals("")) {
                vh.getImgInfo().setVisibility(View.GONE);
            } else {
                vh.getImgInfo().setVisibility(View.VISIBLE);
            }
        } else {
            vh.getTextViewSummary().setVisibility(View.GONE);
            vh.getImgInfo().setVisibility(View.GONE);
        }

        // The Information's name repeats on each row only when the list has no header of its own
        // to show it.
        if(!information.isHas_header() && information.getName() != null) {
            vh.getTextViewName().setText(information.getName());
            vh.getTextViewName().setVisibility(View.VISIBLE);
        } else {
            vh.getTextViewName().setVisibility(View.GONE);
        }

        if(information.getDisplay_type().equals("logo")) {
            // For logos the bitmap's shape decides the box height, so Picasso delivers the bitmap
            // to this target instead of straight into the view.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    double width = bitmap.getWidth();
                    double height = bitmap.getHeight();

                    int sizeHeight = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 40,
                            context.getResources().getDisplayMetrics());

                    // Worked example: a 100×100 bitmap gives 100 < 120, so the box is 64dp high; a
                    // 200×100 bitmap gives 200 < 120 false, so it stays at 40dp. Square or tall
                    // logos thus get more height than wide ones.
                    if(width < (height * 1.2)) {
                        sizeHeight = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 64,
                                context.getResources().getDisplayMetrics());
                    }

                    // The image spans the full width with 16dp below it, and is then aligned to
                    // the start edge, which is the right side in right-to-left layouts.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sizeHeight);
                    layoutParams.setMargins(0, 0, 0, (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 16,
                            context.getResources().getDisplayMetrics()));
                    vh.getImageView().setLayoutParams(layoutParams);
                    vh.getImageView().setImageBitmap(bitmap);
                    if(Tools.isRTL(context)) {
                        vh.getImageView().setScaleType(ImageView.ScaleType.FIT_END);
                    } else {
                        vh.getImageView().setScaleType(ImageView.ScaleType.FIT_START);
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            Picasso.get()
                    .load(informationValue.getImage())
                    .into(target);
            // Picasso keeps only a weak reference to a Target, so storing it as the view's tag
            // keeps it reachable until the bitmap arrives; without this the target could be
            // collected and the callback never run.
            vh.getImageView().setTag(target);
            vh.getViewFake().setVisibility(View.VISIBLE);
        } else {
            // An empty image string hides both the image and the spacer view.
            if (!informationValue.getImage().equals("")) {

                Picasso.get()
                        .load(informationValue.getImage())
                        .into(vh.getImageView());

                // The image box defaults to 64×64dp. Display type "" shrinks it to 32dp with 4dp
                // above and below, or to 48dp when a summary is present.
                int size = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 64,
                        context.getResources().getDisplayMetrics());

                int sizeHeight = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 64,
                        context.getResources().getDisplayMetrics());

                int marginTop = 0;
                if (information.getDisplay_type().equals("")) {
                    marginTop = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 4,
                            context.getResources().getDisplayMetrics());

                    size = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 32,
                            context.getResources().getDisplayMetrics());

                    sizeHeight = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 32,
                            context.getResources().getDisplayMetrics());

                    if (informationValue.getDescription_summary() != null) {
                        size = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 48,
                                context.getResources().getDisplayMetrics());

                        sizeHeight = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 48,
                                context.getResources().getDisplayMetrics());
                    }


                }
                // The 8dp gap goes on the side facing the text: left in right-to-left layouts,
                // right otherwise.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, sizeHeight);
                if (Tools.isRTL(context)) {
                    layoutParams.setMargins((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 8,
                            context.getResources().getDisplayMetrics()), marginTop, 0, marginTop);
                } else {
                    layoutParams.setMargins(0, marginTop, (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 8,
                            context.getResources().getDisplayMetrics()), marginTop);
                }
                vh.getImageView().setLayoutParams(layoutParams);
                vh.getImageView().setVisibility(View.VISIBLE);
                vh.getViewFake().setVisibility(View.GONE);
            } else {
                vh.getImageView().setVisibility(View.GONE);
                vh.getViewFake().setVisibility(View.GONE);
            }

        }
        // One listener is shared by whichever click target is chosen below; it reads the
        // informationValue captured for this bind.
        View.OnClickListener onClickListener = view -> {
            // A description takes priority: it opens the sheet, and the link is then reached
            // through the More button there. With neither a description nor a link, a tap does
            // nothing.
            if (!informationValue.getDescription().equals("")) {
                final BottomSheetDialog bottomSheetDialogSocial = new BottomSheetDialog(context);
                LayoutInflater layoutInflaterAndroid = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View bottomSheetProduct = layoutInflaterAndroid.inflate(R.layout.fragment_details_bottom_sheet, null);

                TextView textViewDetails = (TextView) bottomSheetProduct.findViewById(R.id.textViewDetails);
                textViewDetails.setText(informationValue.getDescription());
                Button buttonOk = (Button) bottomSheetProduct.findViewById(R.id.buttonOk);

                buttonOk.setOnClickListener(view1 -> bottomSheetDialogSocial.cancel());

                Button buttonMore = (Button) bottomSheetProduct.findViewById(R.id.buttonMore);

                if (!informationValue.getLink().equals("")) {
                    buttonMore.setVisibility(View.VISIBLE);
                    buttonMore.setOnClickListener(view12 -> {
                                String linkCosmetique = informationValue.getLink();

                                Tools.openCustomIntent(context, linkCosmetique, false);
                            }
                    );
                } else {
                    buttonMore.setVisibility(View.GONE);
                }
                bottomSheetDialogSocial.setContentView(bottomSheetProduct);

                bottomSheetDialogSocial.show();

                // The parent is the container that setContentView placed the layout in, so this
                // lookup needs setContentView to have run first. Forcing STATE_EXPANDED shows the
                // whole description instead of a partly collapsed sheet.
                BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) bottomSheetProduct.getParent());

                mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                if (!informationValue.getLink().equals("")) {
                    String linkCosmetique = informationValue.getLink();

                    Tools.openCustomIntent(context, linkCosmetique, false);
                }
            }
        };

        if(information.getDisplay_type().equals("packaging")) {
            // The plus icon sits before every packaging item except the first, so position 0 has
            // none and positions 1, 2 and onward each show one.
            if (position> 0) {
                vh.getImageViewPlus().setVisibility(View.VISIBLE);
            } else {
                vh.getImageViewPlus().setVisibility(View.GONE);
            }
            vh.getLinearLayout().setOrientation(LinearLayout.VERTICAL);
            // Packaging rows take clicks on the inner layout; all other rows take them on the
            // whole item view.
            vh.getLinearLayout().setOnClickListener(onClickListener);
        } else {
            if(information.getDisplay_type().equals("logo")) {
                vh.getLinearLayout().setOrientation(LinearLayout.VERTICAL);
            } else {
                vh.getLinearLayout().setOrientation(LinearLayout.HORIZONTAL);
            }
            vh.getImageViewPlus().setVisibility(View.GONE);
            vh.itemView.setOnClickListener(onClickListener);
        }
    }


    @Override
    public int getItemCount() {
        return informationValues != null ? informationValues.size() : 0;
   }

    /**
     * Looks up the item row's views once at creation, so each bind only reads fields.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgInfo;
        private TextView textView;
        private TextView textViewName;
        private TextView textViewSummary;
        private ImageView imageView;
        private ImageView imageViewPlus;
        private LinearLayout linearLayout;
        private View viewFake;

        public ItemViewHolder(View v) {
            super(v);
            imgInfo = v.findViewById(R.id.imgInfo);
            textViewSummary = v.findViewById(R.id.textViewSummary);
            textViewName = v.findViewById(R.id.textViewName);
            imageView = v.findViewById(R.id.imageViewItem);
            imageViewPlus = v.findViewById(R.id.imageViewPlus);
            textView = v.findViewById(R.id.textViewItem);
            linearLayout = v.findViewById(R.id.linearLayout);
            viewFake = v.findViewById(R.id.viewFake);
        }

        public ImageView getImageView() {
            return imageView;
        }

        public TextView getTextView() {
            return textView;
        }

        public TextView getTextViewName() {
            return textViewName;
        }

        public TextView getTextViewSummary() {
            return textViewSummary;
        }

        public ImageView getImageViewPlus() {
            return imageViewPlus;
        }

        public LinearLayout getLinearLayout() {
            return linearLayout;
        }

        public View getViewFake() {
            return viewFake;
        }

        public ImageView getImgInfo() {
            return imgInfo;
        }
    }

    /**
     * Holds the label and the nested list of a consumer-service row.
     */
    private class ConsoViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewLabel;
        private RecyclerView recyclerView;

        public ConsoViewHolder(View itemView) {
            super(itemView);

            textViewLabel = (TextView) itemView.findViewById(R.id.textViewLabel);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerViewConsos);
        }

        public TextView getTextViewLabel() {
            return textViewLabel;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
    }

}
