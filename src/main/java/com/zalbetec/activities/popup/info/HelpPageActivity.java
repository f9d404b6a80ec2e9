/*
 * Shows a help or information web page in a popup screen, choosing the page by which screen opened
 * it. onCreate reads the caller's class name and flags from the intent extras and picks a
 * language. It then walks one if/else chain that builds a single URL through AppUrls and loads it
 * into a WebView. The back button plays a sound and then closes the screen the same way the system
 * back key does. Caching is switched off before loading, so each opening fetches the page again.
 */
package com.zalbetec.activities.popup.info;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.AvatarActivity;
import com.zalbetec.activities.EditProfileActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.RankingActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.participate.ParticipateActivity;
import com.zalbetec.activities.strategoal.StrategoalActivity;
import com.zalbetec.activities.strategoal.StrategoalGameActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.db.AppDatabase;
import app.limits.AppUrls;

import app.util.SoundPlayer;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class HelpPageActivity extends ImmersiveAppActivity {

    private Button backButton;
    private WebView webView;
    /**
     * Fully qualified class name of the calling screen, compared against class names below to pick
     * the page.
     */
    private String activityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it; it enables the progress bar that the chrome client below updates.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_help_page);

        webView = (WebView) findViewById(R.id.wvHelpPage);
        if (Build.VERSION.SDK_INT >= 19) {
            // Turns off remote debugging of WebView contents; the version check keeps the call off
            // devices below API 19.
            WebView.setWebContentsDebuggingEnabled(false);
        }
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
                onBackPressed();
            }
        });

        Intent intent=getIntent();
        activityName=intent.getStringExtra("ACTIVITY");
        // Absent flags fall back to these defaults; STARTED defaults to true, so a game-screen
        // caller that omits it gets the in-game or post-game page, never a pre-game one.
        Boolean organizer=intent.getBooleanExtra("ORGANIZER",false);
        Boolean started=intent.getBooleanExtra("STARTED",true);
        Boolean finished=intent.getBooleanExtra("FINISHED",false);
        Boolean showTerms =intent.getBooleanExtra("TERMS",false);
        Boolean showWhatIs=intent.getBooleanExtra("WHAT_IS",false);
        Boolean showBuyCoins=intent.getBooleanExtra("COINS",false);
        Boolean showBuyPoints=intent.getBooleanExtra("POINTS",false);
        Boolean duelsGame=intent.getBooleanExtra("STRATEGOAL",false);
        String editProfileLanguage=intent.getStringExtra("LANGUAGE");

        // Captured as final so the anonymous clients below can reach the activity.
        final Activity activity = this;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Forwards page load progress to the window progress bar requested before
                // setContentView.
                activity.setProgress(progress * 1000);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load failures only show a short toast with the WebView's error description.
                Toast.makeText(activity, "Error: " + description, Toast.LENGTH_SHORT).show();
            }
        });

        // Sin caché de la aplicación
        webView.getSettings().setAppCacheEnabled(false);
        // Sin caché del navegador
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Borrar caché de página anterior
        webView.clearCache(true);

        // Stored app language, used for every caller except the profile editor.
        String language=new AppDatabase(this).getLanguage();

        // Only EditProfileActivity's LANGUAGE extra is kept; any other caller's extra is replaced
        // by the stored language. The ACTIVITY extra must be present, since equals is called on
        // it.
        if(!activityName.equals(EditProfileActivity.class.getName())){
            editProfileLanguage=language;
        }

        // Stays empty when the caller name matches none of the branches below.
        String urlHelp="";

        // For the main screen, COINS wins over POINTS, which wins over WHAT_IS; for example, COINS
        // and WHAT_IS both true yields the coins page.
        if(activityName.equals(MainActivity.class.getName())){
            if(showBuyCoins){
                urlHelp= AppUrls.getCoinsInfoUrl(editProfileLanguage);
            }
            else if(showBuyPoints){
                urlHelp=AppUrls.getPointsInfoUrl(editProfileLanguage);
            }
            else if(!showWhatIs){
                urlHelp=AppUrls.getMainInfoUrl(editProfileLanguage);
            }
            else{
                urlHelp=AppUrls.getWhatInfoUrl(editProfileLanguage);
            }

        }
        else if(activityName.equals(EscenarioPrincipalGlobalActivity.class.getName())){
            // STRATEGOAL takes priority. Otherwise the game phase decides: not started splits on
            // ORGANIZER, started but not finished gives the in-game page, and finished gives the
            // post-game page. For example, STARTED false with ORGANIZER true gives the pre-game
            // organize page.
            if(duelsGame){
                urlHelp=AppUrls.getDuelListGameInfoUrl(editProfileLanguage);
            }
            else if(!started){
                if(organizer){
                    urlHelp=AppUrls.getPreGameOrganizeInfoUrl(editProfileLanguage);
                }
                else{
                    urlHelp=AppUrls.getPreGameParticipateInfoUrl(editProfileLanguage);
                }
            }
            else if(!finished){
                urlHelp=AppUrls.getGameInfoUrl(editProfileLanguage);
            }
            else{
                urlHelp=AppUrls.getPostGameInfoUrl(editProfileLanguage);
            }
        }
        else if (activityName.equals(ParticipateActivity.class.getName())){
            if(showBuyCoins){
                urlHelp= AppUrls.getCoinsInfoUrl(editProfileLanguage);
            }
            else if(showBuyPoints){
                urlHelp=AppUrls.getPointsInfoUrl(editProfileLanguage);
            }
            else{
                urlHelp=AppUrls.getParticipateInfoUrl(editProfileLanguage);
            }
        }
        else if (activityName.equals(AvatarActivity.class.getName())||
                activityName.equals(AvatarActivity.class.getName()+"$4")){
            urlHelp= AppUrls.getAvatarInfoUrl(editProfileLanguage);
        }
        else if (activityName.equals(EditProfileActivity.class.getName())){
            // TERMS selects the privacy policy; otherwise the profile editor shows the same page
            // as the main screen's WHAT_IS option.
            if(showTerms){
                urlHelp= AppUrls.getPrivacyPolicyUrl(editProfileLanguage);
            }
            else{
                urlHelp= AppUrls.getWhatInfoUrl(editProfileLanguage);
            }
        }
        else if (activityName.equals(RankingActivity.class.getName())){
            urlHelp= AppUrls.getRulesInfoUrl(editProfileLanguage);
        }
        else if (activityName.equals(StrategoalGameActivity.class.getName())){
            urlHelp= AppUrls.getDuelInfoUrl(editProfileLanguage);
        }
        else if (activityName.equals(StrategoalActivity.class.getName())){
            urlHelp= AppUrls.getDuelListInfoUrl(editProfileLanguage);
        }


        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.loadUrl(urlHelp);
    }
}
