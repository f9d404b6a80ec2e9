/*
 * Runs the screen where the signed-in user edits their profile and settings: nick, email, about-me
 * text, avatar, favourite team, language, sound, chat and notification switches and the prize
 * payment mode, plus extra payment and account tools shown only for two fixed nicks. onCreate
 * fills the views from the launching intent and AppDatabase, then loadProfile fills the payment
 * mode and favourite team from cache or the server. Edits only change views and the *Changed
 * flags; onBackPressed compares them with the loaded values and either posts everything through
 * saveProfile, which finishes with a result intent, or closes returning at most the new avatar.
 * Every network call shares one lazily created Volley queue, puts the user id and token in the
 * URL, and treats server error codes 1, 2 and 3 as a forced logout to InitActivity. Six
 * illustrations drift across the orange bar in an endless loop kept alive by
 * ImageAnimationListener.
 */
package com.zalbetec.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.faq.FAQActivity;
import com.zalbetec.activities.popup.info.HelpPageActivity;
import com.zalbetec.activities.popup.info.NewUserIntroActivity;
import com.zalbetec.activities.popup.info.NotificationSavedActivity;
import com.zalbetec.activities.premium.TipsterActivity;
import com.zalbetec.activities.youtube.YouTubeView;
import com.zalbetec.utilities.customlayouts.HideNavigationEditText;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.model.RankedItem;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.limits.AppUrls;

import app.util.AppConstants;
import app.util.AvatarPicker;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.Illustration;
import app.util.NumberFormatter;
import app.util.ShareHelper;
import app.util.SoundPlayer;
import app.util.TeamNames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.TeamListAdapter;

import app.db.AppDatabase;

