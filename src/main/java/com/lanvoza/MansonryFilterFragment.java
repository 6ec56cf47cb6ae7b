/*
 * Fragment that loads theme categories through TopicApi once its view exists and shows them as one
 * separated list in a RecyclerView. onAttach takes the host as OnFragmentInteractionListener,
 * which is handed to the adapter and receives close requests from the close label and from load
 * errors. apiResult flattens the categories, passes the shortcut themes to a MansonryActivity
 * host, then builds the adapter on the UI thread and hides the loading panel. setThemeId later
 * changes the selected theme.
 */
package com.lanvoza;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.MansonryFilterAdapter;
import com.lanvoza.api.TopicApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.Theme;
import com.lanvoza.tools.IBLinearLayoutManager;

import java.util.ArrayList;

public class MansonryFilterFragment extends Fragment implements ApiDelegate<ArrayList<ArrayList<Theme>>> {

	private final String LOGTAG = "IB-" + getClass().getSimpleName();
	private static final String ARG_PARAM1 = "THEME_ID";
	private String mThemeId;
	private TopicApi topicApi;
	private RecyclerView recyclerMansonryFilter;
	private LinearLayout linearLayoutLoadingTheme;
	private TextView textViewClose;
	private MansonryFilterAdapter mansonryFilterAdapter;
	private OnFragmentInteractionListener mListener;

	public MansonryFilterFragment() {
		topicApi = new TopicApi();
	}

	/**
	 * Stores the id under THEME_ID in the arguments, which onCreate reads back into mThemeId.
	 */
	static MansonryFilterFragment newInstance(String themeId) {
		final MansonryFilterFragment mansonryFilterFragment = new MansonryFilterFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_PARAM1, themeId);
		mansonryFilterFragment.setArguments(args);
		return mansonryFilterFragment;
	}

	public MansonryFilterAdapter getMansonryFilterAdapter() {
		return mansonryFilterAdapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mThemeId = getArguments().getString(ARG_PARAM1);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The fetch starts here, after onCreateView, so apiResult can rely on the recycler and
		// loading views being assigned. This fragment is the delegate for both success and error.
		topicApi.getThemes(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout params on the root element in the XML are not
		// applied.
		View view = inflater.inflate(R.layout.fragment_mansonry_filter, null);
		recyclerMansonryFilter = (RecyclerView) view.findViewById(R.id.recyclerMansonryFilter);
		linearLayoutLoadingTheme = (LinearLayout) view.findViewById(R.id.linearLayoutLoadingTheme);

		textViewClose = (TextView) view.findViewById(R.id.textViewClose);
		textViewClose.setOnClickListener(arg0 -> mListener.close());

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			// Attaching to a host that does not implement the listener fails at once.
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void apiResult(ArrayList<ArrayList<Theme>> categories) {
		final Context context = App.getContext();
		final ArrayList<Object> themes = new ArrayList<>();
		final ArrayList<Theme> shortcuts = new ArrayList<>();

		// Example: categories [[A,B],null,[C]] give themes [A,B,"",C,""], and the removal of the
		// trailing separator below leaves [A,B,"",C]. An empty category still adds its own
		// separator.
		for (ArrayList<Theme> category : categories) {
			if (category == null)
				continue;
			themes.addAll(category);
			// Empty string acts as a separator between categories
			themes.add("");
			for (Theme theme : category) {
				// Shortcuts keep category order, and a matching theme listed in two categories is
				// added twice.
				if (theme.getId().equals("all-discussions")
						|| theme.getId().equals("my-discussions")
						|| theme.getId().equals("mes-favoris")
						|| theme.getId().equals("my-follow-user")
				) {
					shortcuts.add(theme);
				}
			}
		}

		if (!themes.isEmpty()) {
			themes.remove(themes.size() - 1);
		}

		// A result that arrives after detach is dropped.
		if (getActivity() == null) {
			return;
		}

		if (getActivity() instanceof MansonryActivity) {
			((MansonryActivity)getActivity()).setShortcuts(shortcuts);
		}
		// View work is posted to the UI thread, so it does not depend on which thread delivers the
		// result.
		getActivity().runOnUiThread(() -> {
			mansonryFilterAdapter = new MansonryFilterAdapter(themes, mListener, mThemeId);
			recyclerMansonryFilter.setAdapter(mansonryFilterAdapter);
			recyclerMansonryFilter.setLayoutManager(new IBLinearLayoutManager(context));
			final DividerItemDecoration itemDecorator = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
			itemDecorator.setDrawable(getResources().getDrawable(R.drawable.divider));
			recyclerMansonryFilter.addItemDecoration(itemDecorator);

			linearLayoutLoadingTheme.setVisibility(View.GONE);
		});
	}

	@Override
	public void apiError(int code, String err) {
		if (getActivity() == null) {
			return;
		}

		// The toast is posted to the UI thread while close() is called directly, so the host
		// closes the panel even though no themes were shown.
		getActivity().runOnUiThread(() -> Toast.makeText(App.getContext(), err, Toast.LENGTH_LONG).show());
		mListener.close();
	}

	/**
	 * Needs the adapter, which exists only once apiResult's posted block has run.
	 */
	public void setThemeId(String themeId) {
		mThemeId = themeId;
		mansonryFilterAdapter.setThemeId(themeId);
	}

	public interface OnFragmentInteractionListener {
		void onItemClick(Theme theme);
		void setTitle(String title);
		void close();
	}
}
