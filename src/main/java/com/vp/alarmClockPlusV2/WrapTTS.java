/*
 * Wraps a platform TextToSpeech engine behind a small interface of its own, forwarding speech
 * calls and relaying the engine's init status to a caller's listener. The engine is held in a
 * static field, so every instance's methods act on the engine created by the most recent
 * constructor.
 */
package com.vp.alarmClockPlusV2;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class WrapTTS {
	
	static {
        try {
            // A failure to load the class is rethrown, which fails class initialisation, so any
            // later use of WrapTTS errors.
            Class.forName("android.speech.tts.TextToSpeech");
        } catch (Exception e) {
			throw new RuntimeException(e);
        }
    }
	
	
	public interface OnInitListener {
		void onInit(int status);
	}
	
	private static TextToSpeech mTTS;
	private OnInitListener onInitListener = null;
	
	public WrapTTS(Context context, final OnInitListener onInitListener){
		this.onInitListener = onInitListener;
		mTTS =  new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				WrapTTS.this.onInitListener.onInit(status);
			}
		});
	}
	
	public int setSpeechRate(float rate) {
		return mTTS.setSpeechRate(rate);
	}
	
	public void shutdown(){
		mTTS.shutdown();
	}
	
	public int speak(String text,int queueMode,HashMap<String,String> params){
		return mTTS.speak(text, queueMode, params);
	}
	
	public int setLanguage(Locale loc){
		// A result of zero or more means the device default locale has data; in that case the loc
		// argument is ignored.
		if (mTTS.isLanguageAvailable(Locale.getDefault())>=0)  //try to load in default language
	    {	    		
	    	return mTTS.setLanguage(Locale.getDefault());
	    }	
		else  //use the one he/she is using for now...
		{
			return mTTS.setLanguage(loc);
		}
	}
	
	public int isLanguageAvailable(Locale loc){
		return mTTS.isLanguageAvailable(loc);
	}
	
	public boolean isSpeaking(){
		return mTTS.isSpeaking();
	}
	
	public static void checkAvailable(){
	}

}
