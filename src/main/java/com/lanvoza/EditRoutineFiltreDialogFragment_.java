/*
 * Subclass of EditRoutineFiltreDialogFragment that inflates its layout, binds its three view
 * fields and builds instances. onCreate registers the fragment with a notifier that is installed
 * only for that call, and onCreateView keeps the root view. onViewCreated then sends a
 * notification, so onViewChanged looks up the fields and calls init(), and onDestroyView clears
 * them again. builder() returns a FragmentBuilder_ that creates the fragment with its arguments.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditRoutineFiltreDialogFragment_
		extends EditRoutineFiltreDialogFragment
		implements BeanHolder, HasViews, OnViewChangedListener
{

	private View contentView_;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?> , Object> beans_ = (new HashMap<Class<?> , Object>());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Before onCreateView or after onDestroyView there is no root view, so lookups return null
		// instead of throwing.
		if (contentView_ == null) {
			return null;
		}
		return ((T) contentView_.findViewById(id));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment_edit_routine_filtre_dialog layout is inflated only when the superclass
		// supplies no view.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_edit_routine_filtre_dialog, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the view references lets the old views be released while setRetainInstance
		// keeps this fragment alive; new views are bound on the next onViewCreated.
		contentView_ = null;
		textViewChamp = null;
		imageViewClose = null;
		recyclerValues = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// super runs first so the base class registers its layout listener before init() works on
		// the views.
		super.onViewCreated(view, savedInstanceState);
		onViewChangedNotifier_.notifyViewChanged(((HasViews) this));
	}

	public static EditRoutineFiltreDialogFragment_.FragmentBuilder_ builder() {
		return new EditRoutineFiltreDialogFragment_.FragmentBuilder_();
	}

	@Override
	public<T> T getBean(Class<T> beanClass) {
		return ((T) beans_.get(beanClass));
	}

	@Override
	public <T> void putBean(Class<T> beanClass, T bean) {
		beans_.put(beanClass, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		textViewChamp = ((TextView) hasViews.internalFindViewById(R.id.textViewChamp));
		imageViewClose = ((ImageView) hasViews.internalFindViewById(R.id.imageViewClose));
		recyclerValues = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerValues));
		init();
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<EditRoutineFiltreDialogFragment_.FragmentBuilder_, EditRoutineFiltreDialogFragment>
	{


		@Override
		public EditRoutineFiltreDialogFragment build() {
			EditRoutineFiltreDialogFragment_ fragment_ = new EditRoutineFiltreDialogFragment_();
			// args holds whatever was put on the builder; the result is typed as the base class.
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
