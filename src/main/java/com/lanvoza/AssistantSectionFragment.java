/*
 * Shows one assistant help page, chosen by a step number carried in its arguments. Steps 1 and 2
 * inflate a layout and look up its thumbnail images in onCreateView; step 2 also fills two
 * numbered labels. onViewCreated then routes each thumbnail tap to drawableZoom on the host, which
 * must be a CameraXActivity. Steps 3 and 4 inflate nothing, so onCreateView returns null for them.
 */
package com.lanvoza;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;

public class AssistantSectionFragment extends Fragment {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    public static final int STEP1 = 1;
    public static final int STEP2 = 2;
    public static final int STEP3 = 3;
    public static final int STEP4 = 4;
    /**
     * Read from the arguments in onCreate; selects both the layout and the tap wiring.
     */
    private int step;
    /**
     * Set in onAttach and cleared in onDetach; onViewCreated casts it to the host CameraXActivity.
     */
    private Context mContext;

    private View mRootView;
    private TextView textViewPhotoRond1;
    private TextView textViewPhotoRond2;
    private ShapeableImageView imageViewZoom6;
    private ShapeableImageView imageViewZoom7;
    private ShapeableImageView imageViewZoom8;
    private ShapeableImageView imageViewZoom9;
    private ShapeableImageView imageViewZoom10;
    private ShapeableImageView imageViewZoom11;
    private ShapeableImageView imageViewZoom12;
    private ShapeableImageView imageViewZoom13;

    /**
     * Empty public constructor so the framework can recreate the fragment; the step returns
     * through the arguments.
     */
    public AssistantSectionFragment() {
    }

    /**
     * The step goes into the arguments Bundle so it survives recreation of the fragment.
     */
    public static AssistantSectionFragment newInstance(int step) {
        Bundle args = new Bundle();
        args.putInt("step", step);
        AssistantSectionFragment fragment = new AssistantSectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        step = getArguments().getInt("step");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here rather than in onViewCreated. For STEP3 and STEP4 mRootView
        // stays null, the fragment gets no view, and onViewCreated is not called for them.
        switch (step) {
            case STEP1:
                mRootView = inflater.inflate(R.layout.section_assistant_ingredients_1, container, false);
                imageViewZoom6 = mRootView.findViewById(R.id.imageViewZoom6);
                imageViewZoom7 = mRootView.findViewById(R.id.imageViewZoom7);
                imageViewZoom8 = mRootView.findViewById(R.id.imageViewZoom8);
                imageViewZoom9 = mRootView.findViewById(R.id.imageViewZoom9);
                imageViewZoom10 = mRootView.findViewById(R.id.imageViewZoom10);
                break;
            case STEP2:
                mRootView = inflater.inflate(R.layout.section_assistant_ingredients_2, container, false);
                textViewPhotoRond1 = mRootView.findViewById(R.id.textViewPhotoRond1);
                textViewPhotoRond2 = mRootView.findViewById(R.id.textViewPhotoRond2);
                // The number is passed as a format argument to the string resource, so each label
                // gets its own number, 1 or 2.
                textViewPhotoRond1.setText(getString(R.string.assistantHelpPhotoNumber, 1));
                textViewPhotoRond2.setText(getString(R.string.assistantHelpPhotoNumber, 2));
                imageViewZoom11 = mRootView.findViewById(R.id.imageViewZoom11);
                imageViewZoom12 = mRootView.findViewById(R.id.imageViewZoom12);
                imageViewZoom13 = mRootView.findViewById(R.id.imageViewZoom13);
                break;
            case STEP3:
                break;
            case STEP4:
                break;
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Handler handler = new Handler();
        // The cast runs before the switch, so a host that is not a CameraXActivity fails here with
        // ClassCastException.
        CameraXActivity cameraXActivity = ((CameraXActivity) mContext);
        switch (step) {
            case STEP1:
                // Each listener hands the tapped view to drawableZoom, so the host knows which
                // thumbnail was tapped.
                imageViewZoom6.setOnClickListener(v -> cameraXActivity.drawableZoom(v));
                imageViewZoom7.setOnClickListener(v -> cameraXActivity.drawableZoom(v));
                imageViewZoom8.setOnClickListener(v -> cameraXActivity.drawableZoom(v));
                imageViewZoom9.setOnClickListener(v -> cameraXActivity.drawableZoom(v));
                imageViewZoom10.setOnClickListener(v -> cameraXActivity.drawableZoom(v));

                break;
            case STEP2:
                // Step 2 wires its own three thumbnails the same way.
                imageViewZoom11.setOnClickListener(v -> cameraXActivity.drawableZoom(v));
                imageViewZoom12.setOnClickListener(v -> cameraXActivity.drawableZoom(v));
                imageViewZoom13.setOnClickListener(v -> cameraXActivity.drawableZoom(v));
                break;
            case STEP3:
                break;
            case STEP4:
                break;
        }
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only writes a verbose log entry under LOGTAG.
     */
    public void openZoomAssistant(View view) {
        Log.v(LOGTAG, "openZoomAssistant: ");
    }

}
