/*
 * Lets the user edit a routine's description and send it to the server. onCreate reads the routine
 * from the "routine" intent extra, and init fills the editor, switching the heading to an "add"
 * prompt when there is no description yet. The Save menu item sends the trimmed text through
 * RoutineApi. On success the local routine is updated, broadcast inside the app under the update
 * action, and the screen closes; on error an alert shows the message. onResume and the links row
 * both show a different state depending on whether the user is connected and premium.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.emoji.widget.EmojiAppCompatEditText;

import com.lanvoza.api.RoutineApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.Routine;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

public class EditDescriptionRoutineActivity extends MasterActivity {

	private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

	/**
	 * Set once in onCreate; init reads its description, and the success callback changes and
	 * re-broadcasts this same object.
	 */
	private Routine routine;
	/**
	 * Kept only so its title can be restyled after the menu is inflated.
	 */
	private MenuItem menuSave;

	private UserUtils userUtils;

	TextView textView;
	LinearLayout linearLayoutLinksClickable;
	ImageView imageViewLinksClickableChecked;
	TextView textViewLinksClickable;
	ImageView imageViewLinksClickableHelp;
	EmojiAppCompatEditText editTextDescription;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_product_routine, menu);
		menuSave = menu.findItem(R.id.save);
		SpannableString s = new SpannableString(getResources().getString(R.string.save));
		// The span covers index 0 to the full length, so the whole Save label is drawn in rose.
		s.setSpan(new ForegroundColorSpan(getColor(R.color.rose)), 0, s.length(), 0);
		menuSave.setTitle(s);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.save) {

			// Trimming turns whitespace-only input into "", which the callback below stores as a
			// null description.
			final String description = editTextDescription.getText().toString().trim();

			new RoutineApi().editDescription(routine.getId(), description, new ApiDelegate<Routine>() {
				@Override
				public void apiResult(Routine object) {

					// The result handling, including finish, is posted to the main thread with
					// runOnUiThread.
					runOnUiThread(() -> {
						// Diffuser la routine mise à jour dans l'application
						Intent routineUpdate = new Intent("com.lanvoza.UPDATE_ROUTINE");

						// Example: "  " trims to "" and sets the description to null, so init
						// later treats the routine as having no description and shows the add
						// prompt.
						if (!description.equals("")) {
							routine.setDescription(description);
						} else {
							routine.setDescription(null);
						}

						Bundle bundleRoutine = new Bundle();
						bundleRoutine.putSerializable("routine", routine);
						routineUpdate.putExtras(bundleRoutine);

						// Limiting the broadcast to this package means only this app's receivers
						// get the updated routine.
						routineUpdate.setPackage(getPackageName());
						sendBroadcast(routineUpdate);

						// The screen closes only on success; on error it stays open with the text
						// still in place, so the user can try again.
						finish();
					});
				}

				@Override
				public void apiError(int errorType, String error) {
					runOnUiThread(() -> {
						AlertDialog alertDialog = new AlertDialog.Builder(EditDescriptionRoutineActivity.this).create();
						alertDialog.setMessage(error);
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
							dialog.cancel();
						});
						alertDialog.show();
						// getButton returns the button only after show(), so the colour is set
						// last.
						alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
					});
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		routine = (Routine) getIntent().getSerializableExtra("routine");

		userUtils = UserUtils.getInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, so coming back from PremiumActivity_ shows the current
		// premium state.
		if (userUtils.isConnect() && userUtils.getUser().isPremium()) {
			imageViewLinksClickableChecked.setVisibility(View.VISIBLE);
			textViewLinksClickable.setText(getString(R.string.clickableLinks));
			imageViewLinksClickableHelp.setVisibility(View.GONE);
		} else {
			imageViewLinksClickableChecked.setVisibility(View.GONE);
			textViewLinksClickable.setText(getString(R.string.noClickableLinks));
			imageViewLinksClickableHelp.setVisibility(View.VISIBLE);
		}
	}

	void init() {
		textView.setText(getString(R.string.editDescription));

		// Premium users get an info dialog with only OK. Other users get Cancel and a button that
		// opens PremiumActivity_.
		linearLayoutLinksClickable.setOnClickListener(view -> {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			if (userUtils.isConnect() && userUtils.getUser().isPremium()) {
				dialog.setTitle(getResources().getString(R.string.clickableLinks))
						.setMessage(getResources().getString(R.string.clickableLinksInfo1) + "\n\n" + getResources().getString(R.string.clickableLinksInfo2))
						.setPositiveButton(getResources().getString(android.R.string.ok), (dialogInterface, i) -> {
							dialogInterface.dismiss();
						});
			} else {
				dialog.setTitle(getResources().getString(R.string.clickableLinks))
						.setMessage(getResources().getString(R.string.clickableLinksInfo3) + "\n\n" + getResources().getString(R.string.clickableLinksInfo2))
						.setNegativeButton(getResources().getString(R.string.cancel), (dialogInterface, i) -> {
							dialogInterface.dismiss();
						})
						.setPositiveButton(getResources().getString(R.string.becomePremium), (dialogInterface, i) -> {
							startActivity(new Intent(this, PremiumActivity_.class));
						});
			}
			AlertDialog dialogPopUp = dialog.create();
			dialogPopUp.show();
			// As with the error alert, the positive button exists only after show().
			dialogPopUp.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
		});

		editTextDescription.setText(routine.getDescription());
		// A null or empty description changes the heading to the add prompt and opens the keyboard
		// on the editor.
		if (routine.getDescription() == null || routine.getDescription() != null && routine.getDescription().equals("")) {
			textView.setText(getString(R.string.addDescription));
			editTextDescription.requestFocus();
			Tools.showSoftKeyboard(this, editTextDescription);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The action bar title is cleared; textView acts as the screen heading instead.
		getSupportActionBar().setTitle("");
	}
}