import app.profile.FacebookSdkInitializer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class EditProfileActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private Button audioButton;
    private RelativeLayout editFieldLayout;
    private RelativeLayout editFieldContent;
    private RelativeLayout okEditContentButton;
    private TextView nickText;
    private TextView restrictedTitle;
    private ImageView sendEmailButton;
    private TextView emailText;
    private TextView loginText;
    private ImageView sendConfirmationButton;
    private RelativeLayout yesButtonLayout;
    private RelativeLayout noButtonLayout;
    private TextView becomePremiumText;
    private TextView premiumTimeLeftText;
    private TextView aboutMeText;

    private ArrayList<Animation> animations;

    /**
     * Time of the last accepted click from SystemClock.elapsedRealtime; onClick drops any click
     * that comes less than 150 ms after it.
     */
    private long lastClickTime;
    private TextView titleText;
    private CheckBox notificationsCheck;
    private CheckBox notificationsDuelsCheck;
    private CheckBox notificationsChatCheck;
    private CheckBox notificationsLineupsCheck;
    private TextView favoriteTeamText;
    private ImageView massPaymentValidateButton;

    /**
     * Animation timing in milliseconds: each run lasts minDuration plus a random share of
     * durationRange, so from 10 000 to just under 28 000 ms.
     */
    private int minDuration = 10000;
    private int durationRange = 18000;
    /**
     * startAllAnimations staggers the first runs by startOffsetStep plus a random share of
     * startOffsetRange; animateImage delays each later run by less than offsetRange.
     */
    private int startOffsetRange = 2000;
    private int startOffsetStep = 2000;
    private int offsetRange = 1000;

    /**
     * Number of floating illustration views and of their animations; both lists and imageKeyArray
     * are indexed together by slot position.
     */
    private int imageCount = 6;

    ArrayList<ImageView> animatedImageViews;
    /**
     * Role keys handed back by slots when they change picture; the list is passed to
     * AvatarPicker.randomRoleIllustration on every pick.
     */
    private ArrayList<String> imageKeys;

    /**
     * Alpha range for the AlphaAnimation built per run; the image views themselves are set to 0.4
     * when created.
     */
    private float fromAlpha = 0.0f;
    private float toAlpha = 0.4f;
    private RelativeLayout orangeBar;
    private ImageView illustrationImage;
    /**
     * Upper bound for the random top margin of an animated image, so each picture is placed
     * somewhere in the upper half of the screen.
     */
    private int halfScreenHeight;
    /**
     * Role currently shown by each animated slot; empty until the slot gets its first picture.
     */
    private String[] imageKeyArray;
    /**
     * Inverse of the sound setting: true while sounds are off, so the next tap in toggleAudio
     * turns them on.
     */
    private boolean audioOn;
    private LinearLayout confirmEmailLayout;
    private ImageView tutorialBackground;
    private ImageView tutorialImage;
    private ImageView aboutImage;
    private ImageView faqImage;
    private ImageView termsButton;
    private ImageView becomePremiumImage;
    private RelativeLayout paymentsHelpLayout;
    private Button selectedFlagButton;

    /**
     * Result returned to the caller by saveProfile and, when it exists, by the avatar-only exit in
     * onBackPressed.
     */
    private Intent resultIntent;

    private Button flagFrenchButton;
    private Button flagEnglishButton;
    private Button flagSpanishButton;
    private Button flagGermanButton;
    private Button flagItalianButton;
    private Button flagUkrainianButton;
    private Button backButton;
    private Button flagChangeButton;
    private ImageView logoutButton;

    /**
     * Id of the favourite team as loaded; onTeamSelected compares the picked team with it to
     * decide whether the team changed.
     */
    private String favoriteTeamId;

    /**
     * teamTexts, favoriteTeamNames and selectedTeams are all created with length 1 in onCreate and
     * are indexed by selectedSlot - 1.
     */
    private TextView[] teamTexts;
    private String[] favoriteTeamNames;
    private RankedItem[] selectedTeams;
    private int selectedTeamCount = 0;
    /**
     * One-based slot the team selector is filling; showTeamSelector(1) is the only call in this
     * class, so index 0 is the one used.
     */
    private int selectedSlot = 0;

    private TextView team1Label;
    private RelativeLayout teamSelectionLayout;
    private ListView teamsList;
    private ArrayList<RankedItem> teamItems;
    private String currentLeague;
    /**
     * Teams per league key, built once from resources by loadLeagueTeams and reused on later flag
     * taps.
     */
    private HashMap<String, ArrayList<RankedItem>> leagueTeamsCache;
    private TeamListAdapter teamsAdapter;
    private TextView leagueText;
    private RankedItem selectedTeam;
    /**
     * True from a team pick until the selector closes 150 ms later.
     */
    private boolean teamPickerOpen = false;

    private AppDatabase userPrefs;
    private RelativeLayout paymentsLayout;
    private LinearLayout paymentsHelpContent;
    private LinearLayout paymentsContent;
    private TextView deferredPaymentsText;
    private TextView automaticPaymentsText;
    private RelativeLayout okPaymentsHelpButton;
    private RelativeLayout okPaymentsButton;
    private RelativeLayout infoPaymentsButton;
    /**
     * Payment mode currently chosen in the payments popup.
     */
    private boolean automaticPayments = true;
    // Value restored when the payments popup is dismissed without confirming
    private boolean automaticPaymentsBackup = true;
    /**
     * Payment mode as last loaded or saved; updatePaymentsMode sets prizesChanged whenever
     * automaticPayments differs from it.
     */
    private boolean automaticPaymentsSaved = true;

    private ImageView prizesImage;
    /**
     * Set on the first onResume so the popup-in sound plays only once per activity instance.
     */
    private boolean resumed = false;
    private RequestQueue requestQueue;
    private EditText newNickInput;
    private ImageView clickNickImage;
    private ImageView clickEmailImage;

    private EditText emailInput;
    private ImageView clickAboutMeImage;
    private ImageView clickAvatarImage;
    private RelativeLayout massPaymentLayout;
    private LinearLayout massPaymentContent;
    private TextView massPaymentAmountText;
    private ImageView massPaymentDetailsButton;
    private RelativeLayout okMassPaymentsButton;
    private LinearLayout restrictedLayout;
    private ImageView showMassPaymentsButton;
    private ImageView deleteUserButton;
    private HideNavigationEditText emailIdInput;
    private TextView notificationsTitle;
    private TextView mydataTitle;
    private TextView generalTitle;
    private LinearLayout chatNotificationsLayout;
    private ImageView chatToggleImage;
    private String avatarUrl;
    private String originalAvatar;
    private ImageView avatarImage;
    private ImageView favoriteTeamImage;
    private String originalLanguage;
    private String originalEmail;
    private String nick;
    private String newNick;
    /**
     * Stops a second restricted request from being sent while one is in flight; deleteUser and
     * sendPendingPaymentsRequest share it, so either one blocks the other until its response or
     * error arrives.
     */
    private boolean deleteRequestIdle = true;
    /**
     * Same in-flight guard, used by confirmPrize alone.
     */
    private boolean prizeRequestIdle = true;
    private EditText aboutMeInput;

    /**
     * Change flags read by onBackPressed to choose between saving and leaving; each is set where
     * its value is edited, except nickChanged, which onBackPressed computes itself.
     */
    private boolean nickChanged = false;
    private boolean favoriteTeamChanged = false;
    private boolean languageChanged = false;
    private boolean emailChanged = false;
    private boolean anyChanged = false;
    private boolean chatsChanged = false;
    private boolean prizesChanged = false;
    private boolean aboutMeChanged = false;
    private String originalAboutMe;
    private String newEmail;
    private boolean chatsEnabled = false;
    private String language;
    private ImageView tokensButton;
    private int followerTokens = 0;
    private TextView prizesSettingText;

    private String aboutMeValue;

    /**
     * Set through setHidingKeyboard; while true, the next back press only clears it and does
     * nothing else.
     */
    private boolean hidingKeyboard = false;

    /**
     * Builds the six floating illustrations. Half the screen height is measured first because the
     * animation starters use it for random top margins. Each ImageView copies the layout params of
     * the static illustration so all slots share its size, starts invisible at alpha 0.4 and is
     * added to the orange bar; ImageAnimationListener makes it visible when its run starts.
     */
    private void initAnimatedImages() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        halfScreenHeight = displaymetrics.heightPixels*1/2;

        orangeBar = (RelativeLayout) findViewById(R.id.imOrangeBar);
        illustrationImage = (ImageView) findViewById(R.id.imIllustration0);
        // The pool of returned role keys starts empty and only grows as slots change pictures.
        imageKeys = new ArrayList<>();

        animations = new ArrayList<>();
        for(int i=0;i<imageCount;++i){
            Animation a = createAnimation(this, i);
            animations.add(a);
        }
        // Every slot starts with an empty key, so its first pick hands nothing back to imageKeys.
        imageKeyArray = new String[animations.size()];
        for(int i=0; i<animations.size();++i){
            imageKeyArray[i] = "";
        }
        animatedImageViews = new ArrayList<>();
        for(int i=0;i<imageCount;++i){
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(illustrationImage.getLayoutParams()));
            animatedImageViews.add(imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
            imageView.setVisibility(View.INVISIBLE);
            imageView.setAlpha(0.4f);
            orangeBar.addView(imageView);
        }
        // Fill-after is turned off so a finished view does not stay on its end frame while
        // animateImage prepares the next run.
        clearAnimationFill();
        startAllAnimations(this);
    }

    /**
     * Shows premium state on the premium row. With an end time, the label is the title followed by
     * the remaining hours and minutes: for 5 430 000 ms left, minutes = 90, hours = 1, minutes
     * becomes 30, giving "title 1h 30m". Zero parts are left out and the trailing space is
     * trimmed, so with under a minute left only the title remains. Without an end time the
     * subscription text is appended instead.
     */
    private void updatePremiumStatus() {
        if(MainActivity.isPremium) {
            becomePremiumText.setText(R.string.config_premium_already_premium);
            premiumTimeLeftText.setVisibility(View.VISIBLE);
            String timeLeftLabel = getString(R.string.config_premium_title) + " ";

            if (MainActivity.premiumEndMillis != null){
                Date now = new Date();
                Date premiumEnd = new Date(MainActivity.premiumEndMillis.longValue());

                // Difference in milliseconds; the next line divides it by 60000 to get whole
                // minutes.
                double minutesLeft = (premiumEnd.getTime() - now.getTime());
                int minutes = (int) (minutesLeft / 60000);
                int hours = (int) (minutes / 60.0);
                if (hours > 0) {
                    timeLeftLabel += hours + "h ";
                }
                minutes = (int)(minutes % 60.0);
                if (minutes > 0) {
                    timeLeftLabel += minutes + "m ";
                }
                timeLeftLabel = timeLeftLabel.trim();
            }
            else {
                // A null end time is shown as an ongoing subscription rather than a countdown.
                timeLeftLabel += getString(R.string.config_premium_subscription);
            }
            premiumTimeLeftText.setText(timeLeftLabel);
        }
        else{
            premiumTimeLeftText.setVisibility(View.GONE);
            becomePremiumText.setText(R.string.config_rework_general_premium);
        }
    }

    /**
     * Highlights one tab of the payment-mode popup in white on the orange background and shows the
     * other in purple with no background.
     */
    private void setTabStyle(TextView selectedLabel, TextView nonSelectedLabel){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedLabel.setTextAppearance(R.style.WhiteText);
            nonSelectedLabel.setTextAppearance(R.style.PurpleText);
            // setTextAppearance applies the style's text attributes, so the custom font is set
            // again afterwards; if the asset cannot be loaded the styled font stays.
            try{
                Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
                selectedLabel.setTypeface(font);
                nonSelectedLabel.setTypeface(font);
            }catch (Exception ex){
            }
        }
        else{
            selectedLabel.setTextColor(getResources().getColor(R.color.white));
            nonSelectedLabel.setTextColor(getResources().getColor(R.color.purple));
        }

        selectedLabel.setBackgroundResource(R.drawable.ic_config_select_orange);
        nonSelectedLabel.setBackgroundResource(0);
    }

    /**
     * Restarts slot i after its previous run ended; ImageAnimationListener.onAnimationEnd calls
     * it. It draws a new duration and a start delay under offsetRange, asks AvatarPicker for a new
     * illustration, hands the slot's old role back to imageKeys, records the new role, applies the
     * illustration's scale and a random top margin, and starts the same Animation object again.
     * The listener on that object calls back here when it ends, which keeps the loop going.
     */
    final void animateImage(int i){
        Resources res = getResources();
        String pkg = getPackageName();
        Animation animation = animations.get(i);
        animation.setDuration(minDuration+(int)(Math.random()*durationRange));
        animation.setStartOffset((int)(Math.random()*offsetRange));
        ImageView imageView = animatedImageViews.get(i);
        Illustration currentIllustration = AvatarPicker.randomRoleIllustration(res, pkg, imageKeys, true);
        // The previous role is added only after the new pick, so it is not yet in the list passed
        // on the line above.
        String key = imageKeyArray[i];
        if(!key.equals("")) {
            imageKeys.add(imageKeyArray[i]);
        }
        imageView.setImageResource(currentIllustration.getDrawableId());
        float scale = currentIllustration.getScale();
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        imageKeyArray[i] = currentIllustration.getRole();
        AnimationSet animationSet = new AnimationSet(true);
        Animation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(animation.getDuration());
        animationSet.addAnimation(animation);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)imageView.getLayoutParams();
        marginLayoutParams.topMargin = (int)(Math.random()*halfScreenHeight);
        imageView.startAnimation(animation);
    }

    /**
     * First launch of every slot, with the same steps as animateImage but staggered start offsets:
     * the first slot starts at 0 and each next one waits startOffsetStep plus up to
     * startOffsetRange more. With random draws of 500 and 1500 ms the first three slots start at
     * 0, 2500 and 6000 ms.
     */
    private void startAllAnimations(Activity mainActivity) {
        Resources res = getResources();
        String pkg = mainActivity.getPackageName();
        int counter = 0;
        int additional = 0;
        for(Animation animation : animations) {
            animation.setDuration(minDuration+(int)(Math.random()*durationRange));
            animation.setStartOffset(additional);
            additional+= startOffsetStep + (int)(Math.random()*startOffsetRange);
            ImageView imageView = animatedImageViews.get(counter);
            Illustration currentIllustration = AvatarPicker.randomRoleIllustration(res, pkg, imageKeys, true);
            String key = imageKeyArray[counter];
            if(!key.equals("")) {
                imageKeys.add(imageKeyArray[counter]);
            }
            imageView.setImageResource(currentIllustration.getDrawableId());
            float scale = currentIllustration.getScale();
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
            imageKeyArray[counter] = currentIllustration.getRole();
            AnimationSet animationSet = new AnimationSet(true);
            Animation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
            alphaAnimation.setDuration(animation.getDuration()/2);
            animationSet.addAnimation(animation);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)imageView.getLayoutParams();
            marginLayoutParams.topMargin = (int)(Math.random()*halfScreenHeight);

            imageView.startAnimation(animation);
            ++counter;
        }
    }

    /**
     * Stretches the window to the full display width while keeping the height from the root
     * layout's params.
     */
    private void resizeWindow(){
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlConfig);
        ViewGroup.LayoutParams params = rl.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        getWindow().setLayout(width, params.height);
    }

    private void openTipster() {
        Intent tipsterIntent = new Intent(this, TipsterActivity.class);
        startActivity(tipsterIntent);
    }

    /**
     * Opens the edit popup for one field: all three inputs are hidden first so only the chosen one
     * shows, and it is prefilled from the field's display text.
     */
    private void showEditField(EditText edit, TextView text) {
        editFieldLayout.setVisibility(View.VISIBLE);
        hideEditFields();
        edit.setVisibility(View.VISIBLE);
        edit.setText(text.getText());
    }

    private void showMassPaymentLayout() {
        massPaymentLayout.setVisibility(View.VISIBLE);
    }

    private void openNewUserIntro() {
        Intent newUserActivity = new Intent(this, NewUserIntroActivity.class);
        startActivity(newUserActivity);
    }

    private void openFaq() {
        Intent faq = new Intent(getApplicationContext(), FAQActivity.class);
        // The fromConfig extra tells the FAQ screen it was opened from here.
        faq.putExtra("fromConfig", true);
        startActivity(faq);
    }

    /**
     * Request code 20 returns to onActivityResult, which logs out only when the popup returns 1.
     */
    private void openLogoutConfirm() {
        SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
        Intent confirmDialog = new Intent(this, ConfirmLightBluePopupActivity.class);
        confirmDialog.putExtra("text", getString(R.string.config_logout_confirm));
        confirmDialog.putExtra("ONLY_ACCEPT", false);
        startActivityForResult(confirmDialog, 20);
    }

    private void showConfirmEmail() {
        confirmEmailLayout.setVisibility(View.VISIBLE);
    }

    private void openFollowerTokens() {
        Intent followerTokensIntent = new Intent(this, FollowerTokensHistoricActivity.class);
        // Request code 65 returns the updated follower token count to onActivityResult.
        startActivityForResult(followerTokensIntent, 65);
    }

    /**
     * The boolean travels as the "image" extra: tutorialImage passes true and tutorialBackground
     * false.
     */
    private void openYouTube(boolean video) {
        Intent openTutorial = new Intent(this, YouTubeView.class);
        openTutorial.putExtra("image", video);
        startActivity(openTutorial);
    }

    /**
     * Turning sound off plays the off sound first and mutes 30 ms later, so that sound can start
     * before muting; turning it on unmutes before playing. Afterwards the flag flips and the
     * button is selected while sound is on.
     */
    private void toggleAudio() {
        if(audioOn) {
            SoundPlayer.unmuteSounds(this);
            SoundPlayer.playSound(this, R.raw.btn_audio_on);
        }
        else {
            SoundPlayer.playSound(this, R.raw.btn_audio_off);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SoundPlayer.muteSounds(EditProfileActivity.this);
                }
            }, 30);
        }
        audioOn = !audioOn;
        audioButton.setSelected(!audioOn);
    }

    /**
     * Asks the server for the pending mass payment amount and shows it formatted with
     * NumberFormatter.formatFixed to 2 digits plus a euro sign. Error 0 updates the amount, 1 to 3
     * log out, any other code shows an error toast and a fixed placeholder; network errors are
     * ignored and the previous text stays.
     */
    private void loadMassPaymentAmount() {
        String[] ids = new AppDatabase(getApplicationContext()).getUserIdAndToken();
        // User id and token from AppDatabase are appended as two path segments; every request in
        // this activity builds its URL the same way.
        String url = AppUrls.getCheckMassPaymentsUrl() + ids[0] + "/" + ids[1];

        // The queue is created by whichever request runs first and is stopped and cleared in
        // onDestroy.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String error = jsonObject.getString("error");
                    Log.e("JSON", jsonObject.toString());
                    if(error.equals("0")){
                        String text = NumberFormatter.formatFixed(jsonObject.getDouble("prize"), 2) + " €";
                        massPaymentAmountText.setText(text);
                    }
                    else{
                        // Codes 1, 2 and 3 all take the branch below, which clears the task,
                        // restarts at InitActivity with LOGOUT set and finishes this screen.
                        boolean customError = error.equals("1") | error.equals("2");
                        if(error.equals("3") | customError){
                            Intent i = new Intent(getApplicationContext(), InitActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("LOGOUT",true);
                            startActivity(i);
                            finish();
                        }
                        else {
                            Toast.makeText(EditProfileActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            massPaymentAmountText.setText("Error cantidad");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(EditProfileActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request<String> dataRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener);

        dataRequest.setShouldCache(false);
        // 120 s timeout with zero retries, so a request that times out is not sent a second time.
        dataRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        // Clearing the cache before each add, together with setShouldCache(false), makes every
        // request go to the network.
        requestQueue.getCache().clear();
        requestQueue.add(dataRequest);
    }

    /**
     * Validates all pending mass payments on the server; onActivityResult calls it after the
     * confirm popup for request 64 returns 1. On success the shown amount is reset to zero and
     * then reloaded from the server, so the final value is the server's.
     */
    private void validateMassPayments() {
        String[] ids = new AppDatabase(getApplicationContext()).getUserIdAndToken();
        String url = AppUrls.getValidateMassPaymentsUrl() + ids[0] + "/" + ids[1];

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String error = jsonObject.getString("error");
                    Log.e("JSON", jsonObject.toString());
                    if(error.equals("0")){
                        Toast.makeText(EditProfileActivity.this, "Validados pagos", Toast.LENGTH_SHORT).show();
                        massPaymentAmountText.setText("0 €");
                        loadMassPaymentAmount();
                    }
                    else{
                        boolean customError = error.equals("1") | error.equals("2");
                        if(error.equals("3") | customError){
                            Intent i = new Intent(getApplicationContext(), InitActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("LOGOUT",true);
                            startActivity(i);
                            finish();
                        }
                        else {
                            Toast.makeText(EditProfileActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(EditProfileActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request<String> validateRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener);

        validateRequest.setShouldCache(false);
        validateRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        requestQueue.getCache().clear();
        requestQueue.add(validateRequest);
    }

    /**
     * Sends the typed nick to the server for a check. On error 0 the input closes, the display
     * shows the sent nick and hideEditField runs, whose normalizeNickInput stores it in newNick so
     * onBackPressed sees the change. Code 4 shows the duplicate-name toast and 5 the length toast;
     * other codes, unparsable replies and network errors leave the popup open with no message.
     */
    private void updateNick() {
        // Captured once so the POST parameter and the success handler use the same text even if
        // the input changes meanwhile.
        final String sentNick = newNickInput.getText().toString();

        String[] ids = new AppDatabase(getApplicationContext()).getUserIdAndToken();
        String url = AppUrls.getCheckNickUrl() + ids[0] + "/" + ids[1];

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String error = jsonObject.getString("error");
                    Log.e("JSON", jsonObject.toString());

                    if(error.equals("0")){
                        newNickInput.clearFocus();
                        newNickInput.setVisibility(View.GONE);

                        nickText.setText(sentNick);
                        hideEditField();
                    }
                    else if(error.equals("1") | error.equals("2") | error.equals("3")){
                        Intent i = new Intent(getApplicationContext(), InitActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("LOGOUT",true);
                        startActivity(i);
                        finish();
                    }
                    else if(error.equals("4")){
                        Toast.makeText(EditProfileActivity.this, R.string.nameDuplicated, Toast.LENGTH_SHORT).show();
                    }
                    else if(error.equals("5")){
                        Toast.makeText(EditProfileActivity.this, getString(R.string.nicknameTooShortOrLong), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        // The nick goes as a POST form parameter; the URL carries only id and token.
        Request<String> dataRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("nick", sentNick);
                return params;
            }
        };

        dataRequest.setShouldCache(false);
        dataRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        requestQueue.getCache().clear();
        requestQueue.add(dataRequest);
    }

    /**
     * Syncs the tabs and the summary text with automaticPayments and recomputes prizesChanged
     * against the saved mode; call it after every change to either value. Example: saved true,
     * user picks deferred, prizesChanged becomes true; picking automatic again makes it false.
     */
    private void updatePaymentsMode() {
        if(automaticPayments){
            setTabStyle(automaticPaymentsText, deferredPaymentsText);
            prizesSettingText.setText(R.string.config_prizes_automatic);
        }
        else{
            setTabStyle(deferredPaymentsText, automaticPaymentsText);
            prizesSettingText.setText(R.string.config_prizes_deferred);
        }
        prizesChanged = (automaticPayments != automaticPaymentsSaved);
    }

    /**
     * Applies the open edit input. Email must match Patterns.EMAIL_ADDRESS after lowercasing and
     * trimming, or a toast shows and the popup stays. A nick of 3 to 10 characters goes to
     * updateNick and the popup closes only on server success; any other length shows a toast.
     * About-me text is copied as typed. Email, about-me and the no-input case fall through to
     * hideEditField here; the nick path never does.
     */
    private void saveField() {
        if (emailInput.getVisibility() == View.VISIBLE) {
            if (!isEmailValid()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_email_not_valid), Toast.LENGTH_SHORT).show();
                return;
            }
            emailInput.clearFocus();
            emailInput.setVisibility(View.GONE);
            emailText.setText(emailInput.getText().toString());
        }
        else {
            if (newNickInput.getVisibility() == View.VISIBLE) {
                int len = newNickInput.getText().toString().length();
                // The same 3 to 10 range is enforced again in saveProfile and isNickLengthValid,
                // and the input watcher caps typing at 10.
                if (len >= 3 && len <= 10) {
                    updateNick();
                    return;
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.nicknameTooShortOrLong), Toast.LENGTH_SHORT).show();
                return;
            }
            if (aboutMeInput.getVisibility() == View.VISIBLE) {
                aboutMeInput.clearFocus();
                aboutMeInput.setVisibility(View.GONE);
                aboutMeText.setText(aboutMeInput.getText().toString());
            }
        }
        hideEditField();
    }

    /**
     * Restricted to two fixed nicks; posts a prize id for confirmation. prizeRequestIdle blocks
     * repeats until a response, parse failure or network error resets it; on the logout branch it
     * stays false because the activity finishes. Other error codes show the server's message
     * field.
     */
    private void confirmPrize(String prize) {
        // Nicks are lowercased before comparing, so any capitalisation of the two fixed nicks
        // passes.
        if(!nick.toLowerCase().equals("adminone") && !nick.toLowerCase().equals("admintwo")){
            return;
        }
        if(!prizeRequestIdle) {
            return;
        }
        prizeRequestIdle = false;

        String[] ids = new AppDatabase(getApplicationContext()).getUserIdAndToken();
        String url = AppUrls.getConfirmPrizesUrl() + ids[0] + "/" + ids[1];

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String error = jsonObject.getString("error");
                    Log.e("JSON", jsonObject.toString());
                    if(error.equals("0")){
                        prizeRequestIdle = true;
                        Toast.makeText(EditProfileActivity.this, "Confirmados pagos", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        boolean customError = error.equals("1") | error.equals("2");
                        if(error.equals("3") | customError){
                            Intent i = new Intent(getApplicationContext(), InitActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("LOGOUT",true);
                            startActivity(i);
                            finish();
                        }
                        else {
                            String message = jsonObject.getString("message");
                            Toast.makeText(EditProfileActivity.this, "Error: "+message, Toast.LENGTH_SHORT).show();
                            prizeRequestIdle = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    prizeRequestIdle = true;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                prizeRequestIdle = true;
            }
        };

        Request<String> prizeRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("prizeID", prize);
                return params;
            }
        };

        prizeRequest.setShouldCache(false);
        prizeRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        requestQueue.getCache().clear();
        requestQueue.add(prizeRequest);
    }

    /**
     * Restricted request that posts no parameters, so the server works from the id and token in
     * the URL. On success, a true newEmail flag in the reply decrements the local "newEmail" trick
     * counter, and a missing flag is ignored. deleteRequestIdle is reset after every parsed reply
     * and on network errors, but stays false if the reply is not valid JSON only until the catch
     * below resets it.
     */
    private void deleteUser() {
        if(!nick.toLowerCase().equals("adminone") && !nick.toLowerCase().equals("admintwo")){
            return;
        }
        if(!deleteRequestIdle) {
            return;
        }
        deleteRequestIdle = false;
        AppDatabase db = new AppDatabase(getApplicationContext());
        String[] ids = db.getUserIdAndToken();
        String url = AppUrls.getRequestDeleteUserUrl() + ids[0] + "/" + ids[1];

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String error = jsonObject.getString("error");
                    Log.e("JSON", jsonObject.toString());
                    if(error.equals("0")){
                        try {
                            if(jsonObject.getBoolean("newEmail")) {
                                db.saveTrickCount(db.getTrick("newEmail")-1, "newEmail");
                            }
                        }catch (JSONException ex){
                        }
                        Toast.makeText(EditProfileActivity.this, "Usuario borrado correctamente.", Toast.LENGTH_SHORT).show();
                    }
                    else if(error.equals("4")){
                        Toast.makeText(EditProfileActivity.this, "No se ha encontrado usuario.", Toast.LENGTH_SHORT).show();
                    }
                    else if(error.equals("5")){
                        Toast.makeText(EditProfileActivity.this, "No se ha podido eliminar usuario.", Toast.LENGTH_SHORT).show();
                    }
                    else if(error.equals("1") | error.equals("2") | error.equals("3")){
                        Intent i = new Intent(getApplicationContext(), InitActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("LOGOUT",true);
                        startActivity(i);
                        finish();
                    }
                    else{
                        // Unknown codes are shown raw in the toast.
                        Toast.makeText(EditProfileActivity.this, "Error: "+error, Toast.LENGTH_SHORT).show();
                    }

                    deleteRequestIdle = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                    deleteRequestIdle = true;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deleteRequestIdle = true;
                Toast.makeText(EditProfileActivity.this, "Error: "+error, Toast.LENGTH_SHORT).show();
            }
        };

        Request<String> deleteRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };

        deleteRequest.setShouldCache(false);
        deleteRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        requestQueue.getCache().clear();
        requestQueue.add(deleteRequest);
    }

    /**
     * Validates the email input, not the displayed text, after lowercasing and trimming.
     */
    private boolean isEmailValid(){
        String email = emailInput.getText().toString().toLowerCase().trim();
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Finds the mass payment popup views, hides the popup and routes all its taps to onClick; the
     * amount shows "0 €" until loadMassPaymentAmount answers.
     */
    private void initMassPaymentViews() {
        massPaymentLayout = (RelativeLayout) findViewById(R.id.rlMassPayment);
        massPaymentContent= (LinearLayout) findViewById(R.id.rlMassPaymentContent);
        massPaymentAmountText= (TextView) findViewById(R.id.tvMassPaymentAmount);
        massPaymentDetailsButton= (ImageView) findViewById(R.id.btnMassPaymentDetails);
        massPaymentValidateButton= (ImageView) findViewById(R.id.btnMassPaymentValidate);
        okMassPaymentsButton= (RelativeLayout) findViewById(R.id.btnOkMassPayments);

        massPaymentLayout.setVisibility(View.GONE);

        massPaymentAmountText.setText("0 €");

        massPaymentDetailsButton.setOnClickListener(this);
        massPaymentValidateButton.setOnClickListener(this);
        okMassPaymentsButton.setOnClickListener(this);

        // The content panel has its own listener so taps inside it are not treated as taps on the
        // backdrop, which closes the popup.
        massPaymentLayout.setOnClickListener(this);
        massPaymentContent.setOnClickListener(this);
    }

    /**
     * Same setup for the payment-mode popup and its help popup; updatePaymentsMode runs at the end
     * to show the default automatic mode until loadProfile reads the stored one.
     */
    private void initPaymentViews() {
        infoPaymentsButton = (RelativeLayout) findViewById(R.id.btnInfoPayments);
        okPaymentsButton = (RelativeLayout) findViewById(R.id.btnOkPayments);

        paymentsLayout = (RelativeLayout) findViewById(R.id.rlPayments);
        paymentsContent = (LinearLayout) findViewById(R.id.rlPaymentsContent);

        paymentsHelpLayout = (RelativeLayout) findViewById(R.id.rlPaymentsHelp);
        paymentsHelpContent = (LinearLayout) findViewById(R.id.rlPaymentsContentHelp);

        automaticPaymentsText = (TextView) findViewById(R.id.tvPaymentsAutomatic);
        deferredPaymentsText = (TextView) findViewById(R.id.tvPaymentsDeferred);

        okPaymentsHelpButton= (RelativeLayout) findViewById(R.id.btnOkPaymentsHelp);

        paymentsLayout.setVisibility(View.GONE);
        paymentsHelpLayout.setVisibility(View.GONE);

        infoPaymentsButton.setOnClickListener(this);
        okPaymentsButton.setOnClickListener(this);
        okPaymentsHelpButton.setOnClickListener(this);

        paymentsLayout.setOnClickListener(this);
        paymentsContent.setOnClickListener(this);
        paymentsHelpLayout.setOnClickListener(this);
        paymentsHelpContent.setOnClickListener(this);
        automaticPaymentsText.setOnClickListener(this);
        deferredPaymentsText.setOnClickListener(this);

        updatePaymentsMode();
    }

    /**
     * Loads the payment mode and favourite team. Cached AppDatabase entries are tried first and
     * the server is skipped only when both parse; otherwise the favourite-teams request refreshes
     * both and writes them back to the cache. Only the first team in the array is read because the
     * slot arrays have length 1.
     */
    private void loadProfile() {
        AppDatabase db = new AppDatabase(getApplicationContext());

        boolean paymentsOK = false;
        CodeLabel autopayLabel = db.getCall("automaticPayments");
        if (autopayLabel != null) {
            try {
                // Both fields are set so the loaded mode counts as unchanged in
                // updatePaymentsMode.
                automaticPaymentsSaved = automaticPayments = new JSONObject(autopayLabel.getLabel()).getBoolean("automaticPayments");
                updatePaymentsMode();
                paymentsOK = true;
            } catch (JSONException e) {
            }
        }
        CodeLabel favoriteTeamLabel = db.getCall("favoriteTeam");
        if (favoriteTeamLabel != null) {
            try {
                JSONArray favoriteTeamList = new JSONArray(favoriteTeamLabel.getLabel());
                selectedTeamCount = 0;
                // Loop bound 1 matches the single slot; an empty cached array makes getString(0)
                // throw, which falls through to the server request.
                for (int i = 0; i < 1; i++) {
                    String teamId = favoriteTeamList.getString(i);
                    if (i == 0) {
                        favoriteTeamId = teamId;
                    }
                    String teamName = TeamNames.getTeamName(getApplicationContext(), teamId, null);
                    teamTexts[selectedTeamCount].setText(teamName);
                    favoriteTeamNames[selectedTeamCount] = favoriteTeamList.getString(i);
                    selectedTeamCount++;
                }
                // With both cached values parsed, no request is sent at all.
                if (paymentsOK) {
                    return;
                }
            } catch (JSONException e) {
            }
        }

        String[] ids = db.getUserIdAndToken();
        String url = AppUrls.getFavoriteTeamsUrl() + ids[0] + "/" + ids[1];

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject profileObject;
                try {
                    profileObject = new JSONObject(response);
                    String error = profileObject.getString("error");
                    try {
                        // Read even when the error code is not 0; a missing field only skips this
                        // block.
                        automaticPayments = profileObject.getBoolean("automaticPayments");
                        automaticPaymentsSaved = automaticPayments;
                        updatePaymentsMode();

                        JSONObject autoObject = new JSONObject();
                        autoObject.put("automaticPayments", automaticPayments);
                        db.saveCall("automaticPayments", 0, autoObject.toString());
                    } catch (JSONException e) {
                    }

                    if(error.equals("0")){
                        profileObject.getString("message_es");

                        String teamId, teamName;

                        JSONArray favoriteTeamList = profileObject.getJSONArray("favoriteTeamList");

                        // An empty list leaves the slot as it was, but the empty list is still
                        // cached below.
                        if(favoriteTeamList.length() > 0){
                            selectedTeamCount = 0;
                            for (int i = 0; i < 1; i++) {
                                teamId = favoriteTeamList.getString(i);
                                favoriteTeamId = teamId;
                                teamName = TeamNames.getTeamName(getApplicationContext(), teamId, null);
                                teamTexts[selectedTeamCount].setText(teamName);
                                favoriteTeamNames[selectedTeamCount] = favoriteTeamList.getString(i);
                                selectedTeamCount++;
                            }
                        }

                        // The whole list from the server is cached even though only its first team
                        // is shown.
                        db.saveCall("favoriteTeam", 0, favoriteTeamList.toString());
                    }
                    else{
                        boolean customError = error.equals("1") | error.equals("2");
                        if(error.equals("3") | customError){
                            Intent i = new Intent(getApplicationContext(), InitActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("LOGOUT",true);
                            startActivity(i);
                            finish();
                        }
                        else {
                            profileObject.getString("message_es");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "No se ha podido realizar la accion", Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request<String> dataRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener);

        dataRequest.setShouldCache(false);
        dataRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        requestQueue.getCache().clear();
        requestQueue.add(dataRequest);
    }

    private void hideEditFields() {
        aboutMeInput.setVisibility(View.GONE);
        emailInput.setVisibility(View.GONE);
        newNickInput.setVisibility(View.GONE);
    }

    /**
     * Closes the edit popup and keyboard, then runs normalizeNickInput, which also refreshes
     * newEmail, newNick, aboutMeValue and the email and about-me change flags; onBackPressed
     * depends on these being current.
     */
    private void hideEditField(){
        editFieldLayout.setVisibility(View.GONE);
        hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));
        normalizeNickInput();
    }

    private void hideMassPaymentLayout() {
        massPaymentLayout.setVisibility(View.GONE);
    }

    /**
     * All six animations load the same XML resource, use linear timing and report to a listener
     * holding their slot index.
     */
    private Animation createAnimation(Activity mainActivity, int i) {
        Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.enter_right_exit_left_parent_short);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new ImageAnimationListener(this, i));
        return animation;
    }

    /**
     * Cycles the app language es → fr → en → es and updates the flag; any other value, such as
     * "it", goes to "es".
     */
    private void toggleLanguage() {
        switch (language) {
            case "es":
                language = "fr";
                flagChangeButton.setBackgroundResource(R.drawable.btn_language_fra);
                break;
            case "fr":
                language = "en";
                flagChangeButton.setBackgroundResource(R.drawable.btn_language_eng);
                break;
            default:
                language = "es";
                flagChangeButton.setBackgroundResource(R.drawable.btn_language_spa);
                break;
        }
    }

    /**
     * Handles the two mass payment buttons. Always returns false, so onClick goes on to
     * handlePaymentsClick and its final branch even after a match here.
     */
    private boolean handleTopButtonClick(int id) {
        if (id == massPaymentDetailsButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            sendPaymentDetails();
            Toast.makeText(this, "Mandando detalle por e-mail", Toast.LENGTH_SHORT).show();
        }
        else if(id == massPaymentValidateButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            // The confirm popup shows the current amount; request code 64 returns to
            // onActivityResult, which validates only on result 1.
            Intent confirmDialog = new Intent(this, ConfirmLightBluePopupActivity.class);
            confirmDialog.putExtra("text", "Validar pagos en serie de " + massPaymentAmountText.getText() + " ?");
            confirmDialog.putExtra("ONLY_ACCEPT", false);
            startActivityForResult(confirmDialog, 64);
        }
        return false;
    }

    /**
     * Handles taps for the payment-mode popup and its help popup, returning true when the tap was
     * consumed so onClick skips its final branch. Opening the popup saves the current mode in
     * automaticPaymentsBackup; closing by the backdrop restores it, while OK keeps the new choice.
     */
    private boolean handlePaymentsClick(int id) {
        boolean result = false;
        if (id == infoPaymentsButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            paymentsHelpLayout.setVisibility(View.VISIBLE);
        }
        else if(id == prizesImage.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            automaticPaymentsBackup = automaticPayments;
            paymentsLayout.setVisibility(View.VISIBLE);
        }
        else if(id == paymentsContent.getId()){
            result = true;
        }
        else if(id == paymentsHelpContent.getId()){
            result = true;
        }
        else if(id == paymentsLayout.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
            automaticPayments = automaticPaymentsBackup;
            updatePaymentsMode();
            paymentsLayout.setVisibility(View.GONE);
            result = true;
        }
        else if(id == okPaymentsButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            paymentsLayout.setVisibility(View.GONE);
            result = true;
        }
        else if(id == okPaymentsHelpButton.getId() || id == paymentsHelpLayout.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            paymentsHelpLayout.setVisibility(View.GONE);
            result = true;
        }
        else if(id == automaticPaymentsText.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            automaticPayments = true;
            updatePaymentsMode();
            result = true;
        }
        else if(id == deferredPaymentsText.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            automaticPayments = false;
            updatePaymentsMode();
            result = true;
        }
        return result;
    }

    /**
     * Runs after the avatar picker returns RESULT_OK. The picture comes from MainActivity's bitmap
     * cache for this user id; with no cached bitmap the avatar view is hidden. avatarUrl takes the
     * AVATAR extra whenever a result intent is present.
     */
    private void loadAvatar(Intent data) {
        Bitmap cachedBitmap = MainActivity.getCachedBitmap(new AppDatabase(this).getUserIdAndToken()[0]);
        if (cachedBitmap != null) {
            avatarImage.setImageBitmap(cachedBitmap);
            avatarImage.setVisibility(View.VISIBLE);
        }
        else {
            avatarImage.setVisibility(View.GONE);
        }
        if(data != null) {
            avatarUrl = data.getStringExtra("AVATAR");
        }
    }

    /**
     * Posts all settings to the server. getParams runs when Volley sends the request, so it reads
     * the change flags and fields as they are then. Team, nick, email and chat flag are sent only
     * when changed, while notifications, language and payment mode always go. On error 0 the same
     * values are written to AppDatabase and the activity finishes with RESULT_OK plus enabledChats
     * and somethingChanged; other codes keep it open.
     */
    private void saveProfile() {
        aboutMeValue = aboutMeText.getText().toString();

        JSONArray favoriteTeamList = new JSONArray();
        for(String team: favoriteTeamNames) {
            favoriteTeamList.put(team);
        }

        // Each checkbox becomes "1" or "0", the same format onBackPressed compares with
        // AppDatabase.
        String nNotifNEW = notificationsCheck.isChecked() ? "1" : "0";
        String nNotif1NEW = notificationsDuelsCheck.isChecked() ? "1" : "0";
        String nNotif2NEW = notificationsChatCheck.isChecked() ? "1" : "0";
        String nNotif3NEW = notificationsLineupsCheck.isChecked() ? "1" : "0";
        final boolean enabledChats = chatToggleImage.isSelected();
        AppDatabase db = new AppDatabase(getApplicationContext());
        String[] ids = db.getUserIdAndToken();
        String url = AppUrls.getSetUserConfigUrl() + ids[0] + "/" + ids[1];

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String error = jsonObject.getString("error");
                    Log.e("JSON", jsonObject.toString());
                    if(error.equals("0")) {
                        try {
                            jsonObject.getString("message_es");
                        }catch (JSONException ex){
                        }

                        // The email extra goes back only when a non-blank new email differs from
                        // the original.
                        if(newEmail!=null && !newEmail.trim().isEmpty()&&!originalEmail.equals(newEmail)) {
                            resultIntent.putExtra("email", newEmail);
                        }
                        // Local copies are updated only after the server accepted the save.
                        if (nickChanged) {
                            db.updateNick(ids[0], newNick);
                        }
                        if (languageChanged) {
                            db.saveLanguage(language);
                        }
                        if (aboutMeValue != null && !aboutMeValue.trim().isEmpty()) {
                            db.setAboutMe(aboutMeValue);
                        }
                        if (favoriteTeamChanged) {
                            db.saveCall("favoriteTeam", 0, favoriteTeamList.toString());
                        }

                        // The fourth notification value is always stored as "1".
                        db.saveNotifications(ids[0], nNotif1NEW, nNotifNEW, "1", nNotif2NEW, nNotif3NEW);

                        try {
                            JSONObject autoObject = new JSONObject();
                            autoObject.put("automaticPayments", automaticPayments);
                            db.saveCall("automaticPayments", 0, autoObject.toString());
                        } catch (JSONException e) {
                        }

                        // enabledChats is the switch state captured when saveProfile was called.
                        resultIntent.putExtra("enabledChats", enabledChats);
                        resultIntent.putExtra("somethingChanged", true);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                    else {
                        if(error.equals("1") | error.equals("2") | error.equals("3")){
                            Intent i = new Intent(getApplicationContext(), InitActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("LOGOUT",true);
                            startActivity(i);
                            finish();
                        }
                        else if(error.equals("5")){
                            Toast.makeText(EditProfileActivity.this, getString(R.string.nicknameTooShortOrLong), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            jsonObject.getString("message_es");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "No se ha podido realizar la accion", Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request<String> dataRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                if(favoriteTeamChanged) {
                    params.put("favoriteTeamList", favoriteTeamList.toString());
                }
                // A nick outside 3 to 10 characters is left out and newNick falls back to the old
                // nick.
                if (nickChanged) {
                    int len = newNick.length();
                    if (len >= 3 && len <= 10) {
                        params.put("nick", newNick);
                    } else {
                        newNick = nick;
                    }
                }
                if(languageChanged) {
                    params.put("language", language);
                }
                // Blank about-me text is left out of the request.
                if (aboutMeValue != null && !aboutMeValue.trim().isEmpty()) {
                    params.put("aboutMe", aboutMeValue);
                }
                if(emailChanged){
                    params.put("email", newEmail);
                }
                if(chatsChanged) {
                    params.put("enabledChats", "" + enabledChats);
                }
                // fromPartidos and fromPorras both take the first checkbox's value.
                params.put(AppConstants.sourceOthers, nNotif1NEW);
                params.put("fromPartidos", nNotifNEW);
                params.put("fromPorras", nNotifNEW);
                params.put(AppConstants.sourceChats, nNotif2NEW);
                params.put(AppConstants.sourceLineups, nNotif3NEW);
                // Language is put even when unchanged, replacing the conditional entry above with
                // the same value.
                params.put("language", language);
                params.put("automaticPayments", Boolean.toString(automaticPayments));
                return params;
            }
        };

        dataRequest.setShouldCache(false);
        dataRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        requestQueue.getCache().clear();
        requestQueue.add(dataRequest);
    }

    private void normalizeNickInput() {
        String sentNickNormalized =
                Normalizer.normalize(newNickInput.getText().toString().trim(), Normalizer.Form.NFD)
                        .replace("´", "")
                        .replace("`", "")
                        .replace("^", "")
                        .replace("¨", "")
                        .replace(".", "")
                        .replace("'", "")
                        .replace("ç", "c")
                        .replaceAll("[^A-Za-z0-9 ]", "")
                        .replaceAll("[^\\p{ASCII}]", "");

        newEmail = emailText.getText().toString();
        emailChanged = ((originalEmail == null || originalEmail.trim().isEmpty()) && !newEmail.trim().isEmpty()) || originalEmail != null && !originalEmail.equals(newEmail);
        aboutMeValue = aboutMeText.getText().toString();
        aboutMeChanged = ((originalAboutMe == null || originalAboutMe.trim().isEmpty()) && !aboutMeValue.trim().isEmpty()) || originalAboutMe != null && !originalAboutMe.equals(aboutMeValue);

        // Writing the cleaned text back triggers the TextWatcher, which changes nothing more since
        // the text is already clean.
        newNickInput.setText(sentNickNormalized);
        newNickInput.setSelection(newNickInput.getText().length());
        newNick = sentNickNormalized;
    }

    /**
     * Restricted request asking the server to send pending prize payments by email. It shares
     * deleteRequestIdle with deleteUser; the flag is reset on success, other error codes, bad JSON
     * and network errors, and stays set on the logout branch because the activity finishes.
     */
    private void sendPendingPaymentsRequest() {
        if(!nick.toLowerCase().equals("adminone") && !nick.toLowerCase().equals("admintwo")){
            return;
        }
        if(!deleteRequestIdle) {
            return;
        }
        deleteRequestIdle = false;
        String[] ids = new AppDatabase(getApplicationContext()).getUserIdAndToken();
        String url = AppUrls.getSendEmailPrizesUrl() + ids[0] + "/" + ids[1];

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String error = jsonObject.getString("error");
                    Log.e("JSON", jsonObject.toString());
                    if(error.equals("0")){
                        deleteRequestIdle = true;
                        Toast.makeText(EditProfileActivity.this, "Solicitud de pagos pendientes enviada", Toast.LENGTH_SHORT).show();
                    }
                    else if(error.equals("1") | error.equals("2") | error.equals("3")){
                        Intent i = new Intent(getApplicationContext(), InitActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("LOGOUT",true);
                        startActivity(i);
                        finish();
                    }
                    else {
                        Toast.makeText(EditProfileActivity.this, "Error: "+error, Toast.LENGTH_SHORT).show();
                        deleteRequestIdle = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    deleteRequestIdle = true;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deleteRequestIdle = true;
            }
        };

        Request<String> pendingRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };

        pendingRequest.setShouldCache(false);
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        requestQueue.getCache().clear();
        requestQueue.add(pendingRequest);
    }

    /**
     * On error 0 clears the stored login, runs FacebookSdkInitializer and finishes with result
     * code 20 and an empty intent. No custom retry policy is set, so Volley's defaults apply to
     * this request.
     */
    private void logout() {
        String[] ids = userPrefs.getUserIdAndToken();
        String url = AppUrls.getLogoutUrl() + ids[0] + "/" + ids[1];

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response){
                try {
                    String error = new JSONObject(response).getString("error");
                    if(error.equals("0")) {
                        Toast.makeText(getApplicationContext(), R.string.logout_success, Toast.LENGTH_SHORT).show();
                        userPrefs.clearUserLogin();
                        FacebookSdkInitializer.initializeSdks(getApplicationContext());
                        Intent intent = new Intent();
                        setResult(20, intent);
                        finish();
                    }
                    else {
                        boolean customError = error.equals("1") | error.equals("2");
                        if(error.equals("3") | customError){
                            Intent i = new Intent(getApplicationContext(), InitActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("LOGOUT",true);
                            startActivity(i);
                            finish();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), R.string.error_logout, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), R.string.error_logout, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.error_logout, Toast.LENGTH_SHORT).show();
            }
        };

        Request<String> logoutRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener);
        logoutRequest.setShouldCache(false);

        requestQueue.getCache().clear();
        requestQueue.add(logoutRequest);
    }

    /**
     * Asks the server to email the mass payment details; every outcome only shows a toast, except
     * codes 1 to 3, which log out.
     */
    private void sendPaymentDetails() {
        String[] ids = new AppDatabase(getApplicationContext()).getUserIdAndToken();
        String url = AppUrls.getSendMassPaymentsDetailsUrl() + ids[0] + "/" + ids[1];

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String error = jsonObject.getString("error");
                    Log.e("JSON", jsonObject.toString());
                    if(error.equals("0")){
                        Toast.makeText(EditProfileActivity.this, "Enviado detalle de pagos", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        boolean customError = error.equals("1") | error.equals("2");
                        if(error.equals("3") | customError){
                            Intent i = new Intent(getApplicationContext(), InitActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("LOGOUT",true);
                            startActivity(i);
                            finish();
                        }
                        else {
                            Toast.makeText(EditProfileActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(EditProfileActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request<String> detailRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener);

        detailRequest.setShouldCache(false);
        detailRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        requestQueue.getCache().clear();
        requestQueue.add(detailRequest);
    }

    /**
     * Called by the confirm popup's yes button. The id must be exactly 12 characters; returns true
     * once confirmPrize is called, so the popup closes, and false on a wrong length so it stays
     * open.
     */
    private boolean submitPrizeId() {
        EditText input = emailIdInput;
        if(input != null && input.getText() != null) {
            String prize = emailIdInput.getText().toString();
            if (prize.length() == 12) {
                confirmPrize(prize);
                return true;
            }
            Toast.makeText(this, "Error: El identificador no es correcto. Formato YYYYMMDDhhmm (Año mes día hora minuto)", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Also resets every animation's interpolator to linear.
     */
    private void clearAnimationFill() {
        for(Animation a : animations) {
            a.setFillAfter(false);
            a.setInterpolator(new LinearInterpolator());
        }
    }

    /**
     * Switches the app locale and redraws labels. setLocale is used from API 24 and the locale
     * field before it. Views already inflated keep their old strings, so refreshLabels sets each
     * text again.
     */
    public void changeLocale(String language, boolean cambiar) {
        Locale myLocale = new Locale(language);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(myLocale);
        } else {
            config.locale = myLocale;
        }
        Resources res = getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
        this.refreshLabels();
    }

    /**
     * Opens the team list for a one-based slot. Every stored pick is unselected first so the list
     * shows no highlight, the FAQ icon is hidden under the list and the keyboard closes.
     */
    public void showTeamSelector(int number){
        Log.e("Show", "ShowTeamSelector number = " +number);
        selectedSlot = number;
        for(int i =0; i< selectedTeams.length; ++i) {
            RankedItem t = selectedTeams[i];
            Log.e("Show", "SelectedTeams i = " + i);
            if (t != null) {
                Log.e("Show", "SetSelected i = " + i + " / item : " + t.getSortKey());
                t.setSelected(false);
            }
        }
        teamsAdapter.notifyDataSetChanged();
        faqImage.setVisibility(View.GONE);
        teamSelectionLayout.setVisibility(View.VISIBLE);
        hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * Fills the team list for a league key: "en", "es", "fr", "ge", "it" and "uk" each map to
     * their own id and long-name arrays, anything else to the "en" ones. Each index with an id
     * becomes a RankedItem, using the long-name array when it has a value there; indexes with no
     * id are skipped. Asking again for the current league returns at once.
     */
    public void loadLeagueTeams(String league) {
        if(league.equals(currentLeague)) {
            return;
        }
        currentLeague = league;
        ArrayList<RankedItem> leagueTeams = leagueTeamsCache.get(league);
        if(leagueTeams == null || leagueTeams.size() == 0) {
            leagueTeams = new ArrayList<>();
            TypedArray teamsArray;
            TypedArray teamNamesArray;
            switch(league) {
                case "en":
                    teamsArray = getResources().obtainTypedArray(R.array.premierleague);
                    teamNamesArray = getResources().obtainTypedArray(R.array.premierleague_long);
                    break;
                case "es":
                    teamsArray = getResources().obtainTypedArray(R.array.laliga);
                    teamNamesArray = getResources().obtainTypedArray(R.array.laliga_long);
                    break;
                case "fr":
                    teamsArray = getResources().obtainTypedArray(R.array.ligue1);
                    teamNamesArray = getResources().obtainTypedArray(R.array.ligue1_long);
                    break;
                case "ge":
                    teamsArray = getResources().obtainTypedArray(R.array.bundesliga);
                    teamNamesArray = getResources().obtainTypedArray(R.array.bundesliga_long);
                    break;
                case "it":
                    teamsArray = getResources().obtainTypedArray(R.array.seriea);
                    teamNamesArray = getResources().obtainTypedArray(R.array.seriea_long);
                    break;
                case "uk":
                    teamsArray = getResources().obtainTypedArray(R.array.ukraine);
                    teamNamesArray = getResources().obtainTypedArray(R.array.ukraine);
                    break;
                default:
                    teamsArray = getResources().obtainTypedArray(R.array.premierleague);
                    teamNamesArray = getResources().obtainTypedArray(R.array.premierleague_long);
                    break;
            }

            if(teamsArray == null || teamNamesArray == null) {
                return;
            }
            int teamCount = teamsArray.length();
            for (int i = 0; i < teamCount; i++) {
                // Skipping keeps names paired by index i with their ids, not by position in the
                // built list.
                if(!teamsArray.hasValue(i)) {
                    continue;
                }

                RankedItem team ;
                if(teamNamesArray.hasValue(i)) {
                    team = new RankedItem(teamsArray.getString(i), teamNamesArray.getString(i));
                }
                else {
                    team = new RankedItem(teamsArray.getString(i));
                }
                leagueTeams.add(team);
            }
            // The list is cached before the arrays are recycled; the RankedItems keep the strings
            // already read.
            leagueTeamsCache.put(league, leagueTeams);
            teamsArray.recycle();
            teamNamesArray.recycle();
        }
        teamItems.clear();
        teamItems.addAll(leagueTeams);
        // New league lists start scrolled to the top.
        teamsList.setSelection(0);
        teamsAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the avatar picker with getBlankValue as COINS and the current avatar when known;
     * request code 14 returns to loadAvatar.
     */
    public void openAvatarPicker() {
        SoundPlayer.playSound(this, R.raw.btn_perfil);
        Intent intent = new Intent(this, AvatarActivity.class);
        intent.putExtra("COINS", new AppDatabase(this).getBlankValue());
        if(avatarUrl != null) {
            intent.putExtra("AVATAR", avatarUrl);
        }
        startActivityForResult(intent, 14);
    }

    /**
     * Checks the displayed nick, trimmed, against 3 to 10 characters and opens
     * NotificationSavedActivity with the length message when it fails.
     */
    public boolean isNickLengthValid(){
        int len = nickText.getText().toString().trim().length();
        boolean result = len >= 3 && len <= 10;
        if (!result) {
            Intent errorViewIntent = new Intent(getApplicationContext(),NotificationSavedActivity.class);
            errorViewIntent.putExtra("TEXT", getString(R.string.nicknameTooShortOrLong));
            startActivity(errorViewIntent);
        }
        return result;
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Called from onResume and each editor action so the bars are hidden again after the keyboard
     * closes.
     */
    public void hideSystemUi() {
        // Immersive sticky full screen without navigation bar
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public void hideTeamSelector() {
        faqImage.setVisibility(View.VISIBLE);
        teamSelectionLayout.setVisibility(View.GONE);
    }

    public boolean isTeamSelecting() {
        return teamPickerOpen;
    }

    /**
     * Stores a team picked from the list. With set true it fills slot selectedSlot - 1, raises
     * selectedTeamCount only when the slot was empty, and shows the team's display name. A
     * different earlier pick in the slot is unselected. favoriteTeamChanged is true unless the
     * slot now holds favoriteTeamId: a loaded id "X" picked again gives false. teamPickerOpen
     * stays true until the selector closes 150 ms later.
     */
    public void onTeamSelected(RankedItem team, boolean set) {
        selectedTeam = team;
        teamPickerOpen = true;
        // Taken before the slot is overwritten, so the count rises only on a first pick.
        boolean prevSelected = (selectedTeams[selectedSlot-1] != null);
        if(selectedTeams[selectedSlot-1] != null && !team.getSortKey().equals(selectedTeams[selectedSlot - 1].getSortKey())){
            selectedTeams[selectedSlot-1].setSelected(false);
        }
        if(set) {
            selectedTeams[selectedSlot-1] = team;
            if(!prevSelected) {
                selectedTeamCount++;
            }
            teamTexts[selectedSlot-1].setText(selectedTeams[selectedSlot-1].getDisplayName());
            favoriteTeamNames[selectedSlot-1] = selectedTeams[selectedSlot-1].getSortKey();
        }
        // favoriteTeamId is non-null from onCreate onward, so this starts true and the equality
        // check below decides.
        favoriteTeamChanged = favoriteTeamId != null || (favoriteTeamNames != null && favoriteTeamNames.length > 0);
        if (favoriteTeamChanged) {
            if (favoriteTeamId != null && favoriteTeamId.equals(favoriteTeamNames[0])) {
                favoriteTeamChanged = false;
            }
        }
        teamsAdapter.notifyDataSetChanged();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                teamPickerOpen = false;
                hideTeamSelector();
            }
        }, 150);
    }

    /**
     * Request codes match the launches in this class: 14 avatar picker, 65 follower tokens, 20
     * logout confirm, 64 mass payment confirm; the confirm popup reports acceptance as result 1.
     * Any other request code closes this activity through super.onBackPressed on RESULT_OK or -2,
     * skipping the save check in onBackPressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 14) {
            if(resultCode == Activity.RESULT_OK){
                loadAvatar(data);
            }
        }
        else if(requestCode == 65){
            if(data != null) {
                // Keeps the old count when the extra is missing.
                followerTokens = data.getIntExtra("followerTokens", followerTokens);
                ((TextView) findViewById(R.id.tv_tokens)).setText(Integer.toString(followerTokens));
            }
        }
        else if(requestCode == 20) {
            if(resultCode == 1) {
                logout();
            }
        }
        else if(requestCode == 64){
            if(resultCode == 1) {
                validateMassPayments();
                Toast.makeText(this, "Validados los pagos", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "No validados", Toast.LENGTH_SHORT).show();
            }
        }
        else if(requestCode == 5){
            // Result 33 opens the share chooser with no extra text.
            if(resultCode == 33){
                ShareHelper.shareViaChooser(this, null);
            }
        }
        else{
            if (resultCode == Activity.RESULT_OK || resultCode == -2) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Back closes the topmost open layer first, in this order: email confirm, edit popup, payments
     * popup (restoring the mode saved on open), mass payments, team list. With nothing open it
     * compares the current state with what was loaded and either calls saveProfile, which finishes
     * only on server success, or leaves at once, returning the avatar when it changed.
     */
    @Override
    public void onBackPressed() {
        // Consumes one back press after setHidingKeyboard(true).
        if (hidingKeyboard) {
            hidingKeyboard = false;
            return;
        }

        if(confirmEmailLayout.getVisibility() == View.VISIBLE){
            confirmEmailLayout.setVisibility(View.GONE);
        }
        else if(editFieldLayout.getVisibility() == View.VISIBLE){
            // Closing here skips hideEditField, so popup text is dropped and no change flags are
            // refreshed.
            editFieldLayout.setVisibility(View.GONE);
        }
        else if(paymentsLayout.getVisibility() == View.VISIBLE){
            SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
            automaticPayments = automaticPaymentsBackup;
            updatePaymentsMode();
            paymentsLayout.setVisibility(View.GONE);
        }
        else if(massPaymentLayout.getVisibility() == View.VISIBLE) {
            massPaymentLayout.setVisibility(View.GONE);
        }
        else if(teamSelectionLayout.getVisibility() == View.VISIBLE) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_generico);
            hideTeamSelector();
        }
        else{
            AppDatabase db = new AppDatabase(getApplicationContext());
            HashMap<String, Integer> nType = db.getNotificationCounts();
            // Stored counts are compared as strings with the "1"/"0" checkbox values; each of the
            // four keys must be in the map.
            String nNotif = nType.get("fromPartidos").toString();
            String nNotif1 = nType.get(AppConstants.sourceOthers).toString();
            String nNotif2 = nType.get(AppConstants.sourceChats).toString();
            String nNotif3 = nType.get(AppConstants.sourceLineups).toString();
            String nNotifNEW = (notificationsCheck.isChecked()) ? "1" : "0";
            String nNotif1NEW = (notificationsDuelsCheck.isChecked()) ? "1" : "0";
            String nNotif2NEW = (notificationsChatCheck.isChecked()) ? "1" : "0";
            String nNotif3NEW = (notificationsLineupsCheck.isChecked()) ? "1" : "0";
            // newNick comes from normalizeNickInput, so only a nick accepted by the server differs
            // here.
            nickChanged = !nick.equals(newNick);
            // anyChanged may already be true from intent values in onCreate; it is recomputed only
            // while false.
            if(!anyChanged)anyChanged = !nNotif.equals(nNotifNEW)||!nNotif1.equals(nNotif1NEW)||!nNotif2.equals(nNotif2NEW)||!nNotif3.equals(nNotif3NEW);

            chatsChanged = chatToggleImage.isSelected() != chatsEnabled;

            if (chatsChanged) {
                // A changed chat switch clears the stored date for "chats0".
                db.saveUrlDate("chats0", null);
            }

            if(anyChanged || languageChanged || nickChanged || favoriteTeamChanged || emailChanged || aboutMeChanged || chatsChanged || prizesChanged) {
                SoundPlayer.playSound(getApplicationContext(), R.raw.btn_generico);
                saveProfile();
            }
            else {
                SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
                // The avatar is reread from AppDatabase and returned only when it differs from the
                // one recorded in onCreate.
                avatarUrl = db.getAvatar();
                if(originalAvatar != null && !originalAvatar.equals(avatarUrl)) {
                    if(resultIntent == null) {
                        Intent intent = new Intent();
                        intent.putExtra("AVATAR", avatarUrl);
                        intent.putExtra("enabledChats", chatToggleImage.isSelected());
                        setResult(Activity.RESULT_OK, intent);
                    }
                    else {
                        resultIntent.putExtra("AVATAR", avatarUrl);
                        resultIntent.putExtra("enabledChats", chatToggleImage.isSelected());
                        setResult(Activity.RESULT_OK, resultIntent);
                    }
                }
                super.onBackPressed();
            }
        }
    }

    /**
     * One click handler for most views, matched by view id. The flag buttons choose the league
     * shown in the team list and move the selection highlight, while the language button cycles
     * the app language. Anything unmatched falls through to handleTopButtonClick,
     * handlePaymentsClick and the language-button check at the end.
     */
    @Override
    public void onClick(View v) {

        if ((SystemClock.elapsedRealtime() - lastClickTime) < 150){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        int id = v.getId();

        if (id == audioButton.getId()){
            toggleAudio();
        }
        else if(id == tutorialImage.getId()){
            openYouTube(true);
        }
        else if(id == tutorialBackground.getId()){
            openYouTube(false);
        }
        else if(id == okEditContentButton.getId() ){
            saveField();
        }
        else if(id == editFieldLayout.getId()){
            // A tap on the edit popup backdrop closes it without saving.
            editFieldLayout.setVisibility(View.GONE);
        }
        else if(id == nickText.getId() || (id == clickNickImage.getId())){
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_generico);
            showEditField(newNickInput, nickText);
        }
        else if(id == emailText.getId() || id == clickEmailImage.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_generico);
            showEditField(emailInput, emailText);
        }
        else if(id == clickAboutMeImage.getId() || id == aboutMeText.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_generico);
            showEditField(aboutMeInput, aboutMeText);
        }
        else if(id == sendEmailButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_2);
            sendPendingPaymentsRequest();
        }
        else if(id == showMassPaymentsButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_2);
            showMassPaymentLayout();
        }
        else if(id == massPaymentLayout.getId() || id == okMassPaymentsButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
            hideMassPaymentLayout();
        }
        else if(id == deleteUserButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_2);
            deleteUser();
        }
        else if(id == noButtonLayout.getId()){
            // Closes the prize-id confirm without sending anything.
            confirmEmailLayout.setVisibility(View.GONE);
            hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));
        }
        else if(id == yesButtonLayout.getId()){
            // The confirm closes only when the id had the right length.
            if (submitPrizeId()) {
                confirmEmailLayout.setVisibility(View.GONE);
                hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));
            }
        }
        else if(id == sendConfirmationButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_2);
            showConfirmEmail();
        }
        else if(id == becomePremiumImage.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipster);
            openTipster();
        }
        else if(id == aboutImage.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            openNewUserIntro();
        }
        else if(id == faqImage.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            openFaq();
        }
        else if(id == tokensButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.logout);
            openFollowerTokens();
        }
        else if(id == logoutButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.logout);
            openLogoutConfirm();
        }
        else if(id == backButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            onBackPressed();
        }
        else if(id == clickAvatarImage.getId()) {
            openAvatarPicker();
        }
        else if(id == termsButton.getId() ){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            Intent intent = new Intent(getApplicationContext(), HelpPageActivity.class);
            intent.putExtra("ACTIVITY", getClass().getName());
            intent.putExtra("LANGUAGE", language);
            intent.putExtra("TERMS", true);
            startActivity(intent);
        }
        else if (id == team1Label.getId() || id == favoriteTeamText.getId() || id == favoriteTeamImage.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_generico);
            showTeamSelector(1);
        }
        else if (id == flagSpanishButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            // Old flag unselected before the new one is stored, so only one flag shows as
            // selected.
            selectedFlagButton.setSelected(false);
            flagSpanishButton.setSelected(true);
            selectedFlagButton = flagSpanishButton;
            leagueText.setText(R.string.leagues_names_laliga);
            loadLeagueTeams("es");
        }
        else if (id == flagEnglishButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            selectedFlagButton.setSelected(false);
            flagEnglishButton.setSelected(true);
            selectedFlagButton = flagEnglishButton;
            leagueText.setText(R.string.leagues_names_premier);
            loadLeagueTeams("en");
        }
        else if(id == flagFrenchButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            selectedFlagButton.setSelected(false);
            flagFrenchButton.setSelected(true);
            selectedFlagButton = flagFrenchButton;
            leagueText.setText(R.string.leagues_names_1);
            loadLeagueTeams("fr");
        }
        else if(id == flagGermanButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            selectedFlagButton.setSelected(false);
            flagGermanButton.setSelected(true);
            selectedFlagButton = flagGermanButton;
            leagueText.setText(R.string.leagues_names_bundesliga);
            loadLeagueTeams("ge");
        }
        else if(id == flagItalianButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            selectedFlagButton.setSelected(false);
            flagItalianButton.setSelected(true);
            selectedFlagButton = flagItalianButton;
            leagueText.setText(R.string.leagues_names_serie_a);
            loadLeagueTeams("it");
        }
        else if(id == flagUkrainianButton.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            selectedFlagButton.setSelected(false);
            flagUkrainianButton.setSelected(true);
            selectedFlagButton = flagUkrainianButton;
            leagueText.setText(R.string.leagues_names_ukraine);
            loadLeagueTeams("uk");
        }
        else if(!handleTopButtonClick(v.getId()) && !handlePaymentsClick(v.getId())){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            if(id == flagChangeButton.getId()){
                toggleLanguage();
                changeLocale(language, true);
                // Returning to the starting language clears languageChanged again.
                languageChanged = ( ! language.equals(originalLanguage));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Wires the whole screen. The transitions feature is requested before setContentView because
     * window features must be set before content is added. Values come from intent extras, then
     * AppDatabase, then intent notification overrides; the team list, loadProfile and the floating
     * images come last because they use fields set earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            getWindow().setEnterTransition(new Fade());
        }
        setContentView(R.layout.activity_edit_profile);

        resultIntent = new Intent();

        Intent data = getIntent();

        resizeWindow();

        userPrefs = new AppDatabase(this);
        audioButton = (Button)findViewById(R.id.btnAudio);
        audioButton.setOnClickListener(this);
        // Stored as the inverse of the sound setting; see toggleAudio.
        audioOn = !userPrefs.isSoundEnabled();
        audioButton.setSelected(!audioOn);
        editFieldLayout = (RelativeLayout)findViewById(R.id.rlFieldEdit);
        editFieldContent = (RelativeLayout)findViewById(R.id.rlFieldEditContent);
        okEditContentButton = (RelativeLayout)findViewById(R.id.btnOkEditContent);
        editFieldLayout.setVisibility(View.GONE);
        editFieldLayout.setOnClickListener(this);
        editFieldContent.setOnClickListener(this);
        okEditContentButton.setOnClickListener(this);
        tokensButton = (ImageView)findViewById(R.id.btnTokens);
        logoutButton = (ImageView) findViewById(R.id.btnLogout);
        emailIdInput = (HideNavigationEditText) findViewById(R.id.etEmailID);
        restrictedLayout = (LinearLayout) findViewById(R.id.rlRestricted);
        deleteUserButton = (ImageView) findViewById(R.id.rlDeleteUser);
        sendEmailButton = (ImageView) findViewById(R.id.rlSendEmail);
        showMassPaymentsButton = (ImageView) findViewById(R.id.rlShowMassPayments);
        sendConfirmationButton = (ImageView) findViewById(R.id.rlSendConfirmation);
        tutorialBackground = (ImageView) findViewById(R.id.rlTutorialBg);
        tutorialImage = (ImageView) findViewById(R.id.rlTutorialImage);
        noButtonLayout = (RelativeLayout) findViewById(R.id.btnNo);
        yesButtonLayout = (RelativeLayout) findViewById(R.id.btnYes);
        noButtonLayout.setOnClickListener(this);
        yesButtonLayout.setOnClickListener(this);
        confirmEmailLayout = (LinearLayout) findViewById(R.id.rlConfirmEmail);
        confirmEmailLayout.setVisibility(View.GONE);
        confirmEmailLayout.setOnClickListener(this);
        becomePremiumImage = ( (ImageView)findViewById(R.id.rlBecomePremium));
        becomePremiumImage.setOnClickListener(this);
        tokensButton.setOnClickListener(this);
        tutorialBackground.setOnClickListener(this);
        tutorialImage.setOnClickListener(this);
        aboutImage = (ImageView)findViewById(R.id.imAbout);
        faqImage = (ImageView)findViewById(R.id.imFaq);
        termsButton = (ImageView) findViewById(R.id.imTerms);
        prizesImage = (ImageView) findViewById(R.id.imClickPrizes);
        clickAvatarImage = (ImageView) findViewById(R.id.imClickAvatar);
        clickAvatarImage.setOnClickListener(this);
        ImageView generalBg = (ImageView)findViewById(R.id.imBg);
        Drawable bg = new BitmapDrawable(getResources(), BitmapUtils.decodeResource(getResources(), R.drawable.main_bg_green_circle_to_black_from_top));
        float scaleCount = 0.5f;
        // Grey-out filter: each output colour channel is half the sum of input red, green and
        // blue, with alpha unchanged; a pixel (200, 100, 50) becomes (175, 175, 175).
        ColorMatrix matrix = new ColorMatrix(
            new float[] {
                scaleCount, scaleCount, scaleCount,  0,      0,
                scaleCount, scaleCount, scaleCount,  0,      0,
                scaleCount, scaleCount, scaleCount,  0,      0,
                    0,     0,     0,  1,      0
            });
        bg.setColorFilter(new ColorMatrixColorFilter(matrix));
        generalBg.setBackground(bg);

        teamSelectionLayout = (RelativeLayout) findViewById(R.id.rlTeamSelectionLayout);
        titleText = (TextView) findViewById(R.id.tvTitle);
        notificationsTitle = (TextView) findViewById(R.id.tvTitleNotifications);
        generalTitle = (TextView) findViewById(R.id.tvTitleGeneral);
        mydataTitle = (TextView) findViewById(R.id.tvTitleMydata);
        restrictedTitle = (TextView) findViewById(R.id.tvTitleRestricted);

        flagSpanishButton = (Button) findViewById(R.id.btnTeamFlagSp);
        flagEnglishButton = (Button) findViewById(R.id.btnTeamFlagEn);
        flagFrenchButton = (Button) findViewById(R.id.btnTeamFlagFr);
        flagGermanButton = (Button) findViewById(R.id.btnTeamFlagGe);
        flagItalianButton = (Button) findViewById(R.id.btnTeamFlagIt);
        flagUkrainianButton = (Button) findViewById(R.id.btnTeamFlagUk);

        // A missing extra or a null intent both fall back to the avatar in AppDatabase.
        try {
            avatarUrl = data.getStringExtra("avatar");
            if (avatarUrl == null)
                avatarUrl = new AppDatabase(this).getAvatar();
        } catch (Exception ex) {
            avatarUrl = new AppDatabase(this).getAvatar();
        }
        originalAvatar = avatarUrl;
        Log.e("Avatar", "OrigAvatar : "+avatarUrl);

        String uLogin = "";
        favoriteTeamId = "";
        avatarImage = (ImageView) findViewById(R.id.imAvatar);
        Bitmap cachedBitmap = MainActivity.getCachedBitmap(userPrefs.getUserIdAndToken()[0]);
        if (cachedBitmap != null) {
            avatarImage.setImageBitmap(cachedBitmap);
            avatarImage.setVisibility(View.VISIBLE);
        }
        else {
            avatarImage.setVisibility(View.GONE);
        }

        // Starting state of the chat switch; onBackPressed compares the switch with it to set
        // chatsChanged.
        chatsEnabled = data.getBooleanExtra("enabledChats", true);

        leagueText = (TextView)findViewById(R.id.tvLeagueSelected);
        team1Label = (TextView)findViewById(R.id.tvTeam1);

        // Single slot for the favourite team; all slot arrays use this length.
        teamTexts = new TextView[1];
        favoriteTeamNames = new String[1];
        teamTexts[0] = team1Label;

        selectedTeams = new RankedItem[1];

        favoriteTeamImage = (ImageView) findViewById(R.id.imClickFavoriteTeam);
        favoriteTeamImage.setOnClickListener(this);

        clickAboutMeImage = (ImageView) findViewById(R.id.imClickAboutMe);
        clickNickImage = (ImageView) findViewById(R.id.imClickNick);
        clickEmailImage = (ImageView) findViewById(R.id.imClickEmail);

        clickEmailImage.setOnClickListener(this);
        clickNickImage.setOnClickListener(this);
        clickAboutMeImage.setOnClickListener(this);

        prizesSettingText = (TextView) findViewById(R.id.tvPrizesSetting);

        premiumTimeLeftText = (TextView) findViewById(R.id.tv_premium_time_left);
        becomePremiumText = (TextView) findViewById(R.id.tv_become_premium);
        try {
            followerTokens = data.getIntExtra("followerTokens", 0);
        } catch (Exception ex) {
        }
        TextView tcm = (TextView) findViewById(R.id.tv_tokens);
        tcm.setText(Integer.toString(followerTokens));

        loginText = (TextView) findViewById(R.id.tvLogin);
        nickText = (TextView) findViewById(R.id.tvNick);
        emailText = (TextView) findViewById(R.id.tvEmail);
        TextView newNickText = (TextView) findViewById(R.id.tvNewNickText);
        favoriteTeamText = (TextView) findViewById(R.id.tvFavoriteTeamText);
        TextView aboutMeLabel = (TextView) findViewById(R.id.tvAboutMeText);

        nickText.setOnClickListener(this);
        emailText.setOnClickListener(this);
        newNickText.setOnClickListener(this);
        favoriteTeamText.setOnClickListener(this);
        aboutMeLabel.setOnClickListener(this);

        // Done on the prize-id input only hides the keyboard and system bars; submitting needs the
        // yes button.
        emailIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));
                hideSystemUi();
                return true;
            }
        });
        newNickInput = (HideNavigationEditText) findViewById(R.id.etNewNick);
        newNickInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        newNickInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideSystemUi();
                saveField();
                return true;
            }
        });
        emailInput = (HideNavigationEditText) findViewById(R.id.etEmail);
        emailInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideSystemUi();
                saveField();
                return true;
            }
        });
        aboutMeInput = (HideNavigationEditText) findViewById(R.id.etAboutMe);
        aboutMeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        aboutMeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideSystemUi();
                saveField();
                return true;
            }
        });

        // Keeps the nick input clean while typing. afterTextChanged removes the same characters as
        // normalizeNickInput and trims, writing back only when the length changed; that write
        // triggers the watcher again, which then finds nothing to change. onTextChanged cuts input
        // over 10 characters with a toast.
        newNickInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String sentNick = s.toString();
                int oldLength = sentNick.length();
                String newSentNick =  Normalizer.normalize(sentNick, Normalizer.Form.NFD)
                        .replace("´", "")
                        .replace("`", "")
                        .replace("^", "")
                        .replace("¨", "")
                        .replace(".", "")
                        .replace("'", "")
                        .replace("ç", "c")
                        .replaceAll("[^A-Za-z0-9 ]", "")
                        .replaceAll("[^\\p{ASCII}]", "")
                        .trim();
                int newLength = newSentNick.length();
                if(oldLength != newLength){
                    newNickInput.setText(newSentNick);
                    newNickInput.setSelection(newNickInput.getText().toString().length());
                }

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (newNickInput.length() > 10) {
                    Toast.makeText(getApplicationContext(), getString(R.string.lessThan10Chars), Toast.LENGTH_SHORT).show();
                    newNickInput.setText(newNickInput.getText().subSequence(0, 10));
                    newNickInput.setSelection(newNickInput.getText().length());
                }
            }

        });

        // Cuts about-me text at 140 characters with a toast.
        aboutMeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (aboutMeInput.length() > 140) {
                    Toast.makeText(getApplicationContext(), getString(R.string.lessThan140Chars), Toast.LENGTH_SHORT).show();
                    aboutMeInput.setText(aboutMeInput.getText().subSequence(0, 140));
                    aboutMeInput.setSelection(aboutMeInput.getText().length());
                }
            }
        });

        notificationsCheck = (CheckBox) findViewById(R.id.cbNotifications);
        notificationsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            }
        });

        notificationsDuelsCheck = (CheckBox) findViewById(R.id.cbNotificationsDuels);
        notificationsDuelsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            }
        });

        notificationsChatCheck = (CheckBox) findViewById(R.id.cbNotificationsChat);
        notificationsChatCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            }
        });

        notificationsLineupsCheck = (CheckBox) findViewById(R.id.cbNotificationsLineups);
        notificationsLineupsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            }
        });

        chatNotificationsLayout = (LinearLayout) findViewById(R.id.lyChatNotifications);
        chatToggleImage = (ImageView)findViewById(R.id.cbChat);
        // The chat switch is an ImageView toggled through its selected state; the chat
        // notification row shows only while it is selected.
        chatToggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);

                chatToggleImage.setSelected(!chatToggleImage.isSelected());
                if(chatToggleImage.isSelected()){
                    chatNotificationsLayout.setVisibility(View.VISIBLE);
                }
                else{
                    chatNotificationsLayout.setVisibility(View.GONE);
                }
            }
        });
        chatToggleImage.setSelected(chatsEnabled);
        if(chatsEnabled) chatNotificationsLayout.setVisibility(View.VISIBLE);
        else chatNotificationsLayout.setVisibility(View.GONE);

        aboutMeText = (TextView) findViewById(R.id.tvAboutMe);
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        flagChangeButton = (Button) findViewById(R.id.btnFlagChange);
        flagChangeButton.setOnClickListener(this);
        flagSpanishButton.setOnClickListener(this);
        flagEnglishButton.setOnClickListener(this);
        flagFrenchButton.setOnClickListener(this);
        flagGermanButton.setOnClickListener(this);
        flagItalianButton.setOnClickListener(this);
        flagUkrainianButton.setOnClickListener(this);
        initPaymentViews();
        initMassPaymentViews();
        logoutButton.setOnClickListener(this);
        termsButton.setOnClickListener(this);
        prizesImage.setOnClickListener(this);
        aboutImage.setOnClickListener(this);
        faqImage.setOnClickListener(this);
        faqImage.setVisibility(View.VISIBLE);
        teamSelectionLayout.setVisibility(View.GONE);

        // Nick from AppDatabase, falling back to the intent; it must be non-null for the checks
        // below.
        String currentNick = userPrefs.getNick();
        if(currentNick == null || currentNick.equals("")){
            currentNick = data.getStringExtra("nick");
        }
        String aboutMeDatabase = userPrefs.getAboutMe();
        originalAboutMe = aboutMeDatabase;
        aboutMeValue = aboutMeDatabase;
        aboutMeText.setText(aboutMeDatabase);
        String aux = userPrefs.getLanguage();
        HashMap<String, Integer> nType = userPrefs.getNotificationCounts();
        String nNotif = nType.get("fromPartidos").toString();
        String nNotif1 = nType.get(AppConstants.sourceOthers).toString();
        String nNotif2 = nType.get(AppConstants.sourceChats).toString();
        String nNotif3 = nType.get(AppConstants.sourceLineups).toString();
        // The intent email wins; when it is missing or empty the cached "email" entry is used.
        if (data.hasExtra("email")) {
            originalEmail = data.getStringExtra("email");
            newEmail = data.getStringExtra("email");
        }
        else {
            originalEmail = "";
            newEmail = "";
        }

        if (newEmail == null || newEmail.equals("")) {
            CodeLabel email = userPrefs.getCall("email");
            if (email != null) {
                originalEmail = newEmail = email.getLabel();
            }
        }

        nick = currentNick;
        newNick = currentNick;

        // Only the two fixed nicks get the restricted layout, its click listeners and the mass
        // payment amount request.
        if(!currentNick.toLowerCase().equals("adminone") && !nick.toLowerCase().equals("admintwo")){
            restrictedLayout.setVisibility(View.GONE);
        }
        else{
            restrictedLayout.setVisibility(View.VISIBLE);
            sendEmailButton.setOnClickListener(this);
            showMassPaymentsButton.setOnClickListener(this);
            sendConfirmationButton.setOnClickListener(this);
            deleteUserButton.setOnClickListener(this);

            loadMassPaymentAmount();
        }
        emailText.setText(originalEmail);
        nickText.setText(currentNick);
        clickAboutMeImage.setVisibility(View.VISIBLE);
        // Login method: the permanent label when stored, otherwise the SocialNetwork entry at the
        // LAST_LOGIN count when that is above 0.
        CodeLabel uLoginCodeLabel = userPrefs.getCall("LAST_LOGIN_PERMANENT");
        if (uLoginCodeLabel != null) {
            uLogin = uLoginCodeLabel.getLabel();
        }
        else {
            int trickCount = userPrefs.getTrick("LAST_LOGIN");
            if (trickCount > 0) {
                uLogin = AppConstants.SocialNetwork.values()[trickCount].name();
            }
        }
        loginText.setText(uLogin);

        originalLanguage = aux;

        // Intent notification values override the stored ones for the checkboxes; anyChanged
        // records whether they differ from AppDatabase and languageChanged whether the intent
        // language differs. Chats default to "1" and lineups to "0" when absent.
        if(data.hasExtra("NOTIFICATION")) {
            String n = data.getStringExtra("NOTIFICATION");
            String n1 = data.getStringExtra("NOTIFICATION_DUELS");
            String n2 = data.hasExtra("NOTIFICATION_CHATS") ? data.getStringExtra("NOTIFICATION_CHATS"): "1";
            String n3 = data.hasExtra("NOTIFICATION_LINEUPS") ? data.getStringExtra("NOTIFICATION_LINEUPS"): "0";
            aux = data.getStringExtra("LANGUAGE");
            languageChanged = (! aux.equals(originalLanguage));
            anyChanged = !n.equals(nNotif)||!n1.equals(nNotif1)||!n2.equals(nNotif2)||!n3.equals(nNotif3);
            nNotif = n;
            nNotif1 = n1;
            nNotif2 = n2;
            nNotif3 = n3;
        }

        // Only "en", "es" and "fr" have their own flag; any other key shows the English flag and
        // Premier League title, while language and the team list still use the raw value.
        switch (aux) {
            case "en":
                flagChangeButton.setBackgroundResource(R.drawable.btn_language_eng);
                selectedFlagButton = flagEnglishButton;
                leagueText.setText(R.string.leagues_names_premier);
                break;
            case "es":
                selectedFlagButton = flagSpanishButton;
                flagChangeButton.setBackgroundResource(R.drawable.btn_language_spa);
                leagueText.setText(R.string.leagues_names_laliga);
                break;
            case "fr":
                flagChangeButton.setBackgroundResource(R.drawable.btn_language_fra);
                selectedFlagButton = flagFrenchButton;
                leagueText.setText(R.string.leagues_names_1);
                break;
            default:
                flagChangeButton.setBackgroundResource(R.drawable.btn_language_eng);
                selectedFlagButton = flagEnglishButton;
                leagueText.setText(R.string.leagues_names_premier);
                break;
        }

        // Non-integer values leave a checkbox as it is; for the first two a parse failure also
        // shows a toast.
        try {
            if (nNotif != null) {
                boolean nBool = (Integer.parseInt(nNotif) == 1);
                notificationsCheck.setChecked(nBool);
            }
            if(nNotif1!=null){
                boolean nBool1 = (Integer.parseInt(nNotif1) == 1);
                notificationsDuelsCheck.setChecked(nBool1);
            }
        }catch (Exception ex) {
            Toast.makeText(getApplicationContext(), R.string.error_parse_profile, Toast.LENGTH_SHORT).show();
        }
        if(nNotif2!=null){
            try{
                boolean nBool2 = (Integer.parseInt(nNotif2) == 1);
                notificationsChatCheck.setChecked(nBool2);
            }
            catch (Exception ex){
            }
        }
        if(nNotif3!=null){
            try{
                boolean nBool3 = (Integer.parseInt(nNotif3) == 1);
                notificationsLineupsCheck.setChecked(nBool3);
            }
            catch (Exception ex){
            }
        }
        this.language = aux;

        teamsList = (ListView)findViewById(R.id.lvTeams);
        teamItems = new ArrayList<>();
        leagueTeamsCache = new HashMap<>();
        teamsAdapter = new TeamListAdapter(this, teamItems);
        teamsList.setAdapter(teamsAdapter);
        // Team list for the language key, then payment mode and favourite team; loadProfile writes
        // into teamTexts, so it must run after the slot arrays are created.
        loadLeagueTeams(aux);
        loadProfile();

        initAnimatedImages();
    }

    /**
     * Cancels every queued request, the filter matching all of them, and stops the queue so no
     * response handler runs after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(requestQueue != null){
            requestQueue.cancelAll(getApplicationContext());
            requestQueue.cancelAll(this);
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            requestQueue= null;
            Log.e("Memory", "Queue stopped");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(!resumed){
            SoundPlayer.playSound(this, R.raw.popup_in);
        }
        resumed = true;
        hideSystemUi();
        updatePremiumStatus();
    }

    /**
     * Called after a locale change; sets each label again from resources and reruns
     * updatePremiumStatus, whose text is built in code.
     */
    public void refreshLabels() {
        ((TextView)findViewById(R.id.tv_matchesNotifications)).setText(R.string.config_rework_notifications_matches);
        ((TextView)findViewById(R.id.tv_duelNotifications)).setText(R.string.config_rework_notifications_duels);
        ((TextView)findViewById(R.id.tv_chatNotifications)).setText(R.string.config_rework_notifications_chats);
        ((TextView)findViewById(R.id.tv_lineupsNotification)).setText(R.string.config_rework_notifications_lineups);
        ((TextView)findViewById(R.id.tvNewNickText)).setText(R.string.config_rework_mydata_nick);
        ((TextView)findViewById(R.id.tvLoginText)).setText(R.string.config_rework_mydata_login);
        ((TextView)findViewById(R.id.tvEmailText)).setText(R.string.config_rework_mydata_email);
        ((TextView)findViewById(R.id.tvMyAvatarText)).setText(R.string.config_rework_mydata_avatar);
        ((TextView)findViewById(R.id.tvFavoriteTeamText)).setText(R.string.config_rework_mydata_team);

        ((TextView)findViewById(R.id.tvAboutMeText)).setText(R.string.config_rework_mydata_about);

        ((TextView)findViewById(R.id.tvLanguage)).setText(R.string.config_rework_general_language);
        ((TextView)findViewById(R.id.tvAudio)).setText(R.string.config_rework_general_audio);
        ((TextView)findViewById(R.id.tvChat)).setText(R.string.config_rework_general_chat);
        ((TextView)findViewById(R.id.tv_faq)).setText(R.string.config_rework_general_faq);
        ((TextView)findViewById(R.id.tv_about)).setText(R.string.about_goal_1);
        ((TextView)findViewById(R.id.tv_terms)).setText(R.string.config_rework_general_terms);

        ((TextView)findViewById(R.id.tv_prizes)).setText(R.string.config_prizes);
        updatePremiumStatus();
        ((TextView)findViewById(R.id.tv_logout)).setText(R.string.config_rework_general_logout);
        ((TextView)findViewById(R.id.tv_tokens_available)).setText(R.string.config_tokens_available);

        ((TextView)findViewById(R.id.tvFavoriteTeamNumber)).setText(R.string.config_favorite_team);
        ((TextView)findViewById(R.id.tvRestrictedValidate)).setText(R.string.config_rework_restricted_payments);
        ((TextView)findViewById(R.id.tvRestrictedRequest)).setText(R.string.config_rework_restricted_request);
        ((TextView)findViewById(R.id.tvRestrictedMassPayments)).setText(R.string.config_rework_restricted_mass_payments);
        ((TextView)findViewById(R.id.tvRestrictedReset)).setText(R.string.config_rework_restricted_resetacc);

        automaticPaymentsText.setText(R.string.config_prizes_popup_automatic);
        deferredPaymentsText.setText(R.string.config_prizes_popup_deferred);
        ((TextView)findViewById(R.id.tvPaymentsAutomaticHelp)).setText(R.string.config_prizes_popup_info_1);
        ((TextView)findViewById(R.id.tvPaymentsDeferredHelp)).setText(R.string.config_prizes_popup_info_2);
        ((TextView)findViewById(R.id.tvPaymentsAutomaticHelpTitle)).setText(R.string.config_prizes_popup_automatic);
        ((TextView)findViewById(R.id.tvPaymentsDeferredHelpTitle)).setText(R.string.config_prizes_popup_deferred);

        titleText.setText(R.string.config);
        generalTitle.setText(R.string.config_rework_general_title);
        mydataTitle.setText(R.string.config_rework_mydata_title);
        notificationsTitle.setText(R.string.config_rework_notifications_title);
        restrictedTitle.setText(R.string.config_rework_restricted_title);
    }

    public void setHidingKeyboard(boolean time) {
        Log.e("Profile", "hiding keyboard = "+time);
        hidingKeyboard = time;
    }

    /**
     * Keeps one floating image looping: the view shows when its run starts, hides when it ends,
     * and animateImage then starts the next run for the same index.
     */
    class ImageAnimationListener implements Animation.AnimationListener {
        int animationIndex;
        EditProfileActivity activity;

        ImageAnimationListener(EditProfileActivity activity, int animationIndex){
            this.activity = activity;
            this.animationIndex = animationIndex;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            animatedImageViews.get(animationIndex).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animatedImageViews.get(animationIndex).setVisibility(View.INVISIBLE);
            activity.animateImage(animationIndex);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
