/*
 * Lets the user record a vibration pattern by pressing an image: each press appends its length in
 * seconds to an editable comma-separated list, which can also be typed, played or cleared. On save
 * the list is converted to milliseconds with a leading zero delay and written through the content
 * resolver to the vibrate table. It updates the row named by the "extra_id1" extra or inserts a
 * new one. Incoming patterns go the other way, from milliseconds to seconds, so toMillisPattern
 * and toSecondsDisplay must keep matching formats. The one error dialog is tracked in a field so
 * lifecycle callbacks can close it.
 */
package com.pelvofen.mailapplib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;

import app.backup.ActivityIntents;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;

import logging.Logger;

import app.alerts.provider.AlertUris;

import app.util.Toaster;

public final class RecordVibrationActivity extends BaseActivity {
	public static final DecimalRounder Companion = new DecimalRounder();
	private static final String TAG = RecordVibrationActivity.class.getName();

	private String mFileName;
	/**
	 * Row id from the "extra_id1" extra; when null or empty, saving inserts a new row instead of
	 * updating one.
	 */
	private String recordingId;
	/**
	 * touchDownTime and touchUpTime hold wall-clock times of the latest press, and their
	 * difference is the recorded duration.
	 */
	private long touchDownTime;
	private AppCompatEditText patternText;
	private long touchUpTime;
	private Dialog dialog;
	private ImageView playImage;
	private ImageView recordImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_vibration);

		String name = "";
		String pattern = "";
		// When extras are missing, name and pattern stay empty, so the screen starts blank as a
		// new recording.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			name = extras.getString("extra_name");
			pattern = extras.getString("extra_pattern");
			recordingId = extras.getString("extra_id1");
		}

		EditText nameEdt = findViewById(R.id.edt_recording_name);
		nameEdt.setText(name);
		recordImage = findViewById(R.id.img_record);
		Window window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.record);

		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		if (recordImage != null) {
			// Append the duration of each press, in seconds, to the pattern
			recordImage.setOnTouchListener((v, event) -> {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownTime = System.currentTimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchUpTime = System.currentTimeMillis();
					// Example: a press of 1234 ms gives 1.234 s, rounded to 1.23; with "0.5"
					// already in the box the text becomes "0.5, 1.23".
					double millis = touchUpTime - touchDownTime;
					double secs = millis / 1000.0d;
					double secs2 = DecimalRounder.round(secs, 2);
					String patternStr = String.valueOf(patternText.getText());
					if (!TextUtils.isEmpty(patternStr)) {
						// A separator goes before the new entry unless the text already ends with one.
						if (!patternStr.trim().endsWith(",")) {
							patternStr += ", ";
						}
						patternStr += secs2;
					} else {
						patternStr = "";
						patternStr += secs2;
					}
					patternText.setText(patternStr);
				}
				// Returning true consumes the DOWN event, which is what lets the image go on to
				// receive the matching UP event.
				return true;
			});
		}

		playImage = findViewById(R.id.img_play);
		if (playImage != null) {
			// Parse errors from a malformed entry, such as the empty one a trailing comma leaves,
			// are caught and shown as a toast instead of playing.
			playImage.setOnClickListener(v -> {
				String pattern1 = String.valueOf(patternText.getText());
				try {
					String effect = toMillisPattern(pattern1);
					Context applicationContext = getApplicationContext();
					ActivityIntents.Companion.playVibration(applicationContext, effect, -1);
				} catch (Exception e) {
					Toaster.show(RecordVibrationActivity.this, "Pattern invalid", Toast.LENGTH_SHORT);
				}
			});
		}

		Button resetBtn = findViewById(R.id.btn_reset);
		// The lambda reads patternText only when clicked, so it works even though the field is
		// assigned further down.
		resetBtn.setOnClickListener(v -> patternText.setText(""));

		patternText = findViewById(R.id.edt_vibration_pattern);
		if (patternText != null) {
			// The stored extra is in milliseconds. It is shown as seconds, for example "0,500,1250"
			// becomes "0.5, 1.25".
			patternText.setText(toSecondsDisplay(pattern));
		}

		if (patternText != null) {
			patternText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					// The play icon shows whether there is anything to play, and it is refreshed
					// on every edit, including setText calls from this class.
					if (patternText.getText().length() == 0) {
						if (playImage != null) {
							playImage.setImageResource(R.drawable.play_disabled);
						}
					} else {
						if (playImage != null) {
							playImage.setImageResource(R.drawable.play);
						}
					}
					// An even number of entries means the next press is a vibration, odd a pause
					String pattern = patternText.getText().toString();
					// The -1 limit keeps trailing empty entries, so "0.5," counts as two. Empty
					// text still splits into one entry and shows the pause icon.
					String[] patternArr = pattern.split(",", -1);
					if ((patternArr.length & 0x1) == 0) {
						if (recordImage != null) {
							recordImage.setImageResource(R.drawable.record_vibrate);
						}
					} else {
						if (recordImage != null) {
							recordImage.setImageResource(R.drawable.record_vibrate_pause);
						}
					}
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});
		}
	}

	private void closeActivity() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.activity_record, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Closes the tracked error dialog before the activity's window goes away.
		dismissDialogs();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			closeActivity();
			return true;
		}
		if (itemId == R.id.menu_save) {
			saveRecording();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The Bundle holds only mFileName, not the dialog, so the dialog is closed rather than
		// carried over to the recreated activity.
		dismissDialogs();
		saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Checks that name and pattern are both filled, converts the pattern to milliseconds and
	 * stores it. A parse error aborts before anything is written and leaves the screen open.
	 */
	private void saveRecording() {
		final EditText nameView =
			(EditText) findViewById(R.id.edt_recording_name);
		String name = nameView.getText().toString();

		// Validate user input
		if (TextUtils.isEmpty(name)) {
			showErrorDialog(
				R.string.dlg_missing_file_name_title,
				R.string.dlg_missing_file_name_msg);
			return;
		} else if (TextUtils.isEmpty(String.valueOf(patternText.getText()))) {
			showErrorDialog(R.string.warning, R.string.pattern_empty);
			return;
		}

		String pattern = String.valueOf(patternText.getText());
		try {
			pattern = toMillisPattern(pattern);
			saveVibration(name, pattern);
			// Set result and finish
			setResult(RESULT_OK, null);
			finish();
		} catch (Exception e) {
			Toaster.show(this, "Pattern invalid", Toast.LENGTH_SHORT);
		}
	}

	private void saveState(Bundle state) {
		// Save suspended state
		state.putString("mFileName", mFileName);
	}

	public static final class DecimalRounder {
		private DecimalRounder() {}

		/**
		 * Example: round(0.125, 2) scales by 100 to 12.5, Math.round gives 13, and dividing back
		 * yields 0.13.
		 */
		private static double round(double value, int places) {
			DecimalRounder rounder = new DecimalRounder();
			return rounder.roundToDecimals(value, places);
		}

		private double roundToDecimals(double value, int places) {
			double scale = (int) Math.pow(10, places);
			// Math.round returns a long, and dividing by the double scale restores the requested
			// places; places 0 gives a scale of 1 and plain whole-number rounding.
			return Math.round(value * scale) / scale;
		}
	}

	/**
	 * Writes one row marked as user created, with repeat_index -1. An empty recordingId inserts a
	 * new row; otherwise the row whose _id matches is updated. A failed call is only logged, so
	 * saveRecording still sets RESULT_OK.
	 */
	private void saveVibration(String name, String pattern) {
		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("user_created", 1);
		values.put("name", name);
		values.put("pattern", pattern);
		values.put("repeat_index", -1);
		if (TextUtils.isEmpty(recordingId)) {
			Uri uri = cr.insert(AlertUris.INSTANCE.getVibrateTableUri(), values);
			if (uri == null) {
				Logger.error(TAG, "Vibration insert failed");
			}
		} else {
			int value = cr.update(AlertUris.INSTANCE.getVibrateTableUri(), values, "_id=?", new String[]{recordingId});
			if (value <= 0) {
				Logger.error(TAG, "Vibration update failed");
			}
		}
	}

	private void restoreState(Bundle state) {
		// Restore suspended state
		mFileName = state.getString("mFileName");
	}

	/**
	 * Closes any earlier dialog first so at most one is tracked, then stores the new one in the
	 * field for dismissDialogs. The OK button clears the field after dismissing.
	 */
	private void showErrorDialog(int title, int message) {
		dismissDialogs();
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(title));
		dialog.setMessage(getString(message));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
			getString(android.R.string.ok), (di, which) -> {
				di.dismiss();
				RecordVibrationActivity.this.dialog = null;
			});
		dialog.show();
		this.dialog = dialog;
	}

	// Converts comma separated seconds into a millisecond pattern that starts with a zero delay
	private String toMillisPattern(String pattern) {
		// Example: "0.5, 1.25" gives "0,500,1250". An entry that is empty or not a number throws
		// NumberFormatException, which both callers catch.
		String result = "0";
		for (String el : pattern.split(",", -1)) {
			el = el.trim();
			double d = Double.parseDouble(el);
			double vibrationDuration = d * 1000.0;
			long value = (long) DecimalRounder.round(vibrationDuration, 0);
			result += "," + value;
		}
		return result;
	}

	// Converts a millisecond pattern into comma separated seconds for display
	private String toSecondsDisplay(String pattern) {
		String result = "";
		if (!TextUtils.isEmpty(pattern)) {
			// Every entry must parse as a number. The first entry is the zero start delay that
			// toMillisPattern puts back on save, so it is not shown: "0,500,1250" becomes
			// "0.5, 1.25".
			String[] entries = pattern.split(",", -1);
			for (int i = 1; i < entries.length; i++) {
				double d = Double.parseDouble(entries[i].trim());
				d = d / 1000.0d;
				// Rounded to two places, the same precision a recorded press appends.
				d = DecimalRounder.round(d, 2);
				result += (i > 1 ? ", " : "") + d;
			}
		}
		return result;
	}

	private void dismissDialogs() {
		if (dialog != null) {
			try {
				// Exceptions from dismiss are printed and swallowed so the lifecycle callback that
				// called this carries on.
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
