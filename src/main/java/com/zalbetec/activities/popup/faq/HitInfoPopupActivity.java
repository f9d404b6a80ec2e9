/*
 * Shows an information popup that either explains the scoring rules for a prediction or shows a
 * scorers panel, depending on whether the launching intent carries a "hitScorers" extra. onCreate
 * inflates the layout, binds and wires the views, stretches the window to the full screen width,
 * and then fills one of the two panels while hiding the other. The rules panel text is built from
 * string resources split into pieces and coloured alternately purple and orange. A tap on the
 * dimmed outer area or on the OK button plays a click sound and goes back, while a tap inside the
 * content area does nothing.
 */
package com.zalbetec.activities.popup.faq;

import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

public class HitInfoPopupActivity extends ImmersiveAppActivity implements View.OnClickListener{

    //Hit Criteria
    private TextView criteriaPoint1View;
    private TextView criteriaPoint2View;
    private TextView criteriaPoint2BisView;
    private TextView criteriaPoint2Bis2View;
    private TextView criteriaPoint3View;
    private TextView criteriaPoint4View;

    /**
     * Outer popup area; clicking it dismisses, like the OK button.
     */
    private RelativeLayout popupLayout;
    private RelativeLayout popupContentLayout;
    private RelativeLayout okButtonLayout;

    /**
     * Two mutually exclusive panels: showRules and showHitScorers each make one VISIBLE and the
     * other GONE.
     */
    private LinearLayout porraLayout;
    private LinearLayout scorersLayout;

