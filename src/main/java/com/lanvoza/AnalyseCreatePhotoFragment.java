/*
 * Lets the user take or pick a photo and crop it in one of two modes. The simple mode uses a
 * CropImageView with rotation buttons. The precise mode uses a DrawCropView inside a zoomable
 * layout, with separate scale and free-shape tools. In edition mode, onStart loads the source
 * bitmap from a URL on a background thread or from the prediction's active file. New photos arrive
 * through the handle…Result methods, which decode the image and apply the EXIF rotation.
 * bitmapSource is shared by both crop views; drawCropView and multiTouchListener are built in
 * initBitmap, and three help bottom sheets are shown per tab and tool, remembered in memory and,
 * for connected users, in SharedPreferences.
 */
package com.lanvoza;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.canhub.cropper.CropImageView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanvoza.listener.MultiTouchListener;
import com.lanvoza.model.Prediction;
import com.lanvoza.tools.LoopMediaPlayer;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.DrawCropView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AnalyseCreatePhotoFragment extends Fragment
{
    /**
     * Tag for the log line written when the download of a photo to recrop fails.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    public static final int TYPE_SIMPLE = 0;
    public static final int TYPE_PRECIS = 1;

    /**
     * Holds TYPE_SIMPLE or TYPE_PRECIS and is read in onStart. Its default of 0 equals TYPE_SIMPLE
     * when setType is never called.
     */
    private int TYPE ;

    TextView textViewShape;
    TextView textViewScale;

    LinearLayout linearLayoutButtonsPhoto;
    TextView textViewTakePhoto;
    TextView textViewFromGallery;
    LinearLayout linearLayoutParent;
    LinearLayout zoomLayout;
    LinearLayout linearLayoutTools;
    LinearLayout linearLayoutCropSimple;
    LinearLayout linearLayoutCropPrecis;
    LinearLayout buttonScale;
    LinearLayout buttonShape;
    Button rotateLeft;
    Button rotateRight;
    Button undo;
    Button takePhoto;

    /**
     * The current uncropped source image, replaced on each load. reset hands it back to the crop
     * view, so every crop applied since is discarded.
     */
    private Bitmap bitmapSource;
    CropImageView cropImageView;
    private DrawCropView drawCropView;
    private AnalyseCreateActivity activity;
    /**
     * The zoom layout's scale, recorded once when the touch listener is first created.
     */
    private float originScaleX;
    private float originScaleY;
    private MultiTouchListener multiTouchListener;
    /**
     * scale() and shape() keep these two flags opposite; the fragment starts in scale mode.
     */
    private boolean isScaling = true;
    private boolean isShaping = false;

    private UserUtils userUtils ;
    private SharedPreferences sharedPreferences ;
    private BottomSheetDialog bottomSheetDialog1 ;
    private BottomSheetDialog bottomSheetDialog2 ;
    private BottomSheetDialog bottomSheetDialog3 ;
    private VideoView videoView1 ;
    private VideoView videoView2 ;
    private Button buttonOk1 ;
    private Button buttonOk2 ;
    private Button buttonOk3 ;
    /**
     * Mark which help sheets were already shown. displayBottomsheetHelpCrop also sets a flag when
     * a stored skip marker exists.
     */
    private boolean localBottomSheetShowed1 = false ;
    private boolean localBottomSheetShowed2 = false ;
    private boolean localBottomSheetShowed3 = false ;
    /**
     * Per-user skip markers read from SharedPreferences. They stay empty until that read happens
     * for a connected user.
     */
    private String helpCropSkip1 = "" ;
    private String helpCropSkip2 = "" ;
    private String helpCropSkip3 = "" ;
    private LoopMediaPlayer loopMediaPlayer ;

    public CropImageView getCropImageView() {
        return cropImageView;
    }

    public LinearLayout getLinearLayoutButtonsPhoto() {
        return linearLayoutButtonsPhoto;
    }

    /**
     * Sets all three flags to one value; passing false lets each sheet be shown again.
     */
    public void setLocalBottomSheetShowed(boolean localBottomSheetShowed) {
        this.localBottomSheetShowed1 = localBottomSheetShowed;
        this.localBottomSheetShowed2 = localBottomSheetShowed;
        this.localBottomSheetShowed3 = localBottomSheetShowed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Assumes the fragment is attached to an AnalyseCreateActivity; the cast fails for any
        // other host.
        activity = (AnalyseCreateActivity) getActivity() ;

        bottomSheetDialog1 = new BottomSheetDialog(activity);
        bottomSheetDialog2 = new BottomSheetDialog(activity);
        bottomSheetDialog3 = new BottomSheetDialog(activity);

        View sheetView1 ;
        View sheetView2 ;
        View sheetView3 ;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sheetView1 = layoutInflater.inflate(R.layout.bottom_sheet_crop_help1, null);
        sheetView2 = layoutInflater.inflate(R.layout.bottom_sheet_crop_help2, null);
        sheetView3 = layoutInflater.inflate(R.layout.bottom_sheet_crop_help3, null);
        bottomSheetDialog1.setContentView(sheetView1);
        bottomSheetDialog2.setContentView(sheetView2);
        bottomSheetDialog3.setContentView(sheetView3);
        loopMediaPlayer = LoopMediaPlayer.create(activity, R.raw.free_crop);
        // Both looping videos belong to the third sheet, the free-shape help.
        videoView1 = bottomSheetDialog3.findViewById(R.id.videoView1);
        videoView2 = bottomSheetDialog3.findViewById(R.id.videoView2);
        videoView1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once each video is prepared, playback is set to loop and started on the UI
                // thread.
                activity.runOnUiThread(()->{
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                });

            }
        });
        videoView2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                activity.runOnUiThread(()->{
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                });
            }
        });
        // android.resource URIs address the raw video through the package name and the resource
        // id.
        videoView1.setVideoURI(Uri.parse("android.resource://"+activity.getPackageName()+"/"+R.raw.hold));
        videoView2.setVideoURI(Uri.parse("android.resource://"+activity.getPackageName()+"/"+R.raw.pinch));
        buttonOk1 = bottomSheetDialog1.findViewById(R.id.buttonOk);
        // userUtils is assigned in onStart, so this handler relies on onStart having run before a
        // click. For a connected user it stores a per-user marker so that this sheet is skipped in
        // later sessions.
        buttonOk1.setOnClickListener(view -> {
            bottomSheetDialog1.dismiss();
            if(userUtils.isConnect())
            {
                activity.getSharedPreferences("analyse", Context.MODE_PRIVATE).edit().putString("helpAnalyseCropSkip1_" + userUtils.getId(),"2023073101").apply();
            }
        });
        buttonOk2 = bottomSheetDialog2.findViewById(R.id.buttonOk);
        buttonOk2.setOnClickListener(view -> {
            bottomSheetDialog2.dismiss();
            if(userUtils.isConnect())
            {
                activity.getSharedPreferences("analyse", Context.MODE_PRIVATE).edit().putString("helpAnalyseCropSkip2_" + userUtils.getId(),"2023073101").apply();
            }
        });
        buttonOk3 = bottomSheetDialog3.findViewById(R.id.buttonOk);
        buttonOk3.setOnClickListener(view -> {
            bottomSheetDialog3.dismiss();
            if(userUtils.isConnect())
            {
                activity.getSharedPreferences("analyse", Context.MODE_PRIVATE).edit().putString("helpAnalyseCropSkip3_" + userUtils.getId(),"2023073101").apply();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the looping player that onCreate created.
        loopMediaPlayer.release();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Only edition mode loads a bitmap here. Otherwise the fragment waits for a photo result.
        if(activity.isEdition())
        {
            final Prediction predictionSource = activity.getPredictionSource() ;
            if(activity.getPhotoUrlToRecrop()!= null)
            {
                // Android forbids network reads on the main thread, so the download runs on a new
                // thread. Only the view updates are posted back to the UI thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run() {
                        String url = activity.getPhotoUrlToRecrop() ;
                        try {
                            URL u = new URL(url);
                            try (InputStream in = u.openConnection().getInputStream()) {
                                bitmapSource = BitmapFactory.decodeStream(in);
                            }
                            // After decoding, both the precise crop view (through initBitmap) and
                            // the simple CropImageView receive the downloaded image, whatever the
                            // mode.
                            activity.runOnUiThread(()->{
                                initBitmap();
                                cropImageView.setImageBitmap(bitmapSource);
                            });
                        }
                        catch (Exception e) {
                            Log.v(LOGTAG, "run: " + e.getMessage());
                        }
                    }
                }).start();
            }
            else
            {
                // Picks the file at the prediction's active OCR index; List.get throws if that
                // index is out of range.
                File currentPhoto = predictionSource.getFileOCRArrayList().get(predictionSource.getIndexFileOCRActive());
                this.bitmapSource = Tools.uriToBitmap(activity, Uri.fromFile(currentPhoto));
            }
            if(TYPE == TYPE_SIMPLE)
            {
                displayCropSimple();
            }
            else if(TYPE == TYPE_PRECIS)
            {
                linearLayoutButtonsPhoto.setVisibility(View.GONE);
                linearLayoutTools.setVisibility(View.VISIBLE);
                rotateLeft.setVisibility(View.GONE);
                rotateRight.setVisibility(View.GONE);
                buttonScale.setVisibility(View.VISIBLE);
                buttonShape.setVisibility(View.VISIBLE);
                linearLayoutCropSimple.setVisibility(View.GONE);
                linearLayoutCropPrecis.setVisibility(View.VISIBLE);
                initBitmap();
            }
        }
        // The help sheet is only shown from initBitmap's posted runnable, which runs after onStart
        // returns, so userUtils is set by the time it is read.
        userUtils = UserUtils.getInstance(activity);
    }

    /**
     * Shows the rotate buttons and the simple crop area and hides the precise tools. Each call
     * registers the rotate listeners again and gives bitmapSource to cropImageView.
     */
    public void displayCropSimple()
    {
        linearLayoutButtonsPhoto.setVisibility(View.GONE);
        linearLayoutTools.setVisibility(View.VISIBLE);
        rotateLeft.setVisibility(View.VISIBLE);
        rotateRight.setVisibility(View.VISIBLE);
        buttonScale.setVisibility(View.GONE);
        buttonShape.setVisibility(View.GONE);
        linearLayoutCropSimple.setVisibility(View.VISIBLE);
        linearLayoutCropPrecis.setVisibility(View.GONE);

        rotateLeft.setOnClickListener(view->{
            // Each click turns the image in the CropImageView by 90 degrees, counter-clockwise
            // here and clockwise on the right button.
            cropImageView.rotateImage(-90);
        });
        rotateRight.setOnClickListener(view->{
            cropImageView.rotateImage(90);
        });
        cropImageView.setImageBitmap(bitmapSource);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Enabling here undoes setTakePhotoDisabled on every resume. The button is hidden when the
        // activity reports it came from adding photos.
        takePhoto.setEnabled(true);
        if(activity.isFromAddPhotos())
        {
            takePhoto.setVisibility(View.GONE);
        } else
        {
            takePhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For a connected user, reads the three stored markers; any non-empty marker sets its
     * in-memory flag. The active tab then decides which sheet is shown: tab 1 shows sheet 1, and
     * tab 2 shows sheet 2 in scale mode or sheet 3 in shape mode.
     */
    public void displayBottomsheetHelpCrop()
    {
        if(userUtils.isConnect())
        {
            sharedPreferences = activity.getSharedPreferences("analyse", Context.MODE_PRIVATE) ;
            this.helpCropSkip1 = sharedPreferences.getString("helpAnalyseCropSkip1_" + userUtils.getId(), null) ;
            this.helpCropSkip2 = sharedPreferences.getString("helpAnalyseCropSkip2_" + userUtils.getId(), null) ;
            this.helpCropSkip3 = sharedPreferences.getString("helpAnalyseCropSkip3_" + userUtils.getId(), null) ;

            if(helpCropSkip1!= null && ! helpCropSkip1.equals(""))
            {
                localBottomSheetShowed1 = true ;
            }
            if(helpCropSkip2!= null && ! helpCropSkip2.equals(""))
            {
                localBottomSheetShowed2 = true ;
            }
            if(helpCropSkip3!= null && ! helpCropSkip3.equals(""))
            {
                localBottomSheetShowed3 = true ;
            }
        }
        if(activity.getOnglet_actif() == 1)
        {
            // On tab 1 the sheet shows only when there is no stored marker and it has not been
            // shown yet, so it appears at most once per flag reset.
            if(helpCropSkip1 == null || helpCropSkip1.equals(""))
            {
                if (localBottomSheetShowed1 == false)
                {
                    bottomSheetDialog1.show();
                    localBottomSheetShowed1 = true;
                }
            }
        }
        else if(activity.getOnglet_actif() == 2)
        {
            if(isScaling)
            {
                // This test uses OR, unlike tab 1. With no stored marker (null, or "" for a user
                // who is not connected), the sheet reopens on every scale() call. Once a marker is
                // stored, the flag was set true above and the sheet stays closed.
                if(helpCropSkip2== null || helpCropSkip2.equals("") || localBottomSheetShowed2 == false)
                {
                    bottomSheetDialog2.show();
                    localBottomSheetShowed2 = true;
                }
            }
            else if(isShaping)
            {
                if(helpCropSkip3 == null || helpCropSkip3.equals("") || localBottomSheetShowed3 == false)
                {
                    bottomSheetDialog3.show();
                    localBottomSheetShowed3 = true;
                }
            }
        }
    }

    public SharedPreferences getSharedPreferences()
    {
        return sharedPreferences;
    }

    public Button getTakePhoto() {
        return takePhoto;
    }

    public void setTakePhotoDisabled()
    {
        takePhoto.setEnabled(false);
    }

    void clickTextViewTakePhoto()
    {
        // The take-photo text passes mode 1 and the gallery text mode 2; takePhoto() passes 0.
        // Each then goes through the activity's camera permission request.
        activity.setPhoto_mode(1) ;
        activity.requestCameraPermission();
    }

    void clickTextViewFromGallery()
    {
        activity.setPhoto_mode(2) ;
        activity.requestCameraPermission();
    }

    void undo()
    {
        drawCropView.undo();
    }

    public void setUndoVisibility(boolean visibility)
    {
        if(visibility)
        {
            undo.setVisibility(View.VISIBLE);
        } else
        {
            undo.setVisibility(View.GONE);
        }
    }

    void takePhoto()
    {
        activity.setPhoto_mode(0) ;
        activity.requestCameraPermission();
    }

    /**
     * Loads the new photo, then rebuilds the precise crop view around it.
     */
    public void handleCropImageResult(Uri uri)
    {
        bitmapFromCamera(uri);
        initBitmap();
    }

    public void handleCropSimpleImageResult(Uri uri)
    {
        bitmapFromCamera(uri);
        displayCropSimple();
    }

    /**
     * Decodes the image, then reopens the URI only to read its EXIF orientation. An IOException is
     * ignored and leaves the bitmap unrotated.
     */
    public void bitmapFromCamera(Uri uri)
    {
        this.bitmapSource = Tools.uriToBitmap(activity, uri);
        ExifInterface exif = null ;
        InputStream input = null;

        try
        {
            if(activity == null)
            {
                // Fetches the host again when the field is unset.
                activity = (AnalyseCreateActivity) getActivity() ;
            }
            input = activity.getContentResolver().openInputStream(uri);
            exif = new ExifInterface(input);
        }
        catch (IOException e) {}
        finally
        {
            if (input != null)
            {
                try {
                    input.close();
                }
                catch (IOException e) {
                }
            }
        }

        if(exif != null)
        {
            int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED) ;
            // Only the 90 and 270 degree tags are applied; 180 and mirrored orientations are left
            // as decoded. For example, a 4000x3000 bitmap tagged ROTATE_90 becomes 3000x4000.
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate( orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 90 );
                this.bitmapSource = Bitmap.createBitmap(this.bitmapSource, 0, 0, this.bitmapSource.getWidth(), this.bitmapSource.getHeight(), matrix, true );
            }
        }
    }

    private void initBitmap()
    {
        // Posting defers the work until the parent has been laid out, so the widths and heights
        // read below are measured values.
        linearLayoutParent.post(new Runnable() {
            @Override
            public void run()
            {
                linearLayoutTools.setVisibility(View.VISIBLE);
                linearLayoutButtonsPhoto.setVisibility(View.GONE);
                linearLayoutCropPrecis.setVisibility(View.VISIBLE);
                if(drawCropView != null)
                {
                    reset();
                }

                int w1 = linearLayoutParent.getWidth();
                // The crop view fills the parent minus the tools bar. For example, a 1080x1800
                // parent with a 200-pixel bar gives a 1080x1600 view.
                int h1 = linearLayoutParent.getHeight() - linearLayoutTools.getHeight();
                drawCropView = new DrawCropView(activity);
                drawCropView.setLayoutParams(new LinearLayout.LayoutParams(w1,h1));
                drawCropView.setImageBitmap(bitmapSource);
                drawCropView.setMagnifierEnabled(false);
                // Each crop result replaces the view's image, so successive crops narrow it
                // further until reset restores bitmapSource.
                drawCropView.setOnCropListener(result ->
                {
                    drawCropView.setImageBitmap(result);
                    drawCropView.invalidate();
                });
                // The new crop view replaces any previous one inside the zoom layout.
                zoomLayout.removeAllViews();
                zoomLayout.addView(drawCropView);
                zoomLayout.invalidate();

                // The listener is created once and reused across rebuilds, so drawCropView is
                // never non-null while multiTouchListener is null.
                if(multiTouchListener == null)
                {
                    multiTouchListener = new MultiTouchListener();
                    originScaleX = zoomLayout.getScaleX();
                    originScaleY = zoomLayout.getScaleY();
                }
                // Every rebuild returns to scale mode, which may show a help sheet.
                scale();
                activity.showButtonNext();
                activity.showMenuHelp();
            }
        });
    }

    /**
     * Puts the crop view in scale mode and enables pinch-zoom on the layout. Without a crop view
     * it clicks the take-photo button instead.
     */
    void scale()
    {
        if(drawCropView != null)
        {
            // 1: scale mode of the crop view
            drawCropView.setType(DrawCropView.TYPE_SCALE);
            isScaling = true ;
            isShaping = false ;
            zoomLayout.setOnTouchListener(multiTouchListener);
            repaintButtons();
            displayBottomsheetHelpCrop();
        }
        else
        {
            takePhoto.performClick();
        }
    }

    void shape()
    {
        if(drawCropView != null)
        {
            // 2: free shape mode of the crop view
            drawCropView.setType(DrawCropView.TYPE_SHAPE);
            isScaling = false;
            isShaping = true;
            // Detaching the zoom listener means the layout no longer handles touches for zooming
            // while shape mode is active.
            zoomLayout.setOnTouchListener(null);
            repaintButtons();
            displayBottomsheetHelpCrop();
        }
        else
        {
            takePhoto.performClick();
        }
    }

    /**
     * The two flags are checked separately, but scale() and shape() keep them opposite, so exactly
     * one set of styles is applied.
     */
    private void repaintButtons() {
        if(isScaling)
        {
            buttonScale.setBackground(getResources().getDrawable(R.drawable.button_product_actif));
            buttonShape.setBackground(getResources().getDrawable(R.drawable.button_inactif));
            textViewScale.setVisibility(View.VISIBLE);
            textViewShape.setVisibility(View.GONE);
        }
        if(isShaping)
        {
            buttonScale.setBackground(getResources().getDrawable(R.drawable.button_inactif));
            buttonShape.setBackground(getResources().getDrawable(R.drawable.button_product_actif));
            textViewScale.setVisibility(View.GONE);
            textViewShape.setVisibility(View.VISIBLE);
        }
    }

    public LinearLayout getZoomLayout()
    {
        return zoomLayout;
    }

    public DrawCropView getDrawCropView()
    {
        return this.drawCropView;
    }

    /**
     * Restores the source image, reinitialises the crop view, clears all zoom state and hides
     * undo. Without a crop view it clicks the take-photo button instead.
     */
    public void reset()
    {
        if(drawCropView != null) {
            drawCropView.setImageBitmap(bitmapSource);
            drawCropView.init();
        } else
        {
            takePhoto.performClick();
        }
        if(multiTouchListener != null)
        {
            multiTouchListener.resetAll(zoomLayout);
        }
        setUndoVisibility(false);
    }

    /**
     * Returns false when no crop view exists. Otherwise it crops and then resets only the zoom
     * scale, whereas reset calls resetAll.
     */
    public boolean validCrop()
    {
        if(drawCropView != null)
        {
            setUndoVisibility(false);
            drawCropView.crop();
            multiTouchListener.resetScale(zoomLayout);
            return true;
        }
        return false;
    }

    /**
     * Must be called before onStart, which is where TYPE chooses the mode.
     */
    public void setType(int TYPE)
    {
        this.TYPE = TYPE;
    }
}
