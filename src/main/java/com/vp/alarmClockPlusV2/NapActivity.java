/*
 * Lets the user pick a snooze duration from a list and schedules a nap alarm with it. onCreate
 * applies the saved language override, loads the parallel entries and values arrays, and wires the
 * three buttons. A list tap stores the row index in selectedInt and enables OK. OK then parses the
 * value at that index and passes it to AlarmClock.addNapAlarm before finishing.
 */
package com.vp.alarmClockPlusV2;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.Locale;

public class NapActivity extends ListActivity {

	//Specify the source arrays	
	private static String[] listEntries;
	/**
	 * Must line up index for index with listEntries, because the row index of a displayed entry is
	 * used to look up its value here.
	 */
	private static String[] listValues;

	private static int selectedInt;

	Button okButton;
	Button cancelButton;
	Button alarmsButton;


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	 try
	 {
			SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
			String lang_switch = prefs.getString("acp_language", "system");
			if (!lang_switch.equals("system")) {
				Locale locale = new Locale(lang_switch);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, null);
			}
	 }catch (Exception e){}

		setContentView(R.layout.nap_activity);

		// Reloaded on every onCreate, so these static arrays follow the language override applied
		// just above.
		listEntries = getResources().getStringArray(R.array.snooze_duration_entries);
		listValues = getResources().getStringArray(R.array.snooze_duration_values);		

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.nap_list_item, listEntries);

		//bind the adapter to the list view
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setSelection(29);

		okButton = findViewById(R.id.napButtonSave);
		// Disabled until onListItemClick runs, so listValues is never indexed before the user has
		// chosen a row on this screen.
		okButton.setEnabled(false);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// parseInt throws NumberFormatException if the resource value is not a plain
				// integer string.
				AlarmClock.addNapAlarm(NapActivity.this, Integer.parseInt(listValues[selectedInt]));

				finish();

			}
		});


		alarmsButton = findViewById(R.id.napButtonAlarms);
		alarmsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent active = new Intent(NapActivity.this, AlarmClock.class);
				startActivity(active);
				finish();

			}
		});

		cancelButton = findViewById(R.id.napButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

	}
	


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position counts rows of the adapter built from listEntries, so it indexes listValues
		// directly.
		selectedInt = position;
		okButton.setEnabled(true);
	}	

}
