package com.zalbetec.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.Locale;

import app.db.AppDatabase;

public class SplashActivity extends ImmersiveAppActivity {

	private Thread initThread;
	
	/**
	 * Immersive sticky keeps the bars hidden, and they reappear only briefly after a swipe.
	 */
	public void hideSystemUi() {
		// Hide the nav bar and status bar
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN          // hide status bar  
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When opened on top of an existing task, this closes without starting a second init flow.
        if (!isTaskRoot()) {
		    finish();
		    return;
		}
        
        // Set the content of the current view
        setContentView(R.layout.activity_z_splash);
        
        // This method will hide the navigation bar
        hideSystemUi();
        final SplashActivity splash = this;
        
        // Database and configuration work runs off the main thread; startActivity and finish are
        // then called from this thread.
        initThread = new Thread() {
         public void run() {
        	 Intent intent = new Intent();
        	 
             AppDatabase db = new AppDatabase(getApplicationContext());
             // Read the saved language, falling back to the device language
             String languageCode = db.getLanguage();
             // Only a missing or empty saved language falls back to the device language; the
             // result is saved so later launches skip this.
             if (languageCode == null || languageCode.equals("")) {
            	 languageCode = Locale.getDefault().getLanguage();
                 // Only English, Spanish and French are kept; every other device language becomes
                 // "en".
                 switch(languageCode) {
                 	case "en":
                 	case "es":
                 	case "fr":
                 	break;
                 default: languageCode = "en"; break;
                 }
                 db.saveLanguage(languageCode);
             }
             Locale locale = new Locale(languageCode); 
             
             Resources res = getResources();
             DisplayMetrics dm = res.getDisplayMetrics();
             Configuration conf = res.getConfiguration();
             // Updates the shared resource configuration so later screens load strings in the
             // chosen language.
             conf.locale = locale;
             res.updateConfiguration(conf, dm);

             if (!db.isUserLoggedIn()) {
            	 intent.setClass(splash, InitActivity.class);

            	 // Start a new task, clearing the current one
                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                 startActivity(intent);
                 
                 // Close this activity
                 finish();
             }
             else {
            	 // Logged-in users also go to InitActivity, with the Facebook id and a "true"
            	 // FINISHED flag added.
            	 intent.setClass(splash, InitActivity.class);
            	 // Start a new task, clearing the current one
                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                 intent.putExtra("FACEBOOK_ID", db.getFacebookId());
                 intent.putExtra("FINISHED", "true");
                 // Unlike the other branch this does not call finish, though the clear-task flag
                 // removes the old task.
                 startActivity(intent);
             }
         }
        };
        initThread.start();
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// This method will hide the navigation bar
        hideSystemUi();
	}
}
