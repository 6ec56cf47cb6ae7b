/*
 * Shows one of four pages of an analysis walkthrough, picked by a step number that travels in the
 * fragment's arguments. newInstance stores the step, onCreate reads it back, onCreateView inflates
 * that step's layout, and onViewCreated wires the page. Step 1 numbers two hashtags. Steps 2 and 3
 * run a timed loop that swaps a label between two spellings and backgrounds, and reveal the score
 * views after one second. Step 4 picks the button label and destination from the user's login
 * state and permission. mContext, set in onAttach and cleared in onDetach, is the flag that ends
 * the timed loop once the fragment leaves its host.
 */
package com.lanvoza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanvoza.tools.Typewriter;
import com.lanvoza.tools.UserUtils;

public class AnalyseSectionFragment extends Fragment {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * The only step values with a layout; any other value leaves mRootView unset, so onCreateView
     * returns null and the fragment shows no view.
     */
    public static final int STEP1 = 1;
    public static final int STEP2 = 2;
    public static final int STEP3 = 3;
    public static final int STEP4 = 4;
    /**
     * Set only on step 4 and used by the click listener as the Context for each Intent it starts.
     */
    private AnalyseActivity analyseActivity;
    /**
     * Read from the arguments in onCreate, so it is ready before onCreateView selects a layout.
     */
    private int step;
    private View mRootView;
    /**
     * Non-null only between onAttach and onDetach; animateMatching checks it before each pass,
     * which is how the loop stops.
     */
    private Context mContext;
    private TextView textViewHashtag1;
    private TextView textViewHashtag2;
    private ProgressBar progressBarImageOCR;
    private LinearLayout linearLayoutNoteSur20OCR;
    private LinearLayout linearLayoutFleursOCR;
    private ProgressBar progressBarImageManual;
    private LinearLayout linearLayoutNoteSur20Manual;
    private LinearLayout linearLayoutFleursManual;
    private TextView textViewIngredientOCR1;
    private TextView textViewIngredientOCR2;
    private TextView textViewIngredientManual1;
    private TextView textViewIngredientManual2;
    /**
     * Looked up and animated only on step 3.
     */
    private Typewriter typewriter;
    private TextView textViewSignInUp;
    private Button buttonSignInUp;
    /**
     * Captured at view creation, but the click listener re-reads isConnect() at click time, so a
     * login that happens after the label was set still changes where the button leads.
     */
    private UserUtils userUtils;

    /**
     * Empty public constructor so the framework can recreate the fragment; the step comes back
     * through the arguments, not the constructor.
     */
    public AnalyseSectionFragment() {
    }

