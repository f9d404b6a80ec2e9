/*
 * Shows a hint popup with four avatar images and a message chosen from the intent. onCreate fills
 * the avatars one after another, sharing a list of the image ids used so far between the picks. It
 * then shows either a predefined message selected by the CODE extra or, with no code, the raw TEXT
 * extra in a second text view. The close button plays a sound and returns RESULT_OK.
 */
package com.zalbetec.activities.popup.faq;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.ArrayList;

import app.limits.AvatarImage;

import app.util.AvatarPicker;
import app.util.SoundPlayer;

public class ClueActivity extends ImmersiveAppActivity {

    /**
     * Read from the CODE extra in onCreate and used only there to pick the message.
     */
    private String clueCode;
    private RelativeLayout btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clue);
        btnClose = (RelativeLayout)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(ClueActivity.this, R.raw.boton_tipo_1);
                setResult(RESULT_OK);
                finish();
            }
        });

        final ImageView imAvatar1 = (ImageView) findViewById(R.id.imAvatar0);
        final ImageView imAvatar2 = (ImageView) findViewById(R.id.imAvatar1);
        final ImageView imAvatar3 = (ImageView) findViewById(R.id.imAvatar2);
        final ImageView imAvatar4 = (ImageView) findViewById(R.id.imAvatar3);

        // Collects the ids of avatars already placed; each pick receives the list, and each id is
        // added before the next pick, so later calls see all earlier ones.
        final ArrayList<Integer> imageIds = new ArrayList<Integer>();

        final Resources res = getResources();
        final String packageName = getPackageName();

        // 150 by 180 density-independent pixels are converted to pixels and truncated, for example
        // 300 by 360 on a screen with density 2.0.
        final int maxPixelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, res.getDisplayMetrics());
        final int maxPixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, res.getDisplayMetrics());

        final AvatarImage aImage1 = AvatarPicker.randomUniqueAvatar(res, packageName, maxPixelWidth, maxPixelHeight, imageIds);
        imageIds.add(aImage1.id);
        imAvatar1.setImageBitmap(aImage1.bitmap);

        final AvatarImage aImage2 = AvatarPicker.randomUniqueAvatar(res, packageName, maxPixelWidth, maxPixelHeight, imageIds);
        imageIds.add(aImage2.id);
        imAvatar2.setImageBitmap(aImage2.bitmap);

        final AvatarImage aImage3 = AvatarPicker.randomUniqueAvatar(res, packageName, maxPixelWidth, maxPixelHeight, imageIds);
        imageIds.add(aImage3.id);
        imAvatar3.setImageBitmap(aImage3.bitmap);


        final AvatarImage aImage4 = AvatarPicker.randomUniqueAvatar(res, packageName, maxPixelWidth, maxPixelHeight, imageIds);
        imageIds.add(aImage4.id);
        imAvatar4.setImageBitmap(aImage4.bitmap);

        final TextView tvClue = (TextView) findViewById(R.id.tvClue);
        final TextView tvClueNoCaps = (TextView) findViewById(R.id.tvClueNoCaps);

        final Intent intent = getIntent();
        clueCode = intent.getStringExtra("CODE");

        // With a code the upper-case view is used; an unknown code leaves that view visible with
        // the layout's own text.
        if(clueCode != null) {
            tvClue.setVisibility(View.VISIBLE);
            tvClueNoCaps.setVisibility(View.GONE);

            if(clueCode.equals("ALONE")) {
                tvClue.setText(getResources().getString(R.string.clueAlone).toUpperCase());
            } else if(clueCode.equals("NOT_ALONE")) {
                tvClue.setText(getResources().getString(R.string.clueNotAlone).toUpperCase());
            } else if(clueCode.equals("ORGANIZER")) {
                tvClue.setText(getResources().getString(R.string.clueOrganizer).toUpperCase());
            } else if(clueCode.equals("BEGIN")) {
                tvClue.setText(getResources().getString(R.string.clueStart).toUpperCase());
            } else if(clueCode.equals("AVATAR")) {
                // The avatar message is the only one not converted to upper case.
                tvClue.setText(getResources().getString(R.string.change_avatar));
            }
        } else {
            tvClue.setVisibility(View.GONE);
            tvClueNoCaps.setVisibility(View.VISIBLE);
            // Without a code the TEXT extra is shown as given, with no case change.
            tvClueNoCaps.setText(intent.getStringExtra("TEXT"));
        }
    }
}
