/*
 * Extends HFFragment to bind its layout widgets and button clicks through the AndroidAnnotations
 * view-notification classes. During onCreate, init_ registers this fragment with its own
 * OnViewChangedNotifier. Once the view exists, onViewCreated fires that notifier. The notifier
 * then calls onViewChanged, which looks up each widget in contentView_, attaches the two button
 * listeners and finally calls init(). onDestroyView clears the cached root and the widget fields,
 * so they are filled again the next time the view is created.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HFFragment_ extends HFFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; this fragment is both the one that fires it and its only registered
     * listener.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backing store for the BeanHolder methods, keyed by class, so each class holds at most one
     * bean.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must surround init_ because registerOnViewChangedListener adds to whichever
        // notifier is current at that moment; the earlier notifier is put back once super.onCreate
        // finishes.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root, so every lookup yields null
        // and the widget fields stay null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass takes priority; fragment_hf is inflated only when
        // super returns null, with attachToRoot false because the fragment framework adds the
        // returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_hf, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the widget references lets the destroyed hierarchy be released; onViewChanged
        // assigns them again when a new view is created.
        this.contentView_ = null;
        this.recyclerViewHF = null;
        this.swipeContainerHF = null;
        this.noHF = null;
        this.textViewNoHF = null;
        this.progressBarHF = null;
        this.buttonLogin = null;
        this.buttonHistoryDisable1 = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super.onViewCreated, so the widget fields are still unbound while the
        // superclass method runs.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Returns null for a class never stored with putBean; the cast is unchecked.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerViewHF = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewHF));
        swipeContainerHF = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeContainerHF));
        noHF = ((LinearLayout) hasViews.internalFindViewById(R.id.noHF));
        textViewNoHF = ((TextView) hasViews.internalFindViewById(R.id.textViewNoHF));
        progressBarHF = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarHF));
        buttonLogin = ((Button) hasViews.internalFindViewById(R.id.buttonLogin));
        buttonHistoryDisable1 = ((Button) hasViews.internalFindViewById(R.id.buttonHistoryDisable1));
        // A layout without this id leaves the field null, and then no listener is attached, so
        // validBtClick cannot be reached from it.
        if (buttonLogin!= null) {
            buttonLogin.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HFFragment_.this.validBtClick();
                }

            }
            );
        }
        if (buttonHistoryDisable1!= null) {
            buttonHistoryDisable1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HFFragment_.this.reactivateBtClick();
                }

            }
            );
        }
        // Runs last so init sees every widget field assigned and both listeners in place.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, HFFragment>
    {


        @Override
        public HFFragment build() {
            HFFragment_ fragment_ = new HFFragment_();
            // args is the Bundle collected by the FragmentBuilder base; it becomes the new
            // fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
