/*
 * Builds the second screen of account deletion on top of AccountDeleteStep2Activity, using the
 * AndroidAnnotations view-binding contract. onCreate registers this object with its own
 * OnViewChangedNotifier and then sets the step-2 layout. Each setContentView overload then fires
 * onViewChanged, which fills the parent's codeWrapper, editTextCode, buttonValid and stepXofY
 * fields and sends buttonValid clicks to validBtClick. This runs in onCreate, before the parent's
 * onStart dereferences those fields. IntentBuilder_ starts the activity from a Context or a
 * Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Holds beans in beans_ by exact Class key, so there is at most one bean per class.
 */
public final class AccountDeleteStep1Activity_ extends AccountDeleteStep1Activity implements BeanHolder, HasViews, OnViewChangedListener {

	/**
	 * Per-instance notifier; only listeners registered while it is the current notifier in
	 * onCreate receive its notifications.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beans_ = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The registration in init_ goes to whichever notifier is current, so this one is swapped
		// in first. The previous notifier is restored after super.onCreate so the swap does not
		// leak to other objects.
		final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// The layout is set only after super.onCreate returns, so the inherited view fields are
		// still unset during super.onCreate.
		setContentView(R.layout.activity_account_delete_step1);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Unchecked cast: the caller's inferred type must match the real view class, or a
		// ClassCastException is thrown at the assignment.
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The notification runs after the view tree is installed, so views are looked up in the
		// new layout. They are rebound each time content is replaced.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static AccountDeleteStep1Activity_.IntentBuilder_ intent(Context context) {
		return new AccountDeleteStep1Activity_.IntentBuilder_(context);
	}

	public static AccountDeleteStep1Activity_.IntentBuilder_ intent(Fragment fragment) {
		return new AccountDeleteStep1Activity_.IntentBuilder_(fragment);
	}

	@Override
	public <T> T getBean(Class<T> clazz) {
		// Returns null when no bean was stored for this exact class.
		return (T) beans_.get(clazz);
	}

	@Override
	public <T> void putBean(Class<T> clazz, T bean) {
		// A second put for the same class replaces the earlier bean.
		beans_.put(clazz, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each lookup yields null if the current layout has no view with that id.
		buttonConnexion = hasViews.internalFindViewById(R.id.buttonConnexion);
		stepXofY = hasViews.internalFindViewById(R.id.stepXofY);
		// The null guard skips wiring the click when the layout lacks the button.
		if (buttonConnexion != null) {
			buttonConnexion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					signinBtClick();
				}
			});
		}
	}

	public static class IntentBuilder_ extends ActivityIntentBuilder<AccountDeleteStep1Activity_.IntentBuilder_> {

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, AccountDeleteStep1Activity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			// Uses the fragment's host activity as the Context, so the fragment must already be
			// attached when the builder is made.
			super(fragment.getActivity(), AccountDeleteStep1Activity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// The fragment path is tried first, so the result is delivered to the fragment's
			// onActivityResult rather than its activity's.
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if (context instanceof Activity) {
					ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
				} else {
					// A non-Activity context cannot receive a result, so requestCode is dropped
					// and the activity is started plainly.
					context.startActivity(intent);
				}
			}
			return new PostActivityStarter(context);
		}

	}

}
