/*
 * Shows a scrolling list of release notes and permission reasons, and records the app version code
 * the user has acknowledged under the key previousVer in default shared preferences. onCreate
 * builds the text and compares the stored code with the installed one. It then wires each button
 * to a private handler. The checkbox handlers write either the current code or one less. The other
 * non-close handlers each start a single activity and swallow any exception, so a missing target
 * app leaves this screen unchanged.
 */
package com.vp.alarmClockPlusV2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * All per-screen state is rebuilt in onCreate; the only lasting state is the previousVer
 * preference.
 */
public class VerInfoActivity extends Activity {
	private CheckBox understoodCheckBox; //whether or not person read the update notes
	private Button closeButton;
	private Button helpButton;
	private Button guideButton;
	private Button langButton;
    private Button shareButton;
    private Button privacyButton;
	private TextView versionText;
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be set before the findViewById calls below, or they return null and the
        // later setText and setOnClickListener calls throw.
        setContentView(R.layout.version_info);
        understoodCheckBox = findViewById(R.id.understoodCheckBox);
        closeButton = findViewById(R.id.closeButton);
        helpButton = findViewById(R.id.helpButton);
        guideButton = findViewById(R.id.guideButton);
		versionText = findViewById(R.id.versionText);
        langButton = findViewById(R.id.langButton);
        shareButton = findViewById(R.id.shareButton);
        privacyButton = findViewById(R.id.privacyButton);
       
		// Notes are concatenated newest entry first, with runs of blank lines between blocks. The
		// permission explanation sits between two older entries, so it appears that far down the
		// scroll.
		String finalText = "";
		// The leading newlines push the first note down from the top of the text.
		finalText+="\n\nIMPORTANT NOTES:\n\n"
			+"*You will have to make an exception for alarm clock plus to show notifications in do not disturb mode!\n\n\n";
        finalText+="1/18/2020- Known Issues: \n"
                +"-Alarm Icon in top bar cannot be hidden, working on a RELIABLE fix\n"
                +"-Sometimes phone stays locked over snooze/dismiss alert, this is an android 10 thing\n"
                +"-Auto Launch when plugged in does not fire.\n\n"
                +"-FIXED more problems setting alarms in Samsung's Android 10\n"
                +"-Completely fixed music picker, can choose artist/album/playlist again\n"
                +"-FIXED other misc bugs\n\n\n\n\n";
		finalText+="*PLEASE RATE THE APP OR SHARE, especially if you've used it for many years, it really helps me out!!!!! \n\n\n\n\n\n\n";
		finalText+="1/10/2020- Known Issues: \n"
			+"-Alarm Icon in top bar cannot be hidden, working on a RELIABLE fix\n"
            +"-Sometimes phone stays locked over snooze/dismiss alert, this is an android 10 thing\n"
            +"-Auto Launch when plugged in does not fire.\n\n"
			+"-FIXED problems setting alarms in Samsung's Android 10\n"
			+"-Added more modern Time Picker!\n"
			+"-FIXED other misc bugs\n\n";
		finalText+="*PLEASE RATE THE APP OR SHARE, especially if you've used it for many years, it really helps me out!!!!! "
			+"Also please reach out if you have an issue, I've tested hours on a multitude of devices but every device behaves a little bit different!\n\n\n\n\n\n\n";
		finalText+="1/4/2020- Known Issues: \n"
			+"-Alarm Icon in top bar cannot be hidden, working on a RELIABLE fix\n"
			+"-Sometimes phone stays locked over snooze/dismiss alert\n"
			+"-Auto Launch when plugged in does not fire.\n\n"
			+"-FIXED buttons on alarm popup hiding under navbar\n"
			+"-Added skipped alarm notification\n"
			+"-FIXED hourly chimes\n"
			+"-FIXED other misc bugs\n\n";
		finalText+="11/04/19--Fixed Random Notifications Firing.\n-Fixed Alerts always vibrating.\n\n";
		// A run of nine newlines separates the recent entries from the older ones below.
		finalText+="\n\n\n\n\n\n\n\n\n";
		finalText+="9/30/14- \n*Added Digital Clock widget for lock screen and home screen for android 4.2+\n"
		    +"*Fixed problem with ads causing errors\n"
		    +"*Dropped support for pre2.3 android devices\n"
		    +"*AD-FREE VERSION NOW ONLY $0.99! Hit more apps below to upgrade\n"
		       +"*PLEASE RATE THE APP OR SHARE ON FACEBOOK!!!!!\n\n";
		 finalText+="11/17/12- \n*Fixed many force close errors\n*Fixed themes on old devices\n";
		finalText+="7/06/12- \n*Removed many ad placements!\n*Fixed shake to snooze on many phones\n*Added new timepicker for ICS phones\n*Added set button to color pickers\n*Fixed shake to snooze on many phones\n*Many other bug fixes\n";
		// Plain text only; it does not read which permissions the app actually holds.
		finalText+="Reason for permissions used:\n*Wake Lock - Keeps phone on when alarm sounds\n*Disable Keyguard - Unlocks phone when alarm sounds\n*Write External Storage - Allows settings to be backed up\n*Phone State - So alarm doesn't sound loud while on the phone\n*Network State - Required by Ad Providers\n*Flashlight - To flash the flashligh when alarm sounds\n*Internet - Weather/Ads\n\n";
		finalText+="2/06/12- \n*All ICS bugs should now be fixed!\n";
		finalText+="1/30/12- \n*Fixed more ICS bugs...\n*Users running ICS, disable force gpu rendering to fix alarm screen (until next update)\n*Next update currently testing, scheduled to be released 2/5\n\n";
		finalText+="1/29/12- \n*Updates for ICS, some bug fixes\n*Dim button removed... Now just tap background to dim\n*Tapping the clock now opens alarms screen\n\n";
		finalText+="11/17/11- \n*Added option in alarms to set alarm volume independent or not\n*Turned off auto launch when plugged in by default\n*Test Alarms now run immediately\n*Many,many,many bug fixes, with redundent failovers in the code\n\n";
		finalText+="8/7/11- \n*Gentle alarms now increase volume less drastically\n*Clicking digits when setting alarm time will auto clear them\n*Flashlight functionality now brightly flashes screen\n*Music button now defaults correctly on htc phones\n*Many,many,many bug fixes\n-Thanks goes out to all the users out there! Another 2 weeks and I'll be done with school forever!\nAnother update coming in the next month or two adding new big features!.\n\n";
		finalText+="6/5/11- \n*Hopefully fixed lock screen and alert window disappearing bug\n*Sorry for all the recent updates, I've been on a massive bug fix quest\n";
		finalText+="6/1/11- \n*Set Alarm via Google Voice Command for Android 2.3+\n*Fixed bug with math blank math problems.\n*Fixed bug with widgets\n\n";
		finalText+="5/30/11- \n*Updated translations. Added Finnish.\n*Many many bug fixes.\n";
		finalText+="5/12/11- \n*Added option to override language, see button below.\n*Fixed font labels.\n";
        finalText+="5/10/11- \n*Added confirmation when checking skip next occurrence.\n*Added hardware dim toggle for deskclock dim mode.\n*Updated translations.\n*Minor bug fixes.\n";
		finalText+="3/9/11- \n*Added ability for one time skip repeating alarms (push and hold alarms to skip).\n*Added option to use camera flash when alarm is triggered (might not work on all phones).\n*Added option to disable chimes while ringer is muted.\n*Finally fixed FC errors for MUIU firmware!\n\n";
		finalText+="1/14-\n*More bug fixes for 1.5/1.6 devices.";
		// The text is set once here and never refreshed, so edits to the notes show only when the
		// activity is created again.
		versionText.setText(finalText);
		