    /**
     * The step goes into the arguments Bundle rather than a field because arguments are restored
     * when the fragment is recreated.
     */
    public static AnalyseSectionFragment newInstance(int step) {
        Bundle args = new Bundle();
        args.putInt("step", step);
        AnalyseSectionFragment fragment = new AnalyseSectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only non-null when the fragment was built through newInstance or given
        // arguments some other way.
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
        // The root view is kept in mRootView because onViewCreated looks every widget up through
        // it.
        switch (step) {
            case STEP1:
                mRootView = inflater.inflate(R.layout.section_analyse_1, container, false);
                break;
            case STEP2:
                mRootView = inflater.inflate(R.layout.section_analyse_2, container, false);
                break;
            case STEP3:
                mRootView = inflater.inflate(R.layout.section_analyse_3, container, false);
                break;
            case STEP4:
                mRootView = inflater.inflate(R.layout.section_analyse_4, container, false);
                break;
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A Handler built with no Looper uses the current thread's; here that is the main thread,
        // so every posted runnable may touch views.
        final Handler handler = new Handler();
        switch (step) {
            case STEP1:
                textViewHashtag1 = mRootView.findViewById(R.id.textViewHashtag1);
                textViewHashtag2 = mRootView.findViewById(R.id.textViewHashtag2);
                // Prefixes the layout's own text, e.g. "Foo" becomes "#1 Foo"; each new view
                // starts again from the layout text, so the prefix never doubles.
                textViewHashtag1.setText("#1 "+textViewHashtag1.getText());
                textViewHashtag2.setText("#2 "+textViewHashtag2.getText());
                break;
            case STEP2:
                textViewIngredientOCR1 = mRootView.findViewById(R.id.textViewIngredientOCR1);
                textViewIngredientOCR2 = mRootView.findViewById(R.id.textViewIngredientOCR2);
                progressBarImageOCR = mRootView.findViewById(R.id.progressBarImageOCR);
                linearLayoutNoteSur20OCR = mRootView.findViewById(R.id.linearLayoutNoteSur20OCR);
                linearLayoutFleursOCR = mRootView.findViewById(R.id.linearLayoutFleursOCR);

                // The matching loop runs on its own 2-second rhythm, independent of the one-shot
                // reveal below.
                animateMatching(handler, "ocr");

                // The spinner shows and both score layouts hide first; after 1000 ms the posted
                // runnable swaps them once and is not repeated.
                progressBarImageOCR.setVisibility(View.VISIBLE);
                linearLayoutNoteSur20OCR.setVisibility(View.GONE);
                linearLayoutFleursOCR.setVisibility(View.GONE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBarImageOCR.setVisibility(View.GONE);
                        linearLayoutNoteSur20OCR.setVisibility(View.VISIBLE);
                        linearLayoutFleursOCR.setVisibility(View.VISIBLE);
                    }
                }, 1000);
                break;
            case STEP3:
                typewriter = mRootView.findViewById(R.id.editTextIngredients);
                textViewIngredientManual1 = mRootView.findViewById(R.id.textViewIngredientManual1);
                textViewIngredientManual2 = mRootView.findViewById(R.id.textViewIngredientManual2);
                progressBarImageManual = mRootView.findViewById(R.id.progressBarImageManual);
                linearLayoutNoteSur20Manual = mRootView.findViewById(R.id.linearLayoutNoteSur20Manual);
                linearLayoutFleursManual = mRootView.findViewById(R.id.linearLayoutFleursManual);
                // Repeat mode and a 50 ms character delay are set before animateText starts the
                // text.
                typewriter.setRepeat(true);
                typewriter.setCharacterDelay(50);
                typewriter.animateText("AQUA, LIMONEN, CETEARYL ALCOHOL, BUTYROSPERMUM PARKII BUTTER, " +
                        "PARFUM (FRAGRANCE)");
                // Same loop as step 2, but the "manual" branch drives textViewIngredientManual2.
                animateMatching(handler, "manual");

                progressBarImageManual.setVisibility(View.VISIBLE);
                linearLayoutNoteSur20Manual.setVisibility(View.GONE);
                linearLayoutFleursManual.setVisibility(View.GONE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBarImageManual.setVisibility(View.GONE);
                        linearLayoutNoteSur20Manual.setVisibility(View.VISIBLE);
                        linearLayoutFleursManual.setVisibility(View.VISIBLE);
                    }
                }, 1000);
                break;
            case STEP4:
                textViewSignInUp = mRootView.findViewById(R.id.textViewSignInUp);
                buttonSignInUp = mRootView.findViewById(R.id.buttonSignInUp);
                // The host must be an AnalyseActivity, or this cast throws ClassCastException.
                analyseActivity = (AnalyseActivity) getActivity();
                userUtils = analyseActivity.getUserUtils();
                // A null userUtils counts as logged out: the sign-in hint stays visible and the
                // button reads signInSignUp.
                if(userUtils!=null && userUtils.isConnect()) {
                    textViewSignInUp.setVisibility(View.GONE);
                    buttonSignInUp.setText(getResources().getString(R.string.becomeMember));
                }else{
                    textViewSignInUp.setVisibility(View.VISIBLE);
                    buttonSignInUp.setText(getResources().getString(R.string.signInSignUp));
                }
                // Three outcomes: a logged-out user goes to login; a logged-in user without
                // "premium.active" goes to the premium screen; a user with that permission goes to
                // analysis creation.
                buttonSignInUp.setOnClickListener(v -> {
                    if(userUtils == null || (userUtils!=null && !userUtils.isConnect())) {
                        startActivity(new Intent(analyseActivity, LoginActivity_.class));
                    }else if(!userUtils.getUser().hasPermission("premium.active")) {
                            startActivity(new Intent(analyseActivity, PremiumActivity_.class));
                    }else {
                        startActivity(new Intent(analyseActivity, AnalyseCreateActivity_.class));
                    }
                });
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
     * One pass shows the first spelling on the unmatched background, then after 2000 ms the second
     * spelling on shape_comment, then after another 2000 ms calls itself, so a full cycle takes 4
     * seconds. The loop ends only when mContext is null at one of the checks. A type other than
     * "ocr" or "manual" changes no views but keeps looping.
     */
    private void animateMatching(final Handler handler, final String type) {
        if(mContext!=null) {
            if(type.equals("ocr")) {
                textViewIngredientOCR2.setText("PARAFFINUM LIQUIDUN");
                textViewIngredientOCR2.setBackground(mContext.getResources().getDrawable(R.drawable.shape_tag_unmatched));
            }else if(type.equals("manual")) {
                textViewIngredientManual2.setText("LIMONEN");
                textViewIngredientManual2.setBackground(mContext.getResources().getDrawable(R.drawable.shape_tag_unmatched));
            }
            // The fragment can detach during the 2-second wait, which is why mContext is checked
            // again inside the runnable before any resources are read.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mContext != null) {
                        if(type.equals("ocr")) {
                            textViewIngredientOCR2.setText("PARAFFINUM LIQUIDUM");
                            textViewIngredientOCR2.setBackground(mContext.getResources().getDrawable(R.drawable.shape_comment));
                        }else if(type.equals("manual")) {
                            textViewIngredientManual2.setText("LIMONENE");
                            textViewIngredientManual2.setBackground(mContext.getResources().getDrawable(R.drawable.shape_comment));
                        }
                        // The loop continues by re-entering animateMatching rather than by looping
                        // here, so each pass re-checks mContext at entry.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animateMatching(handler, type);
                            }
                        }, 2000);
                    }
                }
            }, 2000);
        }
    }
}
