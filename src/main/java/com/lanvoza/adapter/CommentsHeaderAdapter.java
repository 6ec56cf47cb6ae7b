/*
 * Drives a single-row header above a comments list that offers either loading previous comments or
 * jumping to the last comment sent. Callers pick the mode with setType, which also resolves the
 * label and icon, and they toggle startLoading/stopLoading and enableHeader/disableHeader. Each of
 * these updates a field and then asks RecyclerView to rebind row 0. onBindViewHolder reads the
 * current mode, loading and enabled fields to show the content, swap it for a spinner, and tint it
 * rose or grey. A tap reports the current mode to the registered OnItemClickListener, but only
 * while the header is enabled and not loading.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

/*
    SCROLL VERS LE HAUT
 */
public class CommentsHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Mode codes handed to setType and passed back to OnItemClickListener; a negative or null mode
     * hides the header content in onBindViewHolder.
     */
    public static final Integer TYPE_NONE=-1;
    public static final Integer TYPE_SHOW_PREVIOUS_COMMENTS=0;
    public static final Integer TYPE_SHOW_LAST_COMMENT_SENT=1;

    private Context context;

    /**
     * Captured in onAttachedToRecyclerView and used only by disableHeader, which therefore needs
     * the adapter attached first.
     */
    private RecyclerView recyclerViewComments;

    private OnItemClickListener clickListener;

    private Integer type=TYPE_NONE;
    /**
     * Count shown in the previous-comments label; it is read only inside setType, so
     * setItems_per_page must come before setType to change the text.
     */
    private Integer items_per_page=12;

    private boolean isLoading=false;
    private boolean isEnabled=true;

    private String text;
    private Drawable icon;

    public CommentsHeaderAdapter(Context context){
        this.context=context;
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItems_per_page(Integer items_per_page) {
        this.items_per_page = items_per_page;
    }

    /*
        TYPE
     */

    public Integer getType(){
        return type;
    }

    /**
     * Text and icon are resolved here once, not at bind time, so they hold until the next setType
     * call; any value other than the two known modes is reset to TYPE_NONE with no text or icon.
     */
    public void setType(Integer type){
        this.type=type;

        if(type==TYPE_SHOW_LAST_COMMENT_SENT){
            text=context.getResources().getString(R.string.showLastCommentSent);
            icon=context.getResources().getDrawable(R.drawable.ic_scroll_down__24);

        }else if(type==TYPE_SHOW_PREVIOUS_COMMENTS){
            // The page size both picks the plural form and fills its placeholder, e.g. 12 selects
            // the form for 12 and formats that number into the label.
            text=context.getResources().getQuantityString(
                    R.plurals.showPreviousComments, items_per_page, items_per_page);
            icon=context.getResources().getDrawable(R.drawable.ic_arrow_up__24);
        }
        else {
            this.type=TYPE_NONE;
            text=null;
            icon=null;
        }

        // Rebinds the single header row so the new text and icon show at once.
        notifyItemChanged(0);
    }

    public void startLoading(){
        isLoading=true;
        notifyItemChanged(0);
    }

    public void stopLoading(){
        isLoading=false;
        notifyItemChanged(0);
    }

    public void disableHeader(){
        isEnabled=false;

        // The rebind is posted to the RecyclerView's message queue rather than issued now, so it
        // runs after any layout or scroll pass in progress, during which RecyclerView refuses
        // change notifications.
        recyclerViewComments.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(0);
            }
        });
    }

    public void enableHeader(){
        isEnabled=true;
        notifyItemChanged(0);
    }

    /*
        WIDGET
     */

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerViewComments=recyclerView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.header_comments, parent, false);
        final RecyclerView.ViewHolder vh=new ViewHolderCommentsHeader(itemView);


        // Set once per holder; the listener reads type, isLoading and isEnabled when tapped, so it
        // follows later state changes without being set again.
        vh.itemView.setOnClickListener(view -> {

            if(clickListener!=null) {
                boolean loadingOrDisabled = isLoading || !isEnabled;

                if (!loadingOrDisabled) {
                    clickListener.onItemClick(type);
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolderCommentsHeader vh=(ViewHolderCommentsHeader) holder;

        /*
            INFO
         */

        if(type!=null && type>=0) {
            // Reached only for the two real modes; TYPE_NONE or null takes the else branch and
            // removes the container from layout.
            vh.containerLayout.setVisibility(View.VISIBLE);

            vh.icon.setImageDrawable(icon);
            vh.textView.setText(text);
        }else{
            vh.containerLayout.setVisibility(View.GONE);
        }

        /*
            SPINNER
         */

        if(isLoading){
            // Loading swaps the icon and text for the spinner; the else branch restores them
            // because the same holder is rebound after each state change.
            vh.spinner.setVisibility(View.VISIBLE);
            vh.icon.setVisibility(View.GONE);
            vh.textView.setVisibility(View.GONE);
        }else{
            vh.spinner.setVisibility(View.GONE);
            vh.icon.setVisibility(View.VISIBLE);
            vh.textView.setVisibility(View.VISIBLE);
        }

        /*
            THEME
         */


        if(isEnabled){
            // Enabled state tints rose and disabled grey; clicks are blocked separately in the
            // click listener, so the colour is only a visual cue.
            vh.icon.setColorFilter(context.getResources().getColor(R.color.rose));
            vh.textView.setTextColor(context.getResources().getColor(R.color.rose));
        }else{
            vh.icon.setColorFilter(context.getResources().getColor(R.color.greyA0));
            vh.textView.setTextColor(context.getResources().getColor(R.color.greyA0));
        }
    }

    @Override
    public int getItemCount() {
        // A single header row, which is why every state change notifies position 0.
        return 1;
    }

    public class ViewHolderCommentsHeader extends RecyclerView.ViewHolder{

        /**
         * Field initializers run after super(itemView) returns, so itemView is already set when
         * these lookups happen.
         */
        LinearLayout containerLayout=itemView.findViewById(R.id.commentsHeaderContainerLayout);

        ImageView icon=itemView.findViewById(R.id.commentsHeaderIcon);

        TextView textView=itemView.findViewById(R.id.commentsHeaderTextView);

        ProgressBar spinner=itemView.findViewById(R.id.commentsHeaderSpinner);

        ViewHolderCommentsHeader(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the mode current at tap time, letting one callback tell the two actions apart.
     */
    public interface OnItemClickListener{
        void onItemClick(Integer type);
    }
}
