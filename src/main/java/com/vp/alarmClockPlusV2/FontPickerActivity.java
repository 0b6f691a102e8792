/*
 * Lets the user step through a fixed ring of clock fonts and save one as the first clock font
 * choice. onCreate applies the saved language, wires the next, back and save buttons, loads the
 * stored index from "fontIndex1" and previews it. next and prev wrap the index within 0 to
 * maxFontIndex and redraw through updateDisplay, and save commits the index and closes the screen.
 * Leaving without save keeps the stored choice unchanged.
 */
package com.vp.alarmClockPlusV2;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class FontPickerActivity extends Activity {
	
	/**
	 * Index being previewed; static, so all instances share it, and onCreate resets it from
	 * preferences.
	 */
	private static int fontIndex = 0;
	
	// this value should be the max index, NOT the total list size.
	private static int maxFontIndex = 17;
	
	private static TextView timeTextView;
	private static TextView ampmTextView;
	
	private static String fontPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

		//Set the language!
		try {
			// A language code other than "system" is applied before the layout loads; if anything
			// throws, the system language stays.
			String prefLanguage = PreferenceManager.getDefaultSharedPreferences(FontPickerActivity.this).getString("acp_language", "system");
	        if(!prefLanguage.equals("system"))
	        {
	        	Locale locale = new Locale(prefLanguage); 
	        	Locale.setDefault(locale);
	        	Configuration config = new Configuration();
	        	config.locale = locale;
	        	getBaseContext().getResources().updateConfiguration(config, null);
	        }
		} catch(Exception e)
		{
		} 
		
	    setContentView(R.layout.font_picker_layout);
	    	
	    Button next = findViewById(R.id.fontNext);
	    Button back = findViewById(R.id.fontBack);
	    Button save = findViewById(R.id.fontSave);
	    
	    next.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				next();
		    }
		});
	    
	    back.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	prev();
		    }
		});
	    
	    save.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				save();
		    }
		});
	    
	    fontIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("fontIndex1", 0);
	    updateDisplay();
	    
	}

	/**
	 * Wraps downward: from 0 it jumps to maxFontIndex, 17, so the ring holds 18 entries.
	 */
	public void prev() {
		if(fontIndex == 0)
			fontIndex = maxFontIndex;
		else
			fontIndex = fontIndex - 1;
		updateDisplay();
	}
	
	/**
	 * Wraps upward: at 17 it returns to 0.
	 */
	public void next() {
		if(fontIndex == maxFontIndex)
			fontIndex = 0;
		else
			fontIndex = fontIndex + 1;
		updateDisplay();
	}
	
	public void save() {
		//store the font index in shared preferences. use elsewhere.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("fontIndex1", fontIndex).commit();
		finish();
	}
	
	/**
	 * Looks up the asset path for the current index in fontName, loads it as a typeface and
	 * applies it to both the time and am/pm previews.
	 */
	public void updateDisplay() {
		timeTextView = findViewById(R.id.fontTimeDisplay);
		ampmTextView = findViewById(R.id.fontAm_pm);
		fontPath = fontName.get(fontIndex);
		Typeface clockFont = Typeface.createFromAsset(getAssets(), fontPath);
		timeTextView.setTypeface(clockFont);
		ampmTextView.setTypeface(clockFont);
	}
}
