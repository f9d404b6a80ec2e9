/*
 * Shows one translucent popup activity that can act as a plain OK or yes/no confirmation, an
 * animated message card, or one of several step-by-step help overlays. The mode is chosen in
 * onCreate from which Intent extras are present. onCreate binds every view, hides the optional
 * ones, shows the buttons, text and help layout for the requested mode, then stretches the window
 * to the full display width. Taps go through onClick, which sets the result code and routes into
 * onBackPressed; that method either advances a multi-step help screen or plays an arrow hint and
 * delays closing, and exitActivity does the actual finish. The flags exitStarted and finishStarted
 * are shared by these paths, so repeated taps or back presses do not schedule a second delayed
 * exit or call finish twice.
 */
package com.zalbetec.activities.popup.confirm;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.PorraListAdapter;
import app.db.AppDatabase;
import app.model.PorraMatch;
import app.text.SpanHelper;
import app.util.AppConstants;
import app.util.SoundPlayer;

import com.zalbetec.R;
import com.zalbetec.activities.popup.info.NotificationSavedActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.anim.AnimationHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmLightBluePopupActivity extends ImmersiveAppActivity implements View.OnClickListener {
    private RelativeLayout okButton;
    private RelativeLayout yesButton;
    private RelativeLayout noButton;
    private RelativeLayout arrowsPointsButton;
    private RelativeLayout arrowsWinnerButton;
    private Button burgerButton;
    private Button infoMainButton;
    private RelativeLayout infoRankingButton;
    private View infoDuelView;
    private RelativeLayout infoDuelListLayout;
    private RelativeLayout infoScenarioLayout;
    private RelativeLayout infoMainLayout;
    private RelativeLayout okTextButton;
    private RelativeLayout playStoreButton;
    private RelativeLayout helpBurgerLayout;
    private RelativeLayout confirmDialogLayout;
    private LinearLayout confirmDialogContent;
    private View darkBackgroundView;
    private RelativeLayout helpMainLayout;
    private RelativeLayout helpMain2Layout;
    private RelativeLayout helpMain3Layout;
    private RelativeLayout helpMain4Layout;
    private LinearLayout mainLayout2;
    private LinearLayout animatedPopupLayout;
    private LinearLayout tournamentsLayout;
    private RelativeLayout helpScenarioCriteriaLayout;
    private RelativeLayout helpArrowsPointsLayout;
    private RelativeLayout helpArrowsWinnerLayout;
    private RelativeLayout helpRankingLayout;
    private RelativeLayout helpDuelLayout;
    private RelativeLayout helpDuelListLayout;
    private RelativeLayout helpScenarioLayout;
    private RelativeLayout chatDuelInfoLayout;
    private TextView titleText;
    private TextView messageText;
    private TextView animatedText1;
    private TextView animatedText2;
    private TextView animatedText3;
    private TextView animatedText4;
    private TextView tournamentTitle1;
    private TextView tournamentTitle2;
    private TextView tournamentTitle3;
    private TextView chatDuelText1;
    private TextView chatDuelText2;
    private TextView chatDuelText3;
    private TextView chatDuelText4;
    private TextView extraText;
    private TextView helpBurgerArrowText;
    private TextView helpMainArrowText;
    private TextView helpMainArrowText2;
    private TextView helpMainArrowText3;
    private TextView helpMainArrowText4;
    private TextView helpScenarioCriteriaText;
    private TextView helpRankingArrowText;
    private TextView helpDuelArrowText1;
    private TextView helpDuelArrowText2;
    private TextView helpDuelListArrowText1;
    private TextView helpDuelListArrowText2;
    private TextView helpScenarioText1;
    private TextView helpScenarioText2;
    private TextView helpArrowsWinnerText;
    private TextView helpArrowsPointsText;
    private ListView ongoingList;
    private ArrayList<PorraMatch> ongoingItems;
    private PorraListAdapter ongoingAdapter;
    private ImageView helpScenarioArrowImage;
    private ImageView topLogoImage;
    private View helpDuelArrowView;
    private View helpDuelListArrowView;
    private View mainTopMarginView;
    /**
     * Read from the animationExit extra. When true, the generic close path in onBackPressed plays
     * an arrow hint on the visible card and finishes only after the hint's duration.
     */
    private boolean animateOnExit = false;
    /**
     * Read from accept_is_yes. It makes the OK button, and taps on the dialog or dark background,
     * report result 1 instead of 0.
     */
    private boolean acceptIsYes = false;
    /**
     * True when the STRATEGOAL_NOTIFICATION_DISABLE extra is present. It is only read in
     * openNotificationSaved, and only after a yes-type tap.
     */
    private boolean strategoalNotificationDisabled = false;
    /**
     * Text passed on to the follow-up activity after a yes-type close. An empty string means no
     * TEXT extra is sent.
     */
    private String textAfterCloseYes = "";
    /**
     * Text passed on after a close that was not a yes-type tap. It may be null when
     * TEXT_AFTER_CLOSE_YES was supplied without TEXT_AFTER_CLOSE_NO, so it is null-checked before
     * use.
     */
    private String textAfterCloseNo = "";
    /**
     * Set only when TEXT_AFTER_CLOSE_YES is present. It gates whether exitActivity opens the
     * follow-up activity at all.
     */
    private boolean hasTextAfterClose = false;
    /**
     * Set by the yes-type branch of onClick before it calls onBackPressed. It selects which
     * after-close text openNotificationSaved forwards.
     */
    private boolean yesClicked = false;
    /**
     * Set on the first back press that leaves the first main intro step. That press returns early
     * instead of continuing to the close checks.
     */
    boolean helpMainBackPressed = false;
    /**
     * Set when an arrow-hint exit has been scheduled. Later back presses then skip scheduling
     * another hint and delayed exit.
     */
    private boolean exitStarted = false;
    /**
     * Guards finish so that a delayed exit and a direct exit cannot both finish the activity.
     */
    private boolean finishStarted = false;

    /**
     * Shows the points help overlay without the OK button. It fills the four score boxes from the
     * userLocalScore, userVisitorScore, userLocalScoreHalf and userVisitorScoreHalf extras, which
     * are read as strings.
     */
    private void showArrowPointsHelp(Intent intent) {
        okButton.setVisibility(View.GONE);
        showDarkBackground();

        setDimboFont(helpArrowsPointsText);
        helpArrowsPointsLayout.setVisibility(View.VISIBLE);
        helpArrowsPointsText.setText(R.string.arrow_popup_points);

        TextView tvLocalScoreSelf = ((TextView) findViewById(R.id.tvLocalScoreSelf));
        TextView tvLocalScoreHalfSelf = ((TextView) findViewById(R.id.tvLocalScoreHalfSelf));
        TextView tvVisitorScoreSelf = ((TextView) findViewById(R.id.tvVisitorScoreSelf));
        TextView tvVisitorScoreHalfSelf = ((TextView) findViewById(R.id.tvVisitorScoreHalfSelf));

        tvLocalScoreSelf.setText(intent.getStringExtra("userLocalScore"));
        tvVisitorScoreSelf.setText(intent.getStringExtra("userVisitorScore"));
        tvLocalScoreHalfSelf.setText(intent.getStringExtra("userLocalScoreHalf"));
        tvVisitorScoreHalfSelf.setText(intent.getStringExtra("userVisitorScoreHalf"));
    }

    /**
     * Shows the winner help overlay below the top margin view. The OK button is hidden, so the
     * overlay is closed through the dim layer, the arrows winner button or back.
     */
    private void showArrowWinnerHelp() {
        okButton.setVisibility(View.GONE);
        mainTopMarginView.setVisibility(View.VISIBLE);
        helpArrowsWinnerLayout.setVisibility(View.VISIBLE);
        showDarkBackground();
        setDimboFont(helpArrowsWinnerText);
        helpArrowsWinnerText.setText(R.string.arrow_popup_winner);
    }

    /**
     * Shows the burger-menu help. Its arrow text comes from the generic text extra rather than a
     * string resource.
     */
    private void showBurgerHelp(Intent intent) {
        okButton.setVisibility(View.GONE);
        helpBurgerLayout.setVisibility(View.VISIBLE);
        showDarkBackground();
        setDimboFont(helpBurgerArrowText);
        helpBurgerArrowText.setText(intent.getStringExtra("text"));
    }

    /**
     * First duel help step. Leaving the arrow view INVISIBLE is the marker onBackPressed checks:
     * the next back press shows showDuelHelpWithArrow instead of closing.
     */
    private void showDuelHelp() {
        okButton.setVisibility(View.GONE);
        infoDuelView.setVisibility(View.GONE);
        showDarkBackground();
        helpDuelLayout.setVisibility(View.VISIBLE);
        setDimboFont(helpDuelArrowText2);
        helpDuelArrowView.setVisibility(View.INVISIBLE);
    }

    /**
     * Second duel help step. It shows the info duel button again, whose tap reports result 1, and
     * makes the arrow VISIBLE. Because the arrow is now visible, the following back press falls
     * through to the normal close path.
     */
    private void showDuelHelpWithArrow() {
        okButton.setVisibility(View.GONE);
        infoDuelView.setVisibility(View.VISIBLE);
        showDarkBackground();
        helpDuelLayout.setVisibility(View.VISIBLE);
        AnimationHelper.startArrowHint(this, helpDuelArrowText1, R.drawable.ic_duelo_cartel);
        helpDuelArrowView.setVisibility(View.VISIBLE);
        helpDuelArrowText2.setText(R.string.new_popup_help_duel_2);
    }

    /**
     * First duel-list help step. It plays the grow-in animation on the first arrow text and keeps
     * the arrow view INVISIBLE, so onBackPressed will advance to showDuelListHelpWithArrow.
     */
    private void showDuelListHelp() {
        okButton.setVisibility(View.GONE);
        infoDuelListLayout.setVisibility(View.GONE);
        helpDuelListLayout.setVisibility(View.VISIBLE);
        Animation growOut = AnimationUtils.loadAnimation(ConfirmLightBluePopupActivity.this, R.anim.appear_grow);
        helpDuelListArrowText1.startAnimation(growOut);
        setDimboFont(helpDuelListArrowText2);
        showDarkBackground();
        helpDuelListArrowView.setVisibility(View.INVISIBLE);
    }

    /**
     * Second duel-list step. A visible arrow view makes the next back press fall through to
     * closing. It does not touch the OK button, which the first step already hid.
     */
    private void showDuelListHelpWithArrow() {
        helpDuelListLayout.setVisibility(View.VISIBLE);
        infoDuelListLayout.setVisibility(View.VISIBLE);
        AnimationHelper.startArrowHint(this, helpDuelListArrowText1, R.drawable.ic_duelo_cartel);
        helpDuelListArrowView.setVisibility(View.VISIBLE);
        helpDuelListArrowText2.setText(R.string.new_popup_help_duel_list_2);
    }

    /**
     * Shows the criteria help for the porra mode when the criteriaHit extra is present. It has no
     * second step, so back closes it directly.
     */
    private void showCriteriaHelp() {
        okButton.setVisibility(View.GONE);
        showDarkBackground();
        helpScenarioCriteriaLayout.setVisibility(View.VISIBLE);
        mainTopMarginView.setVisibility(View.VISIBLE);
        setDimboFont(helpScenarioCriteriaText);
        helpScenarioCriteriaText.setText(R.string.escenario_click_criteria);
    }

    /**
     * First scenario help step. The arrow image is INVISIBLE, so a back press plays the arrow hint
     * on the first text and closes after it. The layout does not advance to showArrowsHelp.
     */
    private void showScenarioHelp() {
        okButton.setVisibility(View.GONE);
        showDarkBackground();
        helpScenarioText1.setVisibility(View.VISIBLE);
        helpScenarioText2.setVisibility(View.GONE);
        helpScenarioLayout.setVisibility(View.VISIBLE);
        setDimboFont(helpScenarioText2);
        helpScenarioArrowImage.setVisibility(View.INVISIBLE);
        infoScenarioLayout.setVisibility(View.GONE);
    }

    /**
     * Scenario help with the arrow image and the info button visible. It is entered from onCreate
     * when the arrows extra is present, and because the arrow image is visible, back goes straight
     * to the normal close path.
     */
    private void showArrowsHelp() {
        showDarkBackground();
        helpScenarioLayout.setVisibility(View.VISIBLE);
        helpScenarioText1.setVisibility(View.GONE);
        helpScenarioText2.setVisibility(View.VISIBLE);
        helpScenarioText2.setText(R.string.new_popup_help_porra_2);
        helpScenarioArrowImage.setVisibility(View.VISIBLE);
        infoScenarioLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Step 1 of the main intro sequence. The main help text comes from the text extra. The second
     * layout is hidden so that onBackPressed sees only step 1 as visible.
     */
    private void showMainHelp(Intent intent) {
        okButton.setVisibility(View.GONE);
        mainTopMarginView.setVisibility(View.VISIBLE);
        helpMainLayout.setVisibility(View.VISIBLE);
        showDarkBackground();
        helpMain2Layout.setVisibility(View.GONE);
        setDimboFont(helpMainArrowText);
        helpMainArrowText.setText(intent.getStringExtra("text"));
    }

    /**
     * Step 2 of the main intro, shown only if the ongoing list holds a match. When the list is
     * empty, for example because the porra extra was missing or unparsable, it calls onBackPressed
     * again. Since helpMainLayout is now GONE and no later step is visible, that nested call
     * reaches the close path. ongoingItems must already be set up by setupOngoingList.
     */
    private void showMainHelpJoin() {
        showDarkBackground();
        okButton.setVisibility(View.GONE);
        helpMainLayout.setVisibility(View.GONE);
        if (ongoingItems.size() > 0) {
            setDimboFont(helpMainArrowText2);
            helpMainArrowText2.setText(R.string.new_user_intro_join_porra);
            helpMain2Layout.setVisibility(View.VISIBLE);
        } else {
            onBackPressed();
        }
    }

    /**
     * Step 3 of the main intro. It replaces step 2 so that the next back press matches the
     * helpMain3Layout branch.
     */
    private void showOptionsMenuHelp() {
        showDarkBackground();
        helpMain2Layout.setVisibility(View.GONE);
        setDimboFont(helpMainArrowText3);
        helpMainArrowText3.setText(R.string.new_user_intro_options_menu);
        helpMain3Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Step 4, the last main intro step. onBackPressed has no branch for helpMain4Layout, so the
     * next back press closes the popup.
     */
    private void showHelpPageHelp() {
        showDarkBackground();
        helpMain3Layout.setVisibility(View.GONE);
        setDimboFont(helpMainArrowText4);
        helpMainArrowText4.setText(R.string.new_user_intro_help_page);
        helpMain4Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the ranking help overlay. onCreate calls it only when the ranking extra is present
     * without the animation extra.
     */
    private void showRankingHelp(Intent intent) {
        showDarkBackground();
        okButton.setVisibility(View.GONE);
        intent.getBooleanExtra("scorers", false);
        helpRankingLayout.setVisibility(View.VISIBLE);
        setDimboFont(helpRankingArrowText);
        helpRankingArrowText.setText(R.string.new_popup_help_porra_2);
    }

    /**
     * Starts the follow-up activity and always marks it with notificationsReactivate. After a
     * yes-type tap with notifications disabled, it first re-saves the user's notification settings
     * through AppDatabase with the literal flags "0" and "1" and the stored match, chat and lineup
     * counts. Chat and lineup counts default to "0" when the map has no entry for them. After a
     * yes-type tap the yes text is forwarded as TEXT; otherwise the no text is forwarded if it is
     * non-null and non-empty.
     */
    private void openNotificationSaved() {
        Intent intent = new Intent(getApplicationContext(), NotificationSavedActivity.class);
        if (yesClicked) {
            if (strategoalNotificationDisabled) {
                AppDatabase db = new AppDatabase(this);
                String userID = db.getUserIdAndToken()[0];
                HashMap<String, Integer> newNotifications = db.getNotificationCounts();
                String newMatchCount = newNotifications.get(AppConstants.sourceMatches).toString();
                String newChatCount = newNotifications.get(AppConstants.sourceChats) != null ? newNotifications.get(AppConstants.sourceChats).toString() : "0";
                String newLineCount = newNotifications.get(AppConstants.sourceLineups) != null ? newNotifications.get(AppConstants.sourceLineups).toString() : "0";

                db.saveNotifications(userID, "0", newMatchCount, "1", newChatCount, newLineCount);
            }
            if (!textAfterCloseYes.equals("")) {
                intent.putExtra("TEXT", textAfterCloseYes);
            }
        } else if (textAfterCloseNo != null && !textAfterCloseNo.equals("")) {
            intent.putExtra("TEXT", textAfterCloseNo);
        }
        intent.putExtra("notificationsReactivate", true);

        startActivity(intent);
    }

    /**
     * Swaps the confirm card for the full-screen dim layer. The dim layer is itself a click
     * target, so tapping it sets the result and goes through onBackPressed like the dialog area
     * does.
     */
    private void showDarkBackground() {
        confirmDialogLayout.setVisibility(View.GONE);
        darkBackgroundView.setVisibility(View.VISIBLE);
    }

    /**
     * Single entry point for animating card texts. It currently delegates to the alternating slide
     * pattern.
     */
    private void animateViewList(ArrayList<View> viewList) {
        animateAlternating(viewList);
    }

    /**
     * Alternates the animation by position in the list. Even indices slide in and odd indices
     * slide out, with the same two timing arguments for both. For example, with four views,
     * indices 0 and 2 slide in and indices 1 and 3 slide out.
     */
    private void animateAlternating(ArrayList<View> viewList) {
        int n = viewList.size();
        for (int i = 0; i < n; i++) {
            View currentView = viewList.get(i);
            if (i % 2 == 0) {
                currentView.startAnimation(AnimationHelper.createSlideInAnimation(900, 500, currentView));
            } else {
                currentView.startAnimation(AnimationHelper.createSlideOutAnimation(900, 500, currentView));
            }
        }
    }

    /**
     * Binds the four chat lines and their container. The container starts hidden and is only
     * animated when showDuelChatTexts runs.
     */
    private void bindDuelChatViews() {
        chatDuelText1 = ((TextView) findViewById(R.id.tv_chat_duel_1));
        chatDuelText2 = ((TextView) findViewById(R.id.tv_chat_duel_2));
        chatDuelText3 = ((TextView) findViewById(R.id.tv_chat_duel_3));
        chatDuelText4 = ((TextView) findViewById(R.id.tv_chat_duel_4));
        chatDuelInfoLayout = ((RelativeLayout) findViewById(R.id.rlInfoChatDuel));

        chatDuelInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Binds the tournament title views and hides their container. Only showTournamentTexts makes
     * the container visible again.
     */
    private void bindTournamentViews() {
        tournamentsLayout = ((LinearLayout) findViewById(R.id.lyTournaments));
        tournamentsLayout.setVisibility(View.GONE);
        tournamentTitle1 = ((TextView) findViewById(R.id.tvTournament_1));
        tournamentTitle2 = ((TextView) findViewById(R.id.tvTournament_2));
        tournamentTitle3 = ((TextView) findViewById(R.id.tvTournament_3));
    }

    /**
     * Matches the four views that simply close the popup on tap without setting a result.
     */
    private boolean isInfoButton(View view) {
        return (view.getId() == infoMainLayout.getId() || view.getId() == mainLayout2.getId() || view.getId() == burgerButton.getId() || view.getId() == infoMainButton.getId());
    }

    /**
     * Opens the store's subscription management page in an external viewer. If startActivity
     * throws, for instance because no app handles the view intent, a short toast is shown and the
     * popup stays open.
     */
    private void openPlayStoreSubscriptions() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivity(intent);
        } catch(Exception e) {
            Toast.makeText(this, "Couldn't open the browser, please try again later", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Shows the view only when the extra key is present, and only then appends it to animViews.
     * The alternating animation therefore depends on which extras exist. For example, with only
     * title and text2 present, title is index 0 and slides in, while text2 is index 1 and slides
     * out.
     */
    private void showOptionalText(Intent intent, String text, TextView textView, ArrayList<View> animViews) {
        if (intent.hasExtra(text)) {
            textView.setVisibility(View.VISIBLE);
            String textExtra = intent.getStringExtra(text);
            textView.setText(textExtra);
            animViews.add(textView);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a list that holds at most one match, parsed from the porra extra. A JSONException is
     * swallowed and leaves the list empty, and showMainHelpJoin then skips the join step. This
     * must run before any back press in main mode, because showMainHelpJoin calls size on
     * ongoingItems.
     */
    private void setupOngoingList() {
        ongoingItems = new ArrayList<>();
        ongoingAdapter = new PorraListAdapter(this, ongoingItems, ongoingList);
        ongoingAdapter.markClosed();
        ongoingAdapter.lock();
        ongoingList.setAdapter(ongoingAdapter);

        Intent intent = getIntent();

        String porraJSON = intent.getStringExtra("porra");

        if (porraJSON != null) {
            try {
                JSONObject porra = new JSONObject(porraJSON);
                PorraMatch porraMatch = PorraMatch.fromJson(this, porra);
                porraMatch.refreshTeamNames(this);
                ongoingItems.add(porraMatch);
                ongoingAdapter.notifyDataSetChanged();
            } catch (JSONException e) {}
        }
    }

    /**
     * Concatenates each string from textList with its colour at the same index from textColorList
     * into the message text. When the colour array is shorter, the remaining texts get colour 0.
     * For example, three texts with two colours pass 0 for the third text.
     */
    private void showTextListSpans(Intent intent) {
        String[] textList = intent.getStringArrayExtra("textList");
        int[] colorList = intent.getIntArrayExtra("textColorList");
        SpannableStringBuilder spans = new SpannableStringBuilder();

        for (int i = 0; i < textList.length; i++) {
            int color = 0;
            if (i < colorList.length) {
                color = colorList[i];
            }
            spans.append(SpanHelper.createColoredText(this, textList[i], color));
        }

        messageText.setText(spans);
    }

    /**
     * Opens the follow-up activity when after-close text was supplied, then finishes at most once.
     * The finishStarted check lets the delayed runnables and direct calls share this method.
     */
    private void exitActivity() {
        if (hasTextAfterClose) {
            openNotificationSaved();
        }
        if (!finishStarted) {
            finishStarted = true;
            finish();
        }
    }

    /**
     * Loads the font asset on every call. If loading or applying it throws, the error is logged
     * and the view keeps its current typeface.
     */
    private void setDimboFont(TextView textView) {
        try {
            Typeface thinFont = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            textView.setTypeface(thinFont);
        } catch (Exception e) {
            Log.e("Typeface", "Exc. caught");
        }
    }

    /**
     * Applies the same font asset to all four chat lines with a single load. On failure it logs,
     * and the lines keep their current typeface.
     */
    private void applyDimboFontToChat() {
        try {
            Typeface thinFont = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            chatDuelText1.setTypeface(thinFont);
            chatDuelText2.setTypeface(thinFont);
            chatDuelText3.setTypeface(thinFont);
            chatDuelText4.setTypeface(thinFont);
        } catch (Exception e) {
            Log.e("Typeface", "Exc. caught");
        }
    }

    /**
     * Widens the window to the full display width. The window height is taken from the confirm
     * layout's layout params.
     */
    private void fitWindowWidth() {
        ViewGroup.LayoutParams params = confirmDialogLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        getWindow().setLayout(width, params.height);
    }

    /**
     * Default animated mode. Each of the title, text, textExtra and text2 extras fills one of the
     * four animated text views, and only the views that are present are animated.
     */
    private void showAnimatedTexts(Intent intent) {
        animatedPopupLayout.setVisibility(View.VISIBLE);

        ArrayList<View> animViews = new ArrayList<>();
        showOptionalText(intent, "title", animatedText1, animViews);
        showOptionalText(intent, "text", animatedText2, animViews);
        showOptionalText(intent, "textExtra", animatedText3, animViews);
        showOptionalText(intent, "text2", animatedText4, animViews);
        animateViewList(animViews);
    }

    // Back steps through the help screens before the popup is closed.
    @Override
    public void onBackPressed() {
        // Main intro step 1 to step 2. The first time through, it returns here after the step
        // change. If showMainHelpJoin already closed the popup through the nested call, returning
        // also prevents a second close from this call.
        if (helpMainLayout.getVisibility() == View.VISIBLE) {
            showMainHelpJoin();
            // If the flag is already set, execution falls through to the remaining checks below
            // instead of returning.
            if (!helpMainBackPressed) {
                helpMainBackPressed = true;
                return;
            }
        } else if (helpMain2Layout.getVisibility() == View.VISIBLE) {
            showOptionsMenuHelp();
            return;
        } else if (helpMain3Layout.getVisibility() == View.VISIBLE) {
            showHelpPageHelp();
            return;
        }
        // A hidden arrow view marks the first duel step, so this press only reveals the arrow
        // version. With the arrow visible, execution falls through to the close logic.
        if (helpDuelLayout.getVisibility() == View.VISIBLE) {
            if (helpDuelArrowView.getVisibility() != View.VISIBLE) {
                showDuelHelpWithArrow();
                return;
            }
        }
        if (helpDuelListLayout.getVisibility() == View.VISIBLE) {
            if (helpDuelListArrowView.getVisibility() != View.VISIBLE) {
                showDuelListHelpWithArrow();
                return;
            }
        }
        // Scenario help without the arrow closes after the arrow hint on the first text has
        // played. The delay is the duration returned by startArrowHint. The check on both flags
        // keeps repeated presses from stacking hints or delayed exits.
        if (helpScenarioLayout.getVisibility() == View.VISIBLE) {
            if (helpScenarioArrowImage.getVisibility() != View.VISIBLE) {
                if (!exitStarted && !finishStarted) {
                    exitStarted = true;
                    int arrowMilliseconds = AnimationHelper.startArrowHint(this, helpScenarioText1, R.drawable.ic_duelo_cartel);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitActivity();
                        }
                    }, arrowMilliseconds);
                }
                // It returns even when an exit is already scheduled, so extra presses during the
                // hint do nothing.
                return;
            }
        }

        // Generic animated close. The hint runs on the confirm card if it is visible; otherwise it
        // runs on every visible animated text and tournament title in order. Each call overwrites
        // arrowMilliseconds, so the delay used is the duration returned for the last visible view
        // checked.
        if (animateOnExit && !exitStarted && !finishStarted) {
            exitStarted = true;
            // The starting value of -1 means that if no view was hinted, the condition below fails
            // and the popup closes immediately.
            int arrowMilliseconds = -1;
            if (confirmDialogLayout.getVisibility() == View.VISIBLE) {
                arrowMilliseconds = AnimationHelper.startArrowHint(this, confirmDialogLayout, R.drawable.ic_duelo_cartel);
            } else if (animatedPopupLayout.getVisibility() == View.VISIBLE) {
                if (animatedText1.getVisibility() == View.VISIBLE) {
                    arrowMilliseconds = AnimationHelper.startArrowHint(this, animatedText1, R.drawable.ic_duelo_cartel);
                }
                if (animatedText2.getVisibility() == View.VISIBLE) {
                    arrowMilliseconds = AnimationHelper.startArrowHint(this, animatedText2, R.drawable.ic_duelo_cartel);
                }
                if (animatedText3.getVisibility() == View.VISIBLE) {
                    arrowMilliseconds = AnimationHelper.startArrowHint(this, animatedText3, R.drawable.ic_duelo_cartel);
                }
                if (animatedText4.getVisibility() == View.VISIBLE) {
                    arrowMilliseconds = AnimationHelper.startArrowHint(this, animatedText4, R.drawable.ic_duelo_cartel);
                }
                if (tournamentsLayout.getVisibility() == View.VISIBLE) {
                    if (tournamentTitle1.getVisibility() == View.VISIBLE) {
                        arrowMilliseconds = AnimationHelper.startArrowHint(this, tournamentTitle1, R.drawable.ic_duelo_cartel);
                    }
                    if (tournamentTitle2.getVisibility() == View.VISIBLE) {
                        arrowMilliseconds = AnimationHelper.startArrowHint(this, tournamentTitle2, R.drawable.ic_duelo_cartel);
                    }
                    if (tournamentTitle3.getVisibility() == View.VISIBLE) {
                        arrowMilliseconds = AnimationHelper.startArrowHint(this, tournamentTitle3, R.drawable.ic_duelo_cartel);
                    }
                }
            }
            // Only a positive duration schedules the delayed exit. With zero or -1, execution
            // falls through to an immediate exit. exitStarted stays set in that case as well.
            if (arrowMilliseconds > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitActivity();
                    }
                }, arrowMilliseconds);
                return;
            }
        }

        // Reached by every non-help path, and by the second steps of duel and duel-list help.
        exitActivity();
    }

    @Override
    public void onClick(View v) {
        // The OK buttons report 1 or 0 depending on accept_is_yes. They then go through
        // onBackPressed, so an animated or help exit may still delay the finish.
        if (v.getId() == okButton.getId() || v.getId() == okTextButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            if (acceptIsYes) {
                setResult(1);
            } else {
                setResult(0);
            }
            onBackPressed();
        } else if (v.getId() == noButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            setResult(RESULT_OK);
            onBackPressed();
        } else if (v.getId() == playStoreButton.getId()) {
            openPlayStoreSubscriptions();
        } else if (isInfoButton(v)) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            onBackPressed();
        } else if (v.getId() == yesButton.getId() || v.getId() == infoDuelView.getId() || v.getId() == infoDuelListLayout.getId() || v.getId() == infoScenarioLayout.getId() || v.getId() == infoRankingButton.getId() || v.getId() == arrowsWinnerButton.getId() || v.getId() == arrowsPointsButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            setResult(1);
            yesClicked = true;
            onBackPressed();
        } else if (v.getId() == confirmDialogLayout.getId() || v.getId() == darkBackgroundView.getId()) {
            if (acceptIsYes) {
                setResult(1);
            } else {
                setResult(0);
            }
            onBackPressed();
        } else if (v.getId() == confirmDialogContent.getId()) {
            this.handleEmptyClick();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every optional layout is hidden right after binding. Each mode below turns on only its
        // own views, and onBackPressed decides the step from view visibility alone.
        setContentView(R.layout.activity_confirm_light_blue_popup);
        titleText = ((TextView) findViewById(R.id.tvTitle));
        titleText.setVisibility(View.GONE);
        topLogoImage = ((ImageView) findViewById(R.id.imLogoTop));
        animatedPopupLayout = ((LinearLayout) findViewById(R.id.lyAnimatedPopup));
        animatedPopupLayout.setVisibility(View.GONE);
        animatedText1 = ((TextView) findViewById(R.id.tvAnimated1));
        animatedText2 = ((TextView) findViewById(R.id.tvAnimated2));
        animatedText3 = ((TextView) findViewById(R.id.tvAnimated3));
        animatedText4 = ((TextView) findViewById(R.id.tvAnimated4));
        animatedText1.setVisibility(View.GONE);
        animatedText2.setVisibility(View.GONE);
        animatedText3.setVisibility(View.GONE);
        animatedText4.setVisibility(View.GONE);
        messageText = ((TextView) findViewById(R.id.tvText));
        extraText = ((TextView) findViewById(R.id.tvTextExtra));
        confirmDialogLayout = ((RelativeLayout) findViewById(R.id.rlConfirmDialog));
        confirmDialogContent = ((LinearLayout) findViewById(R.id.rlConfirmDialogContent));
        okButton = ((RelativeLayout) findViewById(R.id.btnOk));
        okButton.setOnClickListener(this);
        playStoreButton = ((RelativeLayout) findViewById(R.id.btnPlayStore));
        playStoreButton.setOnClickListener(this);
        playStoreButton.setVisibility(View.GONE);
        okTextButton = ((RelativeLayout) findViewById(R.id.btnOkText));
        okTextButton.setOnClickListener(this);
        okTextButton.setVisibility(View.GONE);
        yesButton = ((RelativeLayout) findViewById(R.id.btnYes));
        yesButton.setOnClickListener(this);
        noButton = ((RelativeLayout) findViewById(R.id.btnNo));
        noButton.setOnClickListener(this);
        confirmDialogLayout.setOnClickListener(this);
        confirmDialogContent.setOnClickListener(this);
        darkBackgroundView = findViewById(R.id.imDarkBg);
        darkBackgroundView.setVisibility(View.GONE);
        darkBackgroundView.setOnClickListener(this);
        bindDuelChatViews();
        bindTournamentViews();
        helpBurgerLayout = ((RelativeLayout) findViewById(R.id.rlHelpBurger));
        helpBurgerArrowText = ((TextView) findViewById(R.id.tvArrowHelpBurger));
        helpMainLayout = ((RelativeLayout) findViewById(R.id.rlHelpMain));
        helpMainArrowText = ((TextView) findViewById(R.id.tvArrowHelpMain));
        helpMainArrowText2 = ((TextView) findViewById(R.id.tvArrowHelpMain2));
        helpMainArrowText3 = ((TextView) findViewById(R.id.tvArrowHelpMain3));
        helpMainArrowText4 = ((TextView) findViewById(R.id.tvArrowHelpMain4));
        helpMain2Layout = ((RelativeLayout) findViewById(R.id.rlHelpMain2));
        helpMain3Layout = ((RelativeLayout) findViewById(R.id.rlHelpMain3));
        helpMain4Layout = ((RelativeLayout) findViewById(R.id.rlHelpMain4));
        mainLayout2 = ((LinearLayout) findViewById(R.id.lyMain2));
        ongoingList = ((ListView) findViewById(R.id.lvEnCurso));
        helpDuelLayout = ((RelativeLayout) findViewById(R.id.rlHelpDuel));
        helpDuelArrowView = ((View)findViewById(R.id.imArrowHelpDuel));
        helpDuelArrowText1 = ((TextView) findViewById(R.id.tvArrowHelpDuel1));
        helpDuelArrowText2 = ((TextView) findViewById(R.id.tvArrowHelpDuel2));
        helpDuelListLayout = ((RelativeLayout) findViewById(R.id.rlHelpDuelList));
        helpDuelListArrowView = ((View) findViewById(R.id.imArrowHelpDuelList));
        helpDuelListArrowText1 = ((TextView) findViewById(R.id.tvArrowHelpDuelList1));
        helpDuelListArrowText1.setOnClickListener(this);
        helpDuelListArrowText2 = ((TextView) findViewById(R.id.tvArrowHelpDuelList2));
        helpScenarioLayout = ((RelativeLayout) findViewById(R.id.rlHelpEscenario));
        helpScenarioArrowImage = ((ImageView) findViewById(R.id.imArrowHelpEscenario));
        helpScenarioText1 = ((TextView) findViewById(R.id.tvHelpEscenario1));
        helpScenarioText2 = ((TextView) findViewById(R.id.tvHelpEscenario2));
        helpArrowsPointsText = ((TextView) findViewById(R.id.tvHelpArrowsPoints));
        helpArrowsPointsLayout = ((RelativeLayout) findViewById(R.id.rlHelpArrowsPoints));
        helpArrowsWinnerLayout = ((RelativeLayout) findViewById(R.id.rlHelpArrowsWinner));
        helpArrowsWinnerText = ((TextView) findViewById(R.id.tvHelpArrowsWinner));
        helpScenarioCriteriaLayout = ((RelativeLayout) findViewById(R.id.rlHelpEscenarioCriteria));
        helpScenarioCriteriaText = ((TextView) findViewById(R.id.tvHelpEscenarioCriteria));
        helpRankingArrowText = ((TextView) findViewById(R.id.tvArrowHelpRanking));
        helpRankingLayout = ((RelativeLayout) findViewById(R.id.rlHelpRanking));
        infoRankingButton = ((RelativeLayout) findViewById(R.id.btnInfoRanking));
        infoDuelView = ((View) findViewById(R.id.btnInfoDuel));
        infoDuelListLayout = ((RelativeLayout) findViewById(R.id.btnInfoDuelList));
        infoScenarioLayout = ((RelativeLayout) findViewById(R.id.btnInfoEscenario));
        infoMainLayout = ((RelativeLayout) findViewById(R.id.btnInfoMain));
        arrowsPointsButton = ((RelativeLayout) findViewById(R.id.btnArrowsPoints));
        arrowsWinnerButton = ((RelativeLayout) findViewById(R.id.btnArrowsWinner));
        burgerButton = ((Button) findViewById(R.id.btnBurguer));
        infoMainButton = ((Button) findViewById(R.id.btnInfoMainReal));
        mainTopMarginView = findViewById(R.id.mainTopMargin);
        helpBurgerLayout.setVisibility(View.GONE);
        helpMainLayout.setVisibility(View.GONE);
        helpMain2Layout.setVisibility(View.GONE);
        helpMain3Layout.setVisibility(View.GONE);
        helpMain4Layout.setVisibility(View.GONE);
        helpDuelLayout.setVisibility(View.GONE);
        helpDuelListLayout.setVisibility(View.GONE);
        helpScenarioLayout.setVisibility(View.GONE);
        helpArrowsPointsLayout.setVisibility(View.GONE);
        helpArrowsWinnerLayout.setVisibility(View.GONE);
        helpRankingLayout.setVisibility(View.GONE);
        helpScenarioCriteriaLayout.setVisibility(View.GONE);
        infoRankingButton.setOnClickListener(this);
        infoDuelView.setOnClickListener(this);
        infoDuelListLayout.setOnClickListener(this);
        infoScenarioLayout.setOnClickListener(this);
        infoMainLayout.setOnClickListener(this);
        arrowsPointsButton.setOnClickListener(this);
        arrowsWinnerButton.setOnClickListener(this);
        burgerButton.setOnClickListener(this);
        infoMainButton.setOnClickListener(this);
        mainLayout2.setOnClickListener(this);
        mainTopMarginView.setVisibility(View.GONE);
        Intent intent = getIntent();
        animateOnExit = intent.getBooleanExtra("animationExit", false);
        acceptIsYes = intent.getBooleanExtra("accept_is_yes", false);
        // ONLY_ACCEPT defaults to true, so without the extra only OK is shown. Passing false shows
        // the yes and no buttons instead.
        if (intent.getBooleanExtra("ONLY_ACCEPT", true)) {
            okButton.setVisibility(View.VISIBLE);
            yesButton.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
        } else {
            okButton.setVisibility(View.GONE);
            yesButton.setVisibility(View.VISIBLE);
            noButton.setVisibility(View.VISIBLE);
        }
        // The subscription variant overrides both button layouts above. It shows only the store
        // button and the text OK button.
        if (intent.hasExtra("premiumSubscription")) {
            okButton.setVisibility(View.GONE);
            yesButton.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
            playStoreButton.setVisibility(View.VISIBLE);
            okTextButton.setVisibility(View.VISIBLE);
        }
        // The no text is read only alongside the yes text. Without TEXT_AFTER_CLOSE_YES, the
        // follow-up activity is never opened.
        if (intent.hasExtra("TEXT_AFTER_CLOSE_YES")) {
            hasTextAfterClose = true;
            textAfterCloseYes = intent.getStringExtra("TEXT_AFTER_CLOSE_YES");
            textAfterCloseNo = intent.getStringExtra("TEXT_AFTER_CLOSE_NO");
        }
        // Content precedence: textList wins. Then, without the animation flag, the plain text,
        // textExtra and title extras are used. Otherwise the dim animated card is shown, in its
        // ranking, duel_chat or default variant.
        if (intent.hasExtra("textList")) {
            showTextListSpans(intent);
        } else if (!intent.getBooleanExtra("animation", false)) {
            messageText.setText(intent.getStringExtra("text"));
            if (intent.hasExtra("textExtra")) {
                extraText.setVisibility(View.VISIBLE);
                String textExtra = intent.getStringExtra("textExtra");
                extraText.setText(textExtra);
            } else {
                extraText.setVisibility(View.GONE);
            }
            if (intent.hasExtra("title")) {
                titleText.setVisibility(View.VISIBLE);
                String titleExtra = intent.getStringExtra("title");
                titleText.setText(titleExtra);
            } else {
                titleText.setVisibility(View.GONE);
            }
        } else {
            showDarkBackground();

            if (intent.hasExtra("ranking")) {
                animatedPopupLayout.setVisibility(View.VISIBLE);
                showTournamentTexts();
            } else if (intent.hasExtra("duel_chat")) {
                animatedPopupLayout.setVisibility(View.VISIBLE);
                applyDimboFontToChat();
                showDuelChatTexts();
            } else {
                showAnimatedTexts(intent);
            }
        }
        // A present image extra replaces the top logo. When the extra holds 0, the OK button gets
        // the play style and a grow-in overshoot animation.
        if (intent.hasExtra("image")) {
            int imageId = intent.getIntExtra("image", R.drawable.login_logo);
            topLogoImage.setImageResource(imageId);
            if (imageId == 0) {
                okButton.setBackground(getResources().getDrawable(R.drawable.button_style_login_play));
                Animation growIn = AnimationUtils.loadAnimation(this, R.anim.appear_grow_overshoot);
                okButton.startAnimation(growIn);
            }
        }
        // Help overlays are chosen by the first matching key in this order. A popup with several
        // help keys shows only one of them. The main mode also builds the ongoing list, which its
        // back steps rely on.
        if (intent.hasExtra("duel")) {
            showDuelHelp();
        } else if (intent.hasExtra("duelList")) {
            showDuelListHelp();
        } else if (intent.hasExtra("burger")) {
            showBurgerHelp(intent);
        } else if (intent.hasExtra("main")) {
            showMainHelp(intent);
            setupOngoingList();
        } else if (intent.hasExtra("arrowWinner")) {
            showArrowWinnerHelp();
        } else if (intent.hasExtra("arrowPoints")) {
            showArrowPointsHelp(intent);
        } else if (intent.hasExtra("porra")) {
            if (intent.hasExtra("criteriaHit")) {
                showCriteriaHelp();
            } else if (intent.hasExtra("arrows")){
                showArrowsHelp();
            } else {
                showScenarioHelp();
            }
        } else if (intent.hasExtra("ranking")) {
            // Ranking with the animation extra was already handled above as the tournament card.
            // The help overlay is shown only for the non-animated ranking popup.
            if (!intent.hasExtra("animation")) {
                showRankingHelp(intent);
            }
        }
        // Read after the mode setup, because it only affects what happens on exit.
        strategoalNotificationDisabled = intent.hasExtra("STRATEGOAL_NOTIFICATION_DISABLE");

        // Runs last, after the content has been chosen.
        fitWindowWidth();
    }


    /**
     * Ignores the selected duel and closes or advances through the same back path as a tap.
     */
    public void onDuelItemSelected(PorraMatch duel) {
        onBackPressed();
    }

    private void handleEmptyClick() {

    }

    /**
     * Fills the duel chat card. The orange title goes on the first animated text, and four lines
     * are built from string resources, each segment given its own foreground colour span. Segments
     * that are followed by another get a trailing space so that the joined text keeps word gaps.
     * Only the title and the chat container are animated, so the title slides in and the container
     * slides out.
     */
    public void showDuelChatTexts() {
        animatedText1.setText(R.string.chat_duel_title);
        animatedText1.setTextColor(getResources().getColor(R.color.orange));


        SpannableStringBuilder duel1Builder = new SpannableStringBuilder();
        SpannableStringBuilder duel2Builder = new SpannableStringBuilder();
        SpannableStringBuilder duel3Builder = new SpannableStringBuilder();
        SpannableStringBuilder duel4Builder = new SpannableStringBuilder();

        SpannableString bold1_1 = new SpannableString(getString(R.string.chat_duel_1_1) + " ");
        SpannableString orange1_2 = new SpannableString(getString(R.string.chat_duel_1_2) + " ");
        SpannableString bold1_3 = new SpannableString(getString(R.string.chat_duel_1_3) + " ");
        SpannableString orange1_4 = new SpannableString(getString(R.string.chat_duel_1_4));

        bold1_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, bold1_1.length(), 0);
        orange1_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, orange1_2.length(), 0);
        bold1_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, bold1_3.length(), 0);
        orange1_4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, orange1_4.length(), 0);

        duel1Builder.append(bold1_1);
        duel1Builder.append(orange1_2);
        duel1Builder.append(bold1_3);
        duel1Builder.append(orange1_4);

        chatDuelText1.setText(duel1Builder);

        SpannableString bold2_1 = new SpannableString(getString(R.string.chat_duel_2_1) + " ");
        SpannableString orange2_2 = new SpannableString(getString(R.string.chat_duel_2_2) + " ");
        SpannableString bold2_3 = new SpannableString(getString(R.string.chat_duel_2_3));

        bold2_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, bold2_1.length(), 0);
        orange2_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, orange2_2.length(), 0);
        bold2_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, bold2_3.length(), 0);

        duel2Builder.append(bold2_1);
        duel2Builder.append(orange2_2);
        duel2Builder.append(bold2_3);

        chatDuelText2.setText(duel2Builder);

        SpannableString orange3_1 = new SpannableString(getString(R.string.chat_duel_3_1) + " ");
        SpannableString bold3_2 = new SpannableString(getString(R.string.chat_duel_3_2));

        orange3_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, orange3_1.length(), 0);
        bold3_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, bold3_2.length(), 0);

        duel3Builder.append(orange3_1);
        duel3Builder.append(bold3_2);

        chatDuelText3.setText(duel3Builder);

        Drawable blockDrawable = getResources().getDrawable(R.drawable.button_style_block_chat);
        // The icon is a square of 1.3 times the fourth line's height, truncated to int. For
        // example, a 40 px line height gives a 52 by 52 drawable.
        blockDrawable.setBounds(0, 0, (int)(chatDuelText4.getLineHeight() * 1.3), (int)(chatDuelText4.getLineHeight() * 1.3));

        SpannableString bold4_1 = new SpannableString(getString(R.string.chat_duel_4_1) + " ");
        SpannableString bold4_2 = new SpannableString(getString(R.string.chat_duel_4_2) + " ");
        SpannableString orange4_3 = new SpannableString(getString(R.string.chat_duel_4_3) + " ");
        // A single space is the placeholder character for the ImageSpan. The icon is drawn in its
        // place, aligned to the baseline.
        SpannableString blockString = new SpannableString(" ");

        bold4_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, bold4_1.length(), 0);
        bold4_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, bold4_2.length(), 0);
        orange4_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, orange4_3.length(), 0);
        blockString.setSpan(new ImageSpan(blockDrawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        duel4Builder.append(bold4_1);
        duel4Builder.append(bold4_2);
        duel4Builder.append(orange4_3);
        duel4Builder.append(blockString);

        chatDuelText4.setText(duel4Builder);

        ArrayList<View> animViews = new ArrayList<>();
        animViews.add(animatedText1);
        animViews.add(chatDuelInfoLayout);
        animateViewList(animViews);
    }

    /**
     * Tournament card for the animated ranking mode. It reports result 1 as soon as it is shown,
     * before any tap. The title slides in, and the three tournament titles alternate out, in, out
     * by index.
     */
    public void showTournamentTexts() {
        tournamentsLayout.setVisibility(View.VISIBLE);
        setResult(1);
        animatedText1.setText(R.string.new_user_tournament_title);
        animatedText1.setTextColor(getResources().getColor(R.color.orange));

        ArrayList<View> animViews = new ArrayList<>();
        animViews.add(animatedText1);
        animViews.add(tournamentTitle1);
        animViews.add(tournamentTitle2);
        animViews.add(tournamentTitle3);
        animateAlternating(animViews);
    }
}