        //always checked; stores the current version if user has updated since last
    	try {
        	// If the package lookup throws, the catch below absorbs it, so the checkbox keeps its
        	// layout state and no preference is written.
        	PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        	// A missing key reads as 1, so on a first run any version code above 1 counts as new.
        	// Example: stored 49 and installed 50 gives 49<50, so checked() stores 50. On the next
        	// opening 50<50 is false and nothing is written.
        	if(sharedPrefs.getInt("previousVer",1)<pi.versionCode) //check code updated
        	{
        		// setChecked does not fire the click listener, which is not attached yet anyway,
        		// so checked() is called directly to store the version.
        		understoodCheckBox.setChecked(true);    
        		checked();                		
        	}  
        	else
        	{
        		// Both branches check the box; only the preference write differs.
        		understoodCheckBox.setChecked(true);           		
        	}        		  	
    		
    	}	catch (Exception e2) {
    	    	
		}
		
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	close();
           	}
        });
        
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	help();
           	}
        });
        
        guideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	guide();
           	}
        });
        
        // An OnClickListener, not a checked-change listener, so it runs only for user taps and not
        // for the setChecked calls above. By the time onClick runs, isChecked already holds the
        // toggled state.
        understoodCheckBox.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
              if (understoodCheckBox.isChecked()) {
                  checked(); //checked in the data store
                     		                
              } else {
                  notChecked();  //not checked in the data store              
              }
           }
        });
        
        langButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	changeLang();
           	}
        });

        shareButton.setOnClickListener(new View.OnClickListener() { //share with friends button
            public void onClick(View v) {
               sharePushed();
           	}
        });

        privacyButton.setOnClickListener(new View.OnClickListener() { //privacy policy button
            public void onClick(View v) {
               privacyPushed();
           	}
        });        
    
    }   
    //---------------------------------------------------------------------------------
    private void close() //closes this screen
    {
    	try
    	{    
    		// If finish throws, the catch calls it once more; a second throw propagates out of
    		// close.
    		finish();
    	}
    	catch (Exception e)
    	{
    		finish();
    	}
    	
    }    
    //---------------------------------------------------------------------------------  
    private void checked()  //user checked to not bother them again for this version
    {
	    	try
	    	{		
	    		PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
	    		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    		// commit writes synchronously and its boolean result is ignored. Afterwards the
	    		// comparison in onCreate is false for this version until a higher version code is
	    		// installed.
	    		sharedPrefs.edit().putInt("previousVer",pi.versionCode).commit();        					        	        		              
	    	}	catch (Exception e) {}    	 

    }
    //----------------------------------------------------------------------------------   
    private void notChecked()  //user unchecked to see again for this version
    {
	    	try
	    	{		
	    		PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
	    		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    		// Storing one less than the installed code makes the onCreate comparison true
	    		// again. Example: installed 50 stores 49, so the next opening sees 49<50 and calls
	    		// checked(), which stores 50. With an installed code of 1 it stores 0, and the
	    		// comparison still holds.
	    		sharedPrefs.edit().putInt("previousVer",pi.versionCode-1).commit();        		           
	    	}	catch (Exception e) {}                  

    } 
    //----------------------------------------------------------------------------------   
    private void help() {
    	//takes to the publisher's apps in the market
    		Intent i = new Intent("android.intent.action.VIEW");
    		// The market: scheme targets the store app's publisher search rather than a web page.
    		i.setData(android.net.Uri.parse("market://search?q=pub:Example%20Publisher"));    		
    		// In a try like the other launchers: a device may have no handler for market: URIs.
    		try {
    			startActivity(i);
    		} catch (Exception e) {
    		}
     }     
    //----------------------------------------------------------------------------------   
    private void guide() {
    	try
    	{
	    	//takes to online guide
	    		Intent i = new Intent("android.intent.action.VIEW");
	    		// Opens in whichever app handles http links; if none does, startActivity throws
	    		// and the catch ignores it.
	    		i.setData(android.net.Uri.parse("http://app-publisher.example/alarmClockPlusGuide.html"));   		
	    		startActivity(i);    
    	}
    	catch(Exception e2)
    	{
    		
    	}
     }  
    //----------------------------------------------------------------------------------    
    private void sharePushed() {
    	//share on social networks
    	try
    	{
		   	  Intent sendIntent = new Intent(Intent.ACTION_SEND);
		   	  sendIntent.setType("text/plain");
		   	  // Only the store link is sent, as the message body; no subject extra is set.
		   	  sendIntent.putExtra(Intent.EXTRA_TEXT, "https://market.android.com/details?id=com.vp.alarmClockPlusV2");
		   	  // The chooser shows a target picker on every tap, titled Share with, instead of
		   	  // reusing a default app.
		   	  startActivity(Intent.createChooser(sendIntent, "Share with"));		   	 
    	}
    	catch(Exception e2)
    	{
    		
    	}		
    }	        
    //----------------------------------------------------------------------------------    
    private void changeLang() //opens the language picker
    {
	    try
	    {
	    	//display langpicker screen
	    	Intent i = new Intent(this, LangPicker.class);
	    	// Explicit intent for LangPicker; this screen stays on the back stack beneath it and
	    	// is shown again when the picker closes.
	    	startActivity(i);
	    }
	    catch(Exception e2)
	    {
	    
	    }     	
    	
    }   	    
    //----------------------------------------------------------------------------------
    private void privacyPushed() //show appropriate page
    {   
    	//launch browser for privacy policy
    	try
    	{
    		//ad privacy policy when the internet permission is granted
    		Intent i;
	    	// INTERNET is an install-time permission, so this check reports whether the manifest
	    	// requests it, not a choice the user makes at run time.
	    	if(ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
	    	{
                i = new Intent("android.intent.action.VIEW", Uri.parse("http://app-publisher.example/ad_privacy_policy.html"));    		
	    	}
	    	else
	    	{
				i = new Intent("android.intent.action.VIEW", Uri.parse("http://app-publisher.example/privacy_policy.html"));			
	    	}
	    	// Any failure to start a browser is swallowed by the catch below.
	    	startActivity(i);   		    		
    	}
    	catch(Exception e2)
    	{
    		
    	}	
    }    
    //---------------------------------------------------------------------------------  
}
