/*
 * Shows a notice about task killers whose buttons let the user dismiss it, send a help email or
 * open a web guide, and whose checkbox stores whether task-killer checks should continue. Closing,
 * help and both checkbox states first run removeActiveNotification, which cancels notification
 * 7777 and stops the checkTaskKillers service; the guide button does not. The checkbox writes two
 * default shared preferences: autoCheckTaskKillers always becomes false, and checkTaskKillers
 * becomes the opposite of the checked state.
 */
package com.vp.alarmClockPlusV2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class TaskKillerActivity extends Activity{
	private CheckBox understoodCheckBox;
	private Button closeButton;
	private Button helpButton;
	private Button guideButton;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.task_killers);

		understoodCheckBox = findViewById(R.id.understoodCheckBox);
		closeButton = findViewById(R.id.closeButton);
		helpButton = findViewById(R.id.helpButton);
		guideButton = findViewById(R.id.guideButton);

        // Each listener only delegates to a private method, so every action keeps its own
        // exception handling.
        closeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}});
        
        helpButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				help();
			}});
        
        guideButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guide();
			}});


        understoodCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click is delivered after the box toggles, so isChecked reports the new state
                // the user just chose.
                if (understoodCheckBox.isChecked()) {
                	checked();
                } else {
                	notChecked();
                }
            }
        });
		
	}
	
	
	private void close(){
		try{
			removeActiveNotification();
			finish();
        }catch(Exception e){
        	// finish is repeated here so the screen still closes if removing the notification
        	// throws.
        	finish();
        }
	}

	private void help(){
		try{
			removeActiveNotification();
			
			//Setup email intent
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        String[] tempString = {"help@mail.example"};
	        sendIntent.putExtra(Intent.EXTRA_EMAIL, tempString);
	        sendIntent.putExtra(Intent.EXTRA_TEXT,
	        		"Due to the vast amount of blank emails I get, I will not respond if you do not type a message. Thank you!");
	        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
	        		"Alarm Clock PlusV2...Task Killer Question!");
	        // The message/rfc822 type limits the chooser to apps that handle email.
	        sendIntent.setType("message/rfc822");
	        startActivity(Intent.createChooser(sendIntent, "Title:"));
        }catch(Exception e){}
		
	}
	
	private void guide(){
		try{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://guide.example/alarmClockPlusGuide.html"));
			startActivity(i);
        }catch(Exception e){
        }
		
	}
	
	
	private void checked(){
		Log.e("checked!");
		removeActiveNotification();
		 SharedPreferences prefs =
			 PreferenceManager.getDefaultSharedPreferences(TaskKillerActivity.this);
		 
		 // Each preference is committed in its own synchronous edit; ticking the box gives
		 // autoCheckTaskKillers=false and checkTaskKillers=false, so both checks stop.
		 prefs.edit().putBoolean("autoCheckTaskKillers", false).commit();
		 prefs.edit().putBoolean("checkTaskKillers", false).commit();
	} 
	
	private void notChecked(){
		Log.e("not checked!");
		removeActiveNotification();
		 SharedPreferences prefs =
			 PreferenceManager.getDefaultSharedPreferences(TaskKillerActivity.this);
		 
		 prefs.edit().putBoolean("autoCheckTaskKillers", false).commit();
		 // Unticking keeps automatic checks off but sets checkTaskKillers=true again.
		 prefs.edit().putBoolean("checkTaskKillers", true).commit();
	} 
	
	private void removeActiveNotification(){
        try {
        	NotificationManager mNotificationManager = 
            	(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    		// The id passed to cancel must match the one the notification was posted with, or it
    		// stays visible.
    		mNotificationManager.cancel(7777);
        	stopService(new Intent(this, checkTaskKillers.class));
		} catch (Exception e) {
		}
	}
	
	
}
