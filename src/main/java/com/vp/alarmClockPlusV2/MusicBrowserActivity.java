package com.vp.alarmClockPlusV2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URI;
import java.util.Locale;

/**
 * Picks music by launching an internal browser for one tab and relaying its chosen URI back to
 * whoever started this activity.
 */
public class MusicBrowserActivity  extends Activity 
implements MusicUtils.Defs 
{
	public URI musicURI;
	/**
	 * Stays true until a result has been set in onActivityResult, so finish only falls back to
	 * the temp music URI when nothing else was returned.
	 */
	private boolean setUri = true;


	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    {
	        try {
	            // Without storage permission the request is made and the browser opens only after
	            // the grant, via recreate().
	            if (ContextCompat.checkSelfPermission(this,
	                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
	                    != PackageManager.PERMISSION_GRANTED) {

	                // The permission is requested whether or not a rationale should be shown.
	                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

	                    ActivityCompat.requestPermissions(this,
	                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                            1);

	                } else {

	                    ActivityCompat.requestPermissions(this,
	                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                            1);

	                    // The callback method gets the
	                    // result of the request.
	                }
	            } else
	            {
	                // Runs only when permission is already held; a fresh grant reaches here
	                // through recreate() and a second onCreate.
	                openBrowser();
	            }
	        }
	        catch (Exception e)
	        {

	        }
	    }

	}
	/**
	 * Applies the saved language, then opens the browser for the remembered tab.
	 */
	public void openBrowser()
	{

		try
		{
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(this);
			String lang_switch = prefs.getString("acp_language", "system");
			// "system" keeps the device locale; any other stored value is taken as a language
			// code.
			if (!lang_switch.equals("system")) {
				Locale locale = new Locale(lang_switch);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, null);
			}
		}
		catch (Exception e){}
		int active = MusicUtils.getIntPref(this, "activetab", R.id.artisttab);
		// A stored tab id that is not one of the three known tabs, for example from an older
		// layout, falls back to the artist tab.
		if (active != R.id.artisttab &&
				active != R.id.songtab &&
				active != R.id.playlisttab) {
			active = R.id.artisttab;
		}

		activateTab(active);

	}



	@Override
	public void finish() { 
		// Covers leaving without a pick, such as pressing back from the permission dialog, so the
		// caller still receives the temp music URI. Set before finishing, which hands the result on.
		if (setUri) {
			setResult(RESULT_OK, 
					new Intent()
					.setData(MusicUtils.getTempMusicUri(this)));
		}
	    super.finish();
	}

	/**
	 * Any id outside the three tabs returns without starting anything, which leaves this activity
	 * open with no content.
	 */
	void activateTab(int tab) {
		Intent intent = new Intent(Intent.ACTION_PICK);
	    switch (tab) {
	    case R.id.artisttab:
	    	intent.setDataAndType(Uri.EMPTY, "vnd.alarmclockplus.cursor.dir/artistalbum");
	        break;
	    case R.id.songtab:
	    	intent.setDataAndType(Uri.EMPTY,
	        		"vnd.alarmclockplus.cursor.dir/track");
	        break;
	    case R.id.playlisttab:
	    	intent.setDataAndType(Uri.EMPTY, "vnd.alarmclockplus.cursor.dir/playlist");
	        break;
	    default:
	        return;
	    }
	    intent.putExtra("withtabs", true);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // The request code is not checked in onActivityResult, so every result here ends the
	    // activity.
	    startActivityForResult(intent, 3333);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag defaults to true, so with no stored value the temp music URI is returned rather
		// than the browser's data.
		boolean isTempMusicPicked = prefs.getBoolean("tempMusicPicked",true);
		if (isTempMusicPicked)
		{
			setResult(RESULT_OK, 
					new Intent()
					.setData(MusicUtils.getTempMusicUri(this)));
			setUri = false;
		} else
		{
			if (resultCode == RESULT_OK &&
					data != null) {
				Uri uri = data.getData();
				
				setResult(RESULT_OK, 
						new Intent()
						.setData(uri));
				setUri = false;
			}

		}		
	    // Finishes after every result, including a cancel, in which case finish supplies the
	    // temp URI.
	    finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// 1 matches the request code passed in onCreate.
		if (requestCode == 1 ) {

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Checked again after the grant so that recreate() only runs when onCreate will
				// take the openBrowser path.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != 
						PackageManager.PERMISSION_DENIED ) {
					// The SINGLE permission has been granted
					Toast.makeText(MusicBrowserActivity.	this, "permission granted", Toast.LENGTH_LONG).show();
					recreate();
				} else {
					Toast.makeText(MusicBrowserActivity.	this, "no permission granted", Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				// refused or cancelled: nothing to browse
				finish();
			}
		}}
}
