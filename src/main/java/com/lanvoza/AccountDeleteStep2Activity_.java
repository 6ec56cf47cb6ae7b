/*
 * Builds the first screen of account deletion on top of AccountDeleteStep1Activity in the same way
 * as the step-2 screen. onCreate temporarily installs this object's notifier and registers itself.
 * It then sets the step-1 layout, whose setContentView triggers onViewChanged. That callback binds
 * buttonConnexion and stepXofY and sends clicks on buttonConnexion to signinBtClick.
 * IntentBuilder_ starts the screen from a Context or Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AccountDeleteStep2Activity_ extends AccountDeleteStep2Activity implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beans_ = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The swap makes init_'s registration land on onViewChangedNotifier_. The prior notifier
		// is put back once super.onCreate has run.
		final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// View binding happens here, after super.onCreate, so the fields are unset during the
		// parent's onCreate but set before onStart.
		setContentView(R.layout.activity_account_delete_step2);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// The generic return is an unchecked cast, so a mismatched target type fails at the
		// caller's assignment.
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every content change triggers a rebinding of the view fields against the new tree.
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

	public static AccountDeleteStep2Activity_.IntentBuilder_ intent(Context context) {
		return new AccountDeleteStep2Activity_.IntentBuilder_(context);
	}

	public static AccountDeleteStep2Activity_.IntentBuilder_ intent(Fragment fragment) {
		return new AccountDeleteStep2Activity_.IntentBuilder_(fragment);
	}

	@Override
	public <T> T getBean(Class<T> clazz) {
		// A missing class yields null.
		return (T) beans_.get(clazz);
	}

	@Override
	public <T> void putBean(Class<T> clazz, T bean) {
		beans_.put(clazz, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		codeWrapper = hasViews.internalFindViewById(R.id.codeWrapper);
		editTextCode = hasViews.internalFindViewById(R.id.editTextCode);
		buttonValid = hasViews.internalFindViewById(R.id.buttonValid);
		stepXofY = hasViews.internalFindViewById(R.id.stepXofY);
		// The click is wired only when the button exists in the layout.
		if (buttonValid != null) {
			buttonValid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					validBtClick();
				}
			});
		}
	}

	public static class IntentBuilder_ extends ActivityIntentBuilder<AccountDeleteStep2Activity_.IntentBuilder_> {

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, AccountDeleteStep2Activity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			// Requires an attached fragment, since its host activity becomes the builder's
			// Context.
			super(fragment.getActivity(), AccountDeleteStep2Activity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Precedence: fragment, then Activity context with options, then plain start without a
			// result.
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if (context instanceof Activity) {
					ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
				} else {
					context.startActivity(intent);
				}
			}
			return new PostActivityStarter(context);
		}

	}

}
