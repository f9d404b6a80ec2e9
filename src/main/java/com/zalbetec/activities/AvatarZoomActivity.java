/*
 * Shows one avatar enlarged in a popup-style window and lets the user share or import it. onCreate
 * picks the avatar source from the starting intent's extras, draws it at 210 x 263 dp through
 * AvatarNoNick, and decides which of the share and import controls appear; setupViews then sizes
 * the window to the full display width. Sharing snapshots the big-avatar layout into a bitmap,
 * saves it as a JPEG in app storage, and sends it with a text through a chooser. Importing opens
 * AvatarActivity with the avatar JSON. Touching outside the window, tapping the backdrop, or
 * pressing back closes the popup.
 */
package com.zalbetec.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.zalbetec.R;
import com.zalbetec.common.AvatarNoNick;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import app.db.AppDatabase;
import app.model.Avatar2;
import app.util.SoundPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AvatarZoomActivity extends ImmersiveAppActivity implements View.OnClickListener {
    private ImageView avatarImage;
    private String avatarJson;
    private Avatar2 avatar;
    private RelativeLayout backButton;
    private RelativeLayout zoomLayout;
    private RelativeLayout avatarContainer;
    private RelativeLayout bigAvatarLayout;
    private RelativeLayout shareButton;
    private RelativeLayout importAvatarLayout;
    private RelativeLayout importAvatarButton;
    private LoadingDialog loadingDialog;

    /**
     * Renders the big-avatar layout at its current laid-out size into a new ARGB_8888 bitmap, so
     * it must run after layout; a zero width or height makes Bitmap.createBitmap throw.
     */
    private Bitmap captureAvatarBitmap() {
        RelativeLayout relativeLayout = this.bigAvatarLayout;
        Bitmap createBitmap = Bitmap.createBitmap(relativeLayout.getWidth(), relativeLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        relativeLayout.draw(canvas);
        return createBitmap;
    }

    /**
     * The share text is share_text_1, the nick stored in AppDatabase, and share_text_2, joined by
     * single spaces.
     */
    private static String buildShareText(Activity activity) {
        Resources resources = activity.getResources();
        return resources.getString(R.string.share_text_1) + " " + new AppDatabase(activity).getNick() + " " + resources.getString(R.string.share_text_2);
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to files/external_files/Goal_<yyyyMMdd_HHmmss>.jpg
     * and returns a content URI from the FileProvider with authority <package>.fileprovider. Any
     * write failure is logged and returns null. Two shares within the same second reuse one file
     * name.
     */
    private Uri saveBitmapToUri(Activity activity, Bitmap share) {
            Uri uri = null;
            String name = "Goal_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File file = new File(getFilesDir(), "external_files");
            file.mkdir();
            File file2;
            try {
                FileOutputStream fos;
                file2 = new File(file, name + ".jpg");
                fos = new FileOutputStream(file2);
                share.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                Log.e("Error", "Exception " + e.toString());
                e.printStackTrace();
                return uri;
            }
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file2);
            return uri;
    }

    /**
     * Builds the ACTION_SEND intent. When saveBitmapToUri returns null, the intent carries only
     * the text, so the share still goes out without the image.
     */
    private Intent buildShareIntent(Activity activity) {
        Intent intent = new Intent("android.intent.action.SEND");
        String shareText = buildShareText(activity);
        Uri saveBitmapToUri = saveBitmapToUri(activity, captureAvatarBitmap());
        intent.setType("image/*");
        intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", activity.getPackageName());
        intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", activity.getComponentName());
        intent.putExtra("android.intent.extra.TEXT", shareText);
        if (saveBitmapToUri != null) {
            Log.e("Share", "Non null image");
            intent.putExtra("android.intent.extra.STREAM", saveBitmapToUri);
        }
        // The read-permission grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private void doNothing() {
    }

    /**
     * Stretches the window to the display's full width while keeping the height from
     * rlAvatarZoom's layout params, and makes taps on that layout close the popup.
     */
    private void setupViews() {
        this.zoomLayout = (RelativeLayout) findViewById(R.id.rlAvatarZoom);
        ViewGroup.LayoutParams layoutParams = this.zoomLayout.getLayoutParams();
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        getWindow().setLayout(point.x, layoutParams.height);
        this.zoomLayout.setOnClickListener(this);
    }

    /**
     * Passes the avatar JSON to AvatarActivity, with DOWNLOAD set to true.
     */
    private void openAvatarActivity() {
        Intent intent = new Intent(getApplicationContext(), AvatarActivity.class);
        intent.putExtra("AVATAR", this.avatarJson);
        intent.putExtra("DOWNLOAD", true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.activity_avatar_zoom);
        // Touches outside close the popup
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // With this flag, touches outside the window reach onTouchEvent as ACTION_OUTSIDE.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // At density 2.0, 210 x 263 dp gives 420 x 526 px.
        int avatarWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210.0f, getResources().getDisplayMetrics());
        int avatarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 263.0f, getResources().getDisplayMetrics());
        Intent mIntent = getIntent();
        Bundle bundle = mIntent.getExtras();
        this.avatarImage = (ImageView) findViewById(R.id.imAvatar);
        this.loadingDialog = new LoadingDialog(this);
        this.shareButton = (RelativeLayout) findViewById(R.id.btnShare);
        this.importAvatarLayout = (RelativeLayout) findViewById(R.id.rlImportAvatar);
        this.avatarContainer = (RelativeLayout) findViewById(R.id.rlAvatarContainer);
        this.importAvatarButton = (RelativeLayout) findViewById(R.id.btnImportAvatar);
        this.bigAvatarLayout = (RelativeLayout) findViewById(R.id.rlAvatarBig);
        this.backButton = (RelativeLayout) findViewById(R.id.btnBack);
        this.shareButton.setOnClickListener(this);
        this.importAvatarButton.setOnClickListener(this);
        this.avatarContainer.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        AvatarNoNick avatarNoNick = new AvatarNoNick(getApplicationContext());
        // Own avatar: the share button is shown and the import panel is removed from the layout.
        if (mIntent.hasExtra("AVATAR")) {
            this.shareButton.setVisibility(View.VISIBLE);
            this.importAvatarLayout.setVisibility(View.GONE);
            this.avatarJson = bundle.getString("AVATAR");
            try {
                this.avatar = new Avatar2(new JSONObject(this.avatarJson));
                avatarNoNick.setAvatarSized(this.avatar, avatarWidth, avatarHeight);
            } catch (Exception e) {
                // Unparseable JSON falls back to Avatar2(true, ""), which is also used when no
                // extra is given.
                this.avatar = new Avatar2(true, "");
                avatarNoNick.setAvatarSized(this.avatar, avatarWidth, avatarHeight);
            }
            this.avatarImage.setImageBitmap(avatarNoNick.getBitmap());
        } else if (mIntent.hasExtra("PARTICIPANT_AVATAR")) {
            try {
                this.importAvatarLayout.setVisibility(View.VISIBLE);
                this.shareButton.setVisibility(View.INVISIBLE);
                this.avatarJson = bundle.getString("PARTICIPANT_AVATAR");
                this.avatar = new Avatar2(new JSONObject(this.avatarJson));
                avatarNoNick.setAvatarSized(this.avatar, avatarWidth, avatarHeight);
            } catch (Exception e) {
                this.avatar = new Avatar2(true, "");
                avatarNoNick.setAvatarSized(this.avatar, avatarWidth, avatarHeight);
            }
            this.avatarImage.setImageBitmap(avatarNoNick.getBitmap());
        } else if (mIntent.hasExtra("PARTICIPANT_ID")) {
            String extra = mIntent.getStringExtra("PARTICIPANT_ID");
            this.importAvatarLayout.setVisibility(View.VISIBLE);
            this.shareButton.setVisibility(View.INVISIBLE);
            Bitmap bitmap = MainActivity.getCachedBitmap(extra);
            if (bitmap != null) {
                this.avatarImage.setImageBitmap(bitmap);
            }
        } else {
            this.avatarJson = "";
            this.avatar = new Avatar2(true, "");
            avatarNoNick.setAvatarSized(this.avatar, avatarWidth, avatarHeight);
            this.avatarImage.setImageBitmap(avatarNoNick.getBitmap());
        }
        // This runs after setContentView, since it looks up rlAvatarZoom.
        setupViews();
    }

    /**
     * Left empty and without calling super, so no view state is saved for restoration.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The popup_in sound plays on every resume, not only the first time the popup appears.
        SoundPlayer.playSound(this, R.raw.popup_in);
        hideSystemUi();
    }

    /**
     * Sticky immersive fullscreen: hides the status and navigation bars.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by comparing the clicked view's id with the ids of the stored
        // views.
        if (v.getId() == this.importAvatarButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_generico);
            openAvatarActivity();
            finish();
        } else if (v.getId() == this.backButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
            onBackPressed();
        } else if (v.getId() == this.shareButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_share);
            shareAvatar();
        } else if (v.getId() == this.avatarContainer.getId()) {
            // A tap on the avatar container is consumed with no effect.
            doNothing();
        } else if (v.getId() == this.zoomLayout.getId()) {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 4 = MotionEvent.ACTION_OUTSIDE: a touch outside the window closes it
        if (4 == event.getAction()) {
            // Result code 0 is RESULT_CANCELED, returned with an empty intent.
            setResult(0, new Intent());
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // super closes the activity first; the sound then plays with this activity as context.
        super.onBackPressed();
        SoundPlayer.playSound(this, R.raw.popup_out);
    }

    public void shareAvatar() {
        try {
            // Any failure while building or starting the chooser is printed and nothing is shared.
            // This includes an exception from capturing or saving the snapshot.
            startActivity(Intent.createChooser(buildShareIntent(this), getResources().getText(R.string.share_via)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