    /**
     * Must run before fitWindowToScreenWidth, showRules or showHitScorers, since those use the
     * fields set here. Registering a listener on the content layout makes it clickable, so a tap
     * inside the card is consumed there and does not reach popupLayout, which would close the
     * popup.
     */
    private void bindViews(){
        porraLayout = (LinearLayout) findViewById(R.id.lyHitPorra);
        scorersLayout = (LinearLayout) findViewById(R.id.lyHitScorers);

        popupLayout = (RelativeLayout)findViewById(R.id.rlPointsPopupInfoHit);
        popupContentLayout = (RelativeLayout)findViewById(R.id.rlPointsPopupInfoHitContent);
        okButtonLayout = (RelativeLayout)findViewById(R.id.btnOkPopupInfoHit);

        popupLayout.setOnClickListener(this);
        popupContentLayout.setOnClickListener(this);
        okButtonLayout.setOnClickListener(this);

        criteriaPoint1View = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_1);
        criteriaPoint2View = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_2);
        criteriaPoint2BisView = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_2_bis);
        criteriaPoint2Bis2View = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_2_bis_2);
        criteriaPoint3View = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_3);
        criteriaPoint4View = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_4);
    }

    /**
     * Target for taps inside the content; doing nothing here keeps the popup open.
     */
    private void onContentTapped(){}

    /**
     * Display.getSize is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private void fitWindowToScreenWidth(){
        ViewGroup.LayoutParams params = popupLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        getWindow().setLayout(width, params.height);
    }

    /**
     * Each criterion is assembled the same way: load string pieces, append a trailing space to
     * most, give each whole piece a foreground colour span (purple, orange, purple, ...), then
     * concatenate into a builder and set it on the TextView. For example, pieces "Win" and "3
     * points" become "Win 3 points " with "Win " purple and "3 points " orange. The span covers
     * the added space as well, and flag 0 is passed for the span flags.
     */
    private void showRules(){
        this.porraLayout.setVisibility(View.VISIBLE);
        this.scorersLayout.setVisibility(View.GONE);

        //Regla premio
        SpannableStringBuilder str1 = new SpannableStringBuilder();
        SpannableString str2 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_1_1) + " ");
        SpannableString str3 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_1_2) + " ");

        str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str2.length(), 0);
        str3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str3.length(), 0);

        str1.append(str2);
        str1.append(str3);
        criteriaPoint1View.setText(str1);

        //Regla sistema1
        SpannableStringBuilder str1s1 = new SpannableStringBuilder();
        SpannableString str2s1 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_1) + " ");
        SpannableString str3s1 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_2) + " ");

        str2s1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str2s1.length(), 0);
        str3s1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str3s1.length(), 0);

        str1s1.append(str2s1);
        str1s1.append(str3s1);
        criteriaPoint2View.setText(str1s1);

        //Regla Bis sistema1
        SpannableStringBuilder str1sb1 = new SpannableStringBuilder();
        SpannableString str2sb1 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_1_bis) + " ");
        SpannableString str3sb1 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_2_bis) + " ");
        SpannableString str4sb1 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_3_bis) + " ");
        SpannableString str5sb1 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_4_bis) + " ");

        str2sb1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str2sb1.length(), 0);
        str3sb1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str3sb1.length(), 0);
        str4sb1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str4sb1.length(), 0);
        str5sb1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str5sb1.length(), 0);

        str1sb1.append(str2sb1);
        str1sb1.append(str3sb1);
        str1sb1.append(str4sb1);
        str1sb1.append(str5sb1);
        criteriaPoint2BisView.setText(str1sb1);

        //Regla Bis2 sistema1
        SpannableStringBuilder str1sb2 = new SpannableStringBuilder();
        SpannableString str2sb2 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_1_bis_2) + " ");
        SpannableString str3sb2 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_2_bis_2) + " ");
        SpannableString str4sb2 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_3_bis_2) + " ");
        SpannableString str5sb2 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_4_bis_2) + " ");

        str2sb2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str2sb2.length(), 0);
        str3sb2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str3sb2.length(), 0);
        str4sb2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str4sb2.length(), 0);
        str5sb2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str5sb2.length(), 0);

        str1sb2.append(str2sb2);
        str1sb2.append(str3sb2);
        str1sb2.append(str4sb2);
        str1sb2.append(str5sb2);
        criteriaPoint2Bis2View.setText(str1sb2);

        //Regla sistema2
        SpannableStringBuilder str1s2 = new SpannableStringBuilder();
        SpannableString str2s2 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_3_1) + " ");
        SpannableString str3s2 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_3_2) + " ");
        SpannableString str4s2 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_3_3) + " ");
        SpannableString str5s2 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_3_4));
        SpannableString str6s2 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_3_5));

        str2s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str2s2.length(), 0);
        str3s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str3s2.length(), 0);
        str4s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str4s2.length(), 0);
        str5s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str5s2.length(), 0);
        str6s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str6s2.length(), 0);

        str1s2.append(str2s2);
        str1s2.append(str3s2);
        str1s2.append(str4s2);
        str1s2.append(str5s2);
        str1s2.append(str6s2);
        criteriaPoint3View.setText(str1s2);

        //Regla sistema3
        SpannableStringBuilder str1s3 = new SpannableStringBuilder();
        SpannableString str2s3 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_4_1) + " ");
        SpannableString str3s3 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_4_2) + " ");
        SpannableString str4s3 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_4_3) + " ");
        SpannableString str5s3 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_4_4));
        SpannableString str6s3 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_4_5));

        str2s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str2s3.length(), 0);
        str3s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str3s3.length(), 0);
        str4s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str4s3.length(), 0);
        str5s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str5s3.length(), 0);
        str6s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, str6s3.length(), 0);

        str1s3.append(str2s3);
        str1s3.append(str3s3);
        str1s3.append(str4s3);
        str1s3.append(str5s3);
        str1s3.append(str6s3);
        criteriaPoint4View.setText(str1s3);
    }

    /**
     * Only toggles visibility; the scorers panel content comes from the layout itself.
     */
    private void showHitScorers(){
        this.porraLayout.setVisibility(View.GONE);
        this.scorersLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == this.popupContentLayout.getId()){
            onContentTapped();
        }
        else if(v.getId() == this.popupLayout.getId() || v.getId() == this.okButtonLayout.getId()){
            // The sound is started before going back, so it is requested while the activity is
            // still in front.
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hit_info_popup);

        bindViews();
        fitWindowToScreenWidth();

        // Only the presence of the extra matters; its value is never read. Without it the rules
        // panel is shown.
        if (getIntent().hasExtra("hitScorers")){
            showHitScorers();
        }
        else{
            showRules();
        }
    }
}
