/*
 * Shows a full-width dialog explaining that two accounts were synchronized, at level one or level
 * two. The local nick is read from AppDatabase; the remote nick and the level come from the
 * launching intent. onCreate binds the views and sizes the window, then populateText builds styled
 * segments for five text blocks and renders them bold through SpanHelper. Each block is purple
 * string resources interleaved with the two nicks in the blueAcordeon colour. Only level 2
 * switches to the level-two title and strings, while part 3.1 and the opening of part 3.2 are
 * shared. The OK button and the outer area close the popup with the normal Back behaviour.
 */
package com.zalbetec.activities.popup.behaviour;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.ArrayList;

import app.text.SpanHelper;

import app.db.AppDatabase;

/**
 * SynchronizedLevelOneActivity.
 * Display information about the synchronization of accounts.
 */
public class SynchronizedLevelOneActivity extends ImmersiveAppActivity
        implements View.OnClickListener {

    private RelativeLayout okButton;
    private RelativeLayout confirmDialog;
    private LinearLayout confirmDialogContent;

    private TextView titleView;
    private TextView part1View;
    private TextView part2View;
    private TextView part31View;
    private TextView part32View;
    private TextView part4View;

    /**
     * localNick comes from AppDatabase and remoteNick from the "nick" intent extra. Both are set
     * in onCreate before populateText reads them.
     */
    private String localNick;
    private String remoteNick;
    /**
     * The initial 1 is overwritten in onCreate by the "level" extra, which itself defaults to 1
     * when absent.
     */
    private int level = 1;

    /**
     * The font for our texts
     */
    private void applyTypeface() {
        Typeface typeface;
        try {
            // The font is loaded once and shared by the five body views; the title keeps its own
            // font. If creating or applying it throws, the error is logged and any view not yet
            // reached keeps its default typeface.
            typeface=Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            part1View.setTypeface(typeface);
            part2View.setTypeface(typeface);
            part31View.setTypeface(typeface);
            part32View.setTypeface(typeface);
            part4View.setTypeface(typeface);
        }
        catch(Exception e) {
            Log.e("Typeface","Exc. caught");
        }
    }

    /**
     * Must run after the views are bound and the nicks and level are set. For example, at level 1
     * the part 1 segments are text 1_1 plus a space, the local nick plus a space, text 1_2 plus a
     * space, the remote nick, then text 1_3.
     */
    private void populateText() {
        applyTypeface();

        ArrayList<SpanHelper.StyledSegment> part1 = new ArrayList<SpanHelper.StyledSegment>();
        ArrayList<SpanHelper.StyledSegment> part2 = new ArrayList<SpanHelper.StyledSegment>();
        ArrayList<SpanHelper.StyledSegment> part31 = new ArrayList<SpanHelper.StyledSegment>();
        ArrayList<SpanHelper.StyledSegment> part32 = new ArrayList<SpanHelper.StyledSegment>();
        ArrayList<SpanHelper.StyledSegment> part4 = new ArrayList<SpanHelper.StyledSegment>();

        // Step 3.2 dynamic
        part32.add(new SpanHelper.StyledSegment(getString(R.string.synchronized_level_one_3_2_1) + " ", R.color.purple, null));
        // These two segments open part 3.2 for both levels. The level branch below appends its
        // closing 3_2_2 text after them, so they must be added before the branch.
        part32.add(new SpanHelper.StyledSegment(remoteNick + " ", R.color.blueAcordeon, null));


        int resID;
        String title;
        // Only exactly 2 selects the level-two strings; 1, 0 or any other value shows the
        // level-one texts.
        if (level != 2) {
            title = getString(R.string.synchronized_level_one_title);
            resID = R.string.synchronized_level_one_1_1;

            part1.add(new SpanHelper.StyledSegment(getString(resID) + " ", R.color.purple, null));
            part1.add(new SpanHelper.StyledSegment(localNick + " ", R.color.blueAcordeon, null));

            resID = R.string.synchronized_level_one_1_2;
            part1.add(new SpanHelper.StyledSegment(getString(resID) + " ", R.color.purple, null));
            // No space is added after the remote nick, so text 1_3 follows it directly.
            part1.add(new SpanHelper.StyledSegment(remoteNick, R.color.blueAcordeon, null));

            resID = R.string.synchronized_level_one_1_3;
            part1.add(new SpanHelper.StyledSegment(getString(resID), R.color.purple, null));

            part2.add(new SpanHelper.StyledSegment(getString(R.string.synchronized_level_one_2), R.color.purple, null));

            part32.add(new SpanHelper.StyledSegment(getString(R.string.synchronized_level_one_3_2_2), R.color.purple, null));

            part4.add(new SpanHelper.StyledSegment(getString(R.string.synchronized_level_one_4), R.color.purple, null));
        } else {
            // Sync Level 2
            title = getString(R.string.synchronized_level_two_title);
            resID = R.string.synchronized_level_two_1_1;

            part1.add(new SpanHelper.StyledSegment(getString(resID) + " ", R.color.purple, null));
            part1.add(new SpanHelper.StyledSegment(localNick + " ", R.color.blueAcordeon, null));

            resID = R.string.synchronized_level_two_1_2;
            part1.add(new SpanHelper.StyledSegment(getString(resID) + " ", R.color.purple, null));
            part1.add(new SpanHelper.StyledSegment(remoteNick, R.color.blueAcordeon, null));

            resID = R.string.synchronized_level_two_1_3;
            part1.add(new SpanHelper.StyledSegment(getString(resID), R.color.purple, null));

            part2.add(new SpanHelper.StyledSegment(getString(R.string.synchronized_level_two_2), R.color.purple, null));

            part32.add(new SpanHelper.StyledSegment(getString(R.string.synchronized_level_two_3_2_2), R.color.purple, null));

            part4.add(new SpanHelper.StyledSegment(getString(R.string.synchronized_level_two_4), R.color.purple, null));
        }

        // common
        part31.add(new SpanHelper.StyledSegment(getString(R.string.synchronized_level_one_3_1), R.color.purple, null));

        // Set texts
        titleView.setText(title);
        // Each segment list fills the view of the same part, and all five calls pass null as the
        // third argument.
        SpanHelper.setBoldStyledText(this, part1View, null, part1);
        SpanHelper.setBoldStyledText(this, part2View, null, part2);
        SpanHelper.setBoldStyledText(this, part31View, null, part31);
        SpanHelper.setBoldStyledText(this, part32View, null, part32);
        SpanHelper.setBoldStyledText(this, part4View, null, part4);
    }

    /**
     * Resize dialog
     */
    private void resizeDialog() {
        // The height keeps the dialog's inflated layout value while the width is the full display
        // width, the same sizing as the other popups.
        ViewGroup.LayoutParams params = confirmDialog.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = params.height;

        getWindow().setLayout(width, height);
    }

    /**
     * On back pressed close this popup.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * OnClick override for the buttons
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The OK button and the outer area both close. confirmDialogContent has a listener but no
        // branch here, so taps on the dialog body are consumed and do nothing.
        if (viewId == okButton.getId() || viewId == confirmDialog.getId()) {
            onBackPressed();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronized_level_one);

        titleView = findViewById(R.id.tvTitle);
        part1View = findViewById(R.id.tv_synchronized_level_one_1);
        part2View = findViewById(R.id.tv_synchronized_level_one_2);
        part31View = findViewById(R.id.tv_synchronized_level_one_3_1);
        part32View = findViewById(R.id.tv_synchronized_level_one_3_2);
        part4View = findViewById(R.id.tv_synchronized_level_one_4);

        okButton = findViewById(R.id.btnOk);
        confirmDialog = findViewById(R.id.rlConfirmDialog);
        confirmDialogContent = findViewById(R.id.rlConfirmDialogContent);

        confirmDialog.setOnClickListener(this);
        confirmDialogContent.setOnClickListener(this);

        okButton.setOnClickListener(this);
        // resizeDialog only needs the inflated layout params, so it can run before the text is
        // filled.
        resizeDialog();

        Intent intent = getIntent();
        AppDatabase db = new AppDatabase(this);

        localNick = db.getNick();
        remoteNick = intent.getStringExtra("nick");
        // A missing "level" extra gives 1; the nicks and level read here are all consumed by
        // populateText on the next call.
        level = intent.getIntExtra("level", 1);

        populateText();
    }
}
