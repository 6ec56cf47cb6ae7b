/*
 * Hooks the routine creation screen into the AndroidAnnotations view binding. onCreate registers
 * this activity as a listener on its own notifier, and each setContentView override notifies that
 * notifier. The notifier then calls onViewChanged, which copies the form's views into the parent's
 * fields and calls init(). The static intent methods build intents aimed at this subclass and
 * choose how a result comes back.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the routine form's views into the parent's fields and then runs init(), which loads the
 * filter lists of the new routine. It also offers intent builders to launch this screen.
 */
public final class AddRoutineActivity_
		extends AddRoutineActivity
		implements BeanHolder, HasViews, OnViewChangedListener
{

	/**
	 * init_ adds this activity to this notifier's listener list, and every setContentView override
	 * notifies it.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * Beans keyed by class for getBean and putBean; putting a second bean of the same class
	 * replaces the first.
	 */
	private final Map<Class<?> , Object> beans_ = (new HashMap<Class<?> , Object>());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init_ registers with whichever notifier is current, so this instance's notifier is made
		// current first. The previous one is put back once the parent's onCreate is done, and the
		// registration stays on onViewChangedNotifier_.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// The creation form is the routine edit form. This runs only after super.onCreate has put
		// the new routine in the extras, so init() finds it.
		setContentView(R.layout.activity_edit_routine);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null for an id the current layout lacks, and before any content view is set.
		return findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		onViewChangedNotifier_.notifyViewChanged(((HasViews) this));
	}

	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(((HasViews) this));
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(((HasViews) this));
	}

	public static AddRoutineActivity_.IntentBuilder_ intent(Context context) {
		return (new AddRoutineActivity_.IntentBuilder_(context));
	}

	public static AddRoutineActivity_.IntentBuilder_ intent(Fragment fragment) {
		return (new AddRoutineActivity_.IntentBuilder_(fragment));
	}

	@Override
	public<T> T getBean(Class<T> beanClass) {
		// Null when no bean of that class was put; the cast is unchecked.
		return ((T) beans_.get(beanClass));
	}

	@Override
	public <T> void putBean(Class<T> beanClass, T bean) {
		beans_.put(beanClass, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each lookup goes through internalFindViewById, so an id missing from
		// activity_edit_routine leaves its field null. A view of another type at that id throws
		// ClassCastException at its cast.
		textViewActivity = ((TextView) hasViews.internalFindViewById(R.id.textViewActivity));
		textInputLayoutTitle = ((TextInputLayout) hasViews.internalFindViewById(R.id.textInputLayoutTitle));
		editTextTitle = ((EditText) hasViews.internalFindViewById(R.id.editTextTitle));
		loader = ((LinearLayout) hasViews.internalFindViewById(R.id.loader));
		linearLayoutFiltres = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutFiltres));
		recyclerViewFilters = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewFilters));
		recyclerViewOtherFilters = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewOtherFilters));
		linearLayoutMedias = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutMedias));
		recyclerViewMedias = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewMedias));
		textViewAddMedia = ((TextView) hasViews.internalFindViewById(R.id.textViewAddMedia));
		textViewMediaExemple = ((TextView) hasViews.internalFindViewById(R.id.textViewMediaExemple));
		linearLayoutAddMedia = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutAddMedia));
		// Runs on every setContentView call, so setting content again rebinds the fields and
		// starts the filter loading again.
		init();
	}

	public static class IntentBuilder_
			extends ActivityIntentBuilder<AddRoutineActivity_.IntentBuilder_>
	{

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, AddRoutineActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			// The fragment's activity serves as the context, and the fragment is kept so the
			// result can return to it.
			super(fragment.getActivity(), AddRoutineActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// A fragment receives the result in its own onActivityResult. Otherwise an Activity
			// context receives it, with the options given to the builder. Any other context starts
			// the screen with no result, and the request code goes unused.
			if (fragmentSupport_!= null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if (context instanceof Activity) {
					Activity activity = ((Activity) context);
					ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
				} else {
					context.startActivity(intent);
				}
			}
			return new PostActivityStarter(context);
		}

	}

}
