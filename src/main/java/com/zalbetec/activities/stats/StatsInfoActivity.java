/*
 * Shows one of two explanation panels, picked in onCreate by whether the launching intent has a
 * "winner" extra. onCreate binds every view and hides both layouts, then calls showWinners or
 * showStats. Each of those makes its own layout visible, sets the title, and fills its text views
 * with spannable text built from colored string resources and inline drawable icons. The inline
 * icons use ImageSpan subclasses whose draw override moves the drawable by a fraction of the font
 * descent so it sits near the baseline instead of on the line bottom. The OK button plays a sound
 * and goes back.
 */
package com.zalbetec.activities.stats;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.text.SpanHelper;
import app.util.SoundPlayer;

/**
 * Handles its own clicks; onClick only reacts to the OK button.
 */
public class StatsInfoActivity extends ImmersiveAppActivity implements View.OnClickListener{
    /**
     * All view fields are bound in onCreate before either show method runs; the show methods read
     * them without null checks.
     */
    private RelativeLayout okButton;
    private TextView titleView;
    private TextView stats25View;
    private TextView stats26View;
    private TextView stats33View;
    private LinearLayout winnersLayout;
    private LinearLayout statsLayout;
    private TextView topView;
    private TextView historicView;

    /**
     * Returns four spaces. When the drawable is non-null, the first three spaces are covered by a
     * square icon 1.4 times the target view's line height, so the fourth space stays as a gap
     * after the icon. For example, a line height of 40 px gives bounds of 56 by 56, because
     * (int)(40 * 1.4) is 56. A null drawable gives back four plain spaces.
     */
    private SpannableString createImageSpan(Drawable pieceImage, TextView element){
        SpannableString spanText = new SpannableString("    "); // width of the Image
        double imageSize = 1.4;
        if(pieceImage != null) {
            // Bounds are taken from element's current line height, so the icon scales with that
            // view's text size.
            pieceImage.setBounds(0, 0, (int) (element.getLineHeight() * imageSize), (int) (element.getLineHeight() * imageSize));
            ImageSpan imageSpan = new ImageSpan(pieceImage,ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable b = getDrawable();
                    // save and restore keep the translation local to this icon, so text drawn
                    // after the span is not moved.
                    canvas.save();
                    // bottom minus the drawable height puts the icon's bottom on the line bottom;
                    // the descent term then lifts it. The compound subtraction truncates back to
                    // int: bottom 100, height 56 and descent 10 give 44 - 5.26, which becomes 38.
                    int transY = (bottom - b.getBounds().bottom);
                    transY -= paint.getFontMetricsInt().descent/1.9;
                    canvas.translate(x, transY);
                    b.draw(canvas);
                    canvas.restore();
                }
            };
            // The span covers indexes 0 to 3, exclusive of 3, which is the three-space image area
            // described above.
            spanText.setSpan(imageSpan, 0, spanText.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return spanText;
    }

    /**
     * Fills three text views in the stats layout. Each one is a SpannableStringBuilder that joins
     * text pieces and icon pieces in display order.
     */
    private void showStats(){
        statsLayout.setVisibility(View.VISIBLE);
        titleView.setText(R.string.stats_info_title);

        // 2_5
        SpannableStringBuilder mention = new SpannableStringBuilder();
        SpannableString mentionOne = new SpannableString(getString(R.string.stats_info_2_5_1)+" ");
        SpannableString mentionAnd = new SpannableString(getString(R.string.stats_info_2_5_2)+" ");
        SpannableString mentionTwo = new SpannableString("    ");

        // Only the text pieces get the purple color span; the icon pieces carry no color span.
        mentionOne.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.purple)), 0, mentionOne.length(), 0);
        mentionAnd.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.purple)), 0, mentionAnd.length(), 0);

        Drawable percentageImage = ContextCompat.getDrawable(this, R.drawable.btn_percentage_fixed);
        if(percentageImage != null) {
            // This icon is sized by hand at 1.5 times the line height instead of through
            // createImageSpan, so it comes out slightly larger than the other icons.
            percentageImage.setBounds(0, 0, (int) (stats25View.getLineHeight() * 1.5), (int) (stats25View.getLineHeight() * 1.5));
            ImageSpan imageSpan = new ImageSpan(percentageImage,ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable b = getDrawable();
                    canvas.save();
                    int transY = (bottom - b.getBounds().bottom);
                    // descent and 2 are both int, so this is integer division: a descent of 10
                    // lifts the icon by 5 px, and a descent of 1 lifts it by 0.
                    transY -= paint.getFontMetricsInt().descent/2;
                    canvas.translate(x, transY);
                    b.draw(canvas);
                    canvas.restore();
                }
            };
            mentionTwo.setSpan(imageSpan, 0, mentionTwo.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // The order is text, icon, then the second text, so the icon appears between the two
        // phrases.
        mention.append(mentionOne);
        mention.append(mentionTwo);
        mention.append(mentionAnd);
        this.stats25View.setText(mention);
        // end of 2_5

        // 2_6
        SpannableStringBuilder mention26 = new SpannableStringBuilder();
        SpannableString mention261 = new SpannableString(getString(R.string.stats_info_2_6_1)+" ");
        // Each icon is sized against stats26View's line height, so they all match that view's
        // text.
        SpannableString mention261Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hitscore), stats26View);

        SpannableString mention262 = new SpannableString(getString(R.string.stats_info_2_6_2)+" ");
        SpannableString mention262Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hitdiff), stats26View);

        SpannableString mention263 = new SpannableString(getString(R.string.stats_info_2_6_3)+" ");
        SpannableString mention263Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hitgoals_winner), stats26View);
        SpannableString mention2631 = new SpannableString(getString(R.string.stats_info_2_6_3)+" ");
        SpannableString mention2631Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hitgoals_total), stats26View);
        SpannableString mention2632 = new SpannableString(getString(R.string.stats_info_2_6_3)+" ");
        SpannableString mention2632Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hit1x2), stats26View);
        
        // The leading blank line starts a new paragraph, so each group of text and icon pairs
        // below is separated by an empty line.
        SpannableString mention264 = new SpannableString("\n\n"+getString(R.string.stats_info_2_6_1)+" ");
        SpannableString mention2641Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hitdiff), stats26View);
        SpannableString mention265 = new SpannableString(getString(R.string.stats_info_2_6_2)+" ");
        SpannableString mention2651Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hit1x2), stats26View);
        SpannableString mention266 = new SpannableString("\n\n"+getString(R.string.stats_info_2_6_1)+" ");
        SpannableString mention2661Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hitgoals_winner), stats26View);
        SpannableString mention267 = new SpannableString(getString(R.string.stats_info_2_6_2)+" ");
        SpannableString mention2671Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hit1x2), stats26View);
        SpannableString mention268 = new SpannableString("\n\n"+getString(R.string.stats_info_2_6_1)+" ");
        SpannableString mention2681Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hitgoals_total), stats26View);
        SpannableString mention269 = new SpannableString(getString(R.string.stats_info_2_6_2)+" ");
        SpannableString mention2691Icon = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_participant_hit1x2), stats26View);
         
        // The append order sets the layout: a first paragraph of five text and icon pairs, then
        // three paragraphs of two pairs each.
        mention26.append(mention261);
        mention26.append(mention261Icon); 
        mention26.append(mention262);
        mention26.append(mention262Icon); 
        mention26.append(mention263);
        mention26.append(mention263Icon); 
        mention26.append(mention2631);
        mention26.append(mention2631Icon); 
        mention26.append(mention2632);
        mention26.append(mention2632Icon);

        mention26.append(mention264);
        mention26.append(mention2641Icon);  
        mention26.append(mention265);
        mention26.append(mention2651Icon);

        mention26.append(mention266);
        mention26.append(mention2661Icon);  
        mention26.append(mention267);
        mention26.append(mention2671Icon);
            
        mention26.append(mention268);
        mention26.append(mention2681Icon);  
        mention26.append(mention269);
        mention26.append(mention2691Icon);

        this.stats26View.setText(mention26);

        // Builds a line made of a title, the won icon, a " / " separator and the lost icon. The
        // title and separator are purple; the icons are not colored.
        SpannableStringBuilder mention33 = new SpannableStringBuilder();
        SpannableString mention33T = new SpannableString(getString(R.string.stats_info_3_3)+" ");
        SpannableString mention33Sep = new SpannableString(" / ");
        SpannableString mention33Won = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_escenario_ficha_duel_won), stats33View);
        SpannableString mention33Lost = createImageSpan(ContextCompat.getDrawable(this, R.drawable.ic_escenario_ficha_duel_lost), stats33View);
        mention33T.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.purple)), 0, mention33T.length(), 0);
        mention33Sep.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.purple)), 0, mention33Sep.length(), 0);

        mention33.append(mention33T);
        mention33.append(mention33Won);
        mention33.append(mention33Sep);
        mention33.append(mention33Lost);

        this.stats33View.setText(mention33);

    }

    /**
     * Fills the two text views of the winners layout with the same pattern in each: colored text,
     * an image, then more colored text. Each piece is built by SpanHelper.
     */
    private void showWinners(){
        winnersLayout.setVisibility(View.VISIBLE);
        titleView.setText(R.string.stats_winners_info_title);

        Resources resources = this.getResources();

        // Historic
        SpannableStringBuilder mentionHistoric = new SpannableStringBuilder();
        SpannableString mentionHistoric1 = SpanHelper.createColoredText(this, getString(R.string.stats_winners_info_historic_1)+" ", R.color.purple);
        // The first text ends with a space and the second starts with one, so the image has a
        // space on both sides.
        SpannableString mentionHistoricImage = SpanHelper.createLargeImageSpan(resources.getDrawable(R.drawable.ic_main_header_dedo), historicView);
        SpannableString mentionHistoric2 = SpanHelper.createColoredText(this, " "+getString(R.string.stats_winners_info_historic_2), R.color.purple);
        mentionHistoric.append(mentionHistoric1);
        mentionHistoric.append(mentionHistoricImage);
        mentionHistoric.append(mentionHistoric2);
        this.historicView.setText(mentionHistoric);

        // Top
        SpannableStringBuilder mentionTop = new SpannableStringBuilder();
        SpannableString mentionTop1 = SpanHelper.createColoredText(this, getString(R.string.stats_winners_info_top_4_1)+" ", R.color.purple);
        // The same drawable resource is fetched again and passed with topView, so this image is
        // sized for that view instead of reusing the historic one.
        SpannableString mentionTopImage = SpanHelper.createLargeImageSpan(resources.getDrawable(R.drawable.ic_main_header_dedo), topView);
        SpannableString mentionTop2 = SpanHelper.createColoredText(this, " "+getString(R.string.stats_winners_info_top_4_2), R.color.purple);
        mentionTop.append(mentionTop1);
        mentionTop.append(mentionTopImage);
        mentionTop.append(mentionTop2);
        this.topView.setText(mentionTop);
    }

    /**
     * Compares ids against okButton, so clicks from any other view are ignored.
     */
    @Override
    public void onClick(View view) {
        int idSelected = view.getId();
        if(idSelected == okButton.getId()){
            // The sound is played with the application context, and then the screen closes through
            // the normal back handling.
            SoundPlayer.playSound(getApplicationContext(),R.raw.btn_ok);
            this.onBackPressed();
        }
    }
    
    /**
     * Views must be bound before the branch at the end, because both show methods use them right
     * away. Both layouts start GONE, so only the one the chosen method reveals is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_info);
        okButton = (RelativeLayout) this.findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);

        winnersLayout = (LinearLayout) this.findViewById(R.id.lyWinners);
        this.statsLayout = (LinearLayout) this.findViewById(R.id.lyStats);
        statsLayout.setVisibility(View.GONE);
        winnersLayout.setVisibility(View.GONE);
        titleView = (TextView) this.findViewById(R.id.tvTitle);
        this.stats25View = (TextView) this.findViewById(R.id.tv_stats_info_2_5);
        stats26View = (TextView) this.findViewById(R.id.tv_stats_info_2_6);
        stats33View = (TextView) this.findViewById(R.id.tv_stats_info_3_3);

        this.historicView = (TextView) findViewById(R.id.tv_stats_winners_info_historic);
        this.topView = (TextView) findViewById(R.id.tv_stats_winners_info_top);

        Intent intent = getIntent();
        // Only the presence of the extra matters; its value is never read.
        if(intent.hasExtra("winner")){
            showWinners();
        } else {
            showStats();
        }
    }
}
