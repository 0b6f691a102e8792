/*
 * Edits an integer preference, stored as a string, through a dialog built in code.
 * onPrepareDialogBuilder reads the stored value, falling back to 100 when it is missing or
 * unparsable, and shows it on a 0 to 250 seek bar. curValue follows the bar and the Reset button.
 * onDialogClosed writes curValue back under the preference key only on a positive result, so
 * cancelling keeps the old value.
 */
package com.vp.alarmClockPlusV2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference {

	private SeekBar mySeekBar;
	private TextView curValTextView, defValTextView;
	/**
	 * Pending value, shared by the seek bar listener, the reset button and onDialogClosed.
	 */
	private int curValue;
	private Button resetButton;
	private Context context;

	public SeekBarPreference(Context context, AttributeSet atts) {
		super(context, atts);
		this.context = context;
	}


	@SuppressLint("ResourceAsColor")
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lparams);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setMinimumWidth(400);
		layout.setPadding(20, 20, 20, 20);

		//SeekBar
		mySeekBar = new SeekBar(context);
		mySeekBar.setMax(250);
		int val;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// A stored value such as "abc" makes parseInt throw, and the catch sets val to 100.
			val = Integer.parseInt(prefs.getString(getKey(), "100"));
		} catch (Exception e) {
			val= 100; 
		}
		// Runs before the listener is attached, so it does not reach curValTextView, which is
		// still null at this point.
		mySeekBar.setProgress(val);
		curValue = val;
		mySeekBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// curValTextView exists by the time the user can move the bar, because it is
				// created before the dialog is shown.
				curValTextView.setText("Current Value = " + progress);
				curValue = progress;
			}
		});
		layout.addView(mySeekBar);

		//TextView for current value
		curValTextView = new TextView(context);
		curValTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		curValTextView.setText("Current Value = " + val);
		layout.addView(curValTextView);

		//TextView for default value
		defValTextView = new TextView(context);
		defValTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		defValTextView.setText("\n");
		layout.addView(defValTextView);

		//Button for reset
		resetButton = new Button(context);
		resetButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		resetButton.setText("Reset");

		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 100 matches the fallback used when nothing valid is stored. setProgress also
				// fires the listener when the bar was elsewhere.
				curValue = 100;
				mySeekBar.setProgress(curValue);
				curValTextView.setText("Current Value = " + curValue);

			}
		});
		layout.addView(resetButton);

		builder.setView(layout);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A negative result, from cancel or back, writes nothing, so the stored string is left as
		// it was.
		if(positiveResult) {
			SharedPreferences.Editor editor = getEditor();
			// Saved as a string to match the getString read in onPrepareDialogBuilder.
			editor.putString(getKey(), "" + curValue);
			editor.commit();
		}
	}

}
