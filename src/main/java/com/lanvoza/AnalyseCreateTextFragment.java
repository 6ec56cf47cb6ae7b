/*
 * Fragment that shows the ingredient list as editable text and lets its host read, set, clear and
 * unfocus it; onResume prefills the field from the first composition of the host activity's
 * prediction source.
 */
package com.lanvoza;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lanvoza.tools.Tools;

public class AnalyseCreateTextFragment extends Fragment {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    EditText editTextIngredients;

    private AnalyseCreateActivity activity;

    @Override
    public void onStart() {
        super.onStart();
        // Requires the host to be an AnalyseCreateActivity; any other host makes this cast throw.
        activity = (AnalyseCreateActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prefill runs only when the source and its compositions exist and the list is non-empty;
        // otherwise the field keeps its current text.
        if(activity.getPredictionSource() != null && activity.getPredictionSource().getCompositions() != null ){
            if(activity.getPredictionSource().getCompositions().size()>0)
            setEditTextIngredientsValue(activity.getPredictionSource().getCompositions().get(0).getComposition());
        }
    }

    public EditText getEditTextIngredients() {
        return editTextIngredients;
    }

    /**
     * editTextIngredients is assigned by the view-binding subclass, so these accessors need the
     * view to exist; before binding or after it is cleared they throw on the null field.
     */
    public void setEditTextIngredientsValue(String value) {
        editTextIngredients.setText(value);
    }

    public String getEditTextIngredientsValue() {
        return editTextIngredients.getText().toString();
    }

    public void clearFocusEditTextIngredients(){
        editTextIngredients.clearFocus();
        Tools.hideSoftKeyboard(getActivity(), editTextIngredients);

    }

    public void emptyEditTextIngredients(){
        editTextIngredients.setText("");
    }
}
