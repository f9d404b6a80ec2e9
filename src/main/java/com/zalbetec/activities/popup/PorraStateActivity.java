/*
 * Shows a popup for one porra match and turns the user's button choice into a POST to the server
 * or a plain result for the caller. onCreate builds the PorraMatch in one of two ways: from a
 * NOTIFICATION string extra, or from individual extras when a PARENT extra is present. It then
 * fills the match labels and picks the visible buttons by request type. onClick and
 * onActivityResult put form fields into the shared params map and call sendLeaveRequest, whose
 * response handler sets the activity result and finishes. After onCreate the intent field no
 * longer holds the launch intent but a new, empty Intent that collects the result extras, so
 * launch extras must be read through getIntent().
 */
package com.zalbetec.activities.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.R;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.common.Avatar;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model.Avatar2;
import app.model.PorraMatch;
import app.util.AppConstants;
import app.util.AppServices;
import app.util.DateUtils2;
import app.util.IconResources;
import app.util.SoundPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PorraStateActivity extends ImmersiveAppActivity implements
        View.OnClickListener {

    private TextView localTeamView;
    private TextView visitorTeamView;
    private TextView localScoreView;
    private TextView visitorScoreView;
    private TextView groupNameView;
    private TextView messageView;
    private TextView dateView;
    private TextView hourView;
    private TextView coinsView;
    private TextView cancelText;
    private TextView participantsView;
    private ImageView flagView;

    private Avatar avatar;
    private RelativeLayout acceptButton;
    private RelativeLayout cancelButton;
    private RelativeLayout rejectButton;
    private RelativeLayout organizeLayout;
    private RelativeLayout popUpLayout;
    private LinearLayout topLayout;
    private LinearLayout coinsLayout;

    private ViewGroup.LayoutParams layoutParams;

    /**
     * Holds the launch intent only while onCreate reads its extras; the end of onCreate replaces
     * it with an empty Intent that the click handlers and the response listener fill and pass to
     * setResult.
     */
    Intent intent;

    private PorraMatch porra;
    /**
     * Form fields for the next POST. Entries are never removed, so each request sends every key
     * put so far; the invitation accept relies on this, as onActivityResult adds the scores to the
     * fields put on the click.
     */
    private HashMap<String, String> params;
    /**
     * Value of the PARENT extra, left at 0 when the popup is built from a notification string; 3
     * switches accept and cancel to the leave/close behaviour.
     */
    private int parentType;
    /**
     * Set to true only by an accept click with parentType 3; the response handler then reports the
     * remaining count, and porraAbandoned is true in the result.
     */
    private boolean leaving = false;

    /**
     * Posts params to url through the shared Volley queue and ends this activity in every outcome,
     * either in the success handler or on a network error, with the result chosen from the
     * server's error code.
     */
    private void sendLeaveRequest(String url) {
        RequestQueue queue = AppServices.getInstance(
                getApplicationContext()).getService();

        Listener<String> success = new Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject currentObject = new JSONObject(response);
                    // The error field is compared as a string: "0" is success, "4" and "5" are
                    // distinct refusals, anything else is a generic failure. A missing key throws,
                    // lands in the outer catch and the activity finishes without setting a result.
                    String code = currentObject.getString("error");
                    // The value is not kept; a response without message_es throws here and skips
                    // all result handling.
                    currentObject.getString("message_es");

                    if (code.equals("0")) {
                        // The abandon flag is false for invitation and participation answers,
                        // since leaving is set only by the parentType 3 accept.
                        intent.putExtra("porraAbandoned", leaving);
                        setResult(Activity.RESULT_OK, intent);

                        if (leaving) {
                            try {
                                // A missing leftPorrasRemaining key is swallowed by the inner
                                // catch, so the result stays OK and no toast appears.
                                int leftPorras = currentObject
                                        .getInt("leftPorrasRemaining");
                                if (leftPorras >= 0) {
                                    // Example: with leftPorras 1 the text is
                                    // message_leave_porra_remaining_1, then " 1 ", then the
                                    // singular second part; with 3 it ends with the plural part. A
                                    // negative count shows no toast.
                                    String finalMessage = getString(R.string.message_leave_porra_remaining_1)
                                            + " " + Integer.toString(leftPorras);
                                    finalMessage += " ";
                                    if (leftPorras == 1) {
                                        finalMessage += getString(R.string.message_leave_porra_remaining_2_single);
                                    } else {
                                        finalMessage += getString(R.string.message_leave_porra_remaining_2_plural);
                                    }
                                    Toast.makeText(getApplicationContext(),
                                            finalMessage,
                                            Toast.LENGTH_SHORT).show();

                                    // Reaching zero remaining leaves also marks the abandons
                                    // notice as shown through DateUtils2.
                                    if (leftPorras == 0) {
                                        DateUtils2.markAbandonsShown(PorraStateActivity.this);
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    } else if (code.equals("4")) {
                        // Codes 4 and 5 cancel the result; their toast appears only for a leave or
                        // close, so a refused invitation or participation answer closes silently.
                        setResult(Activity.RESULT_CANCELED, intent);
                        if (leaving) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.error_leave_ongoing_porra,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (code.equals("5")) {
                        setResult(Activity.RESULT_CANCELED, intent);
                        if (leaving) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.error_leave_max_porras,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any other code cancels and shows the ongoing-porra error even when not
                        // leaving.
                        setResult(Activity.RESULT_CANCELED, intent);
                        Toast.makeText(getApplicationContext(),
                                R.string.error_leave_ongoing_porra,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
                // Runs after every success response, including parse failures, so the popup does
                // not stay open once the server answers.
                finish();
            }
        };

        ErrorListener error = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors report cancel with whatever extras the click already put
                // on the result intent.
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        };

        // getParams hands over the shared map itself when Volley builds the body, so it carries
        // every field put before this call.
        StringRequest req = new StringRequest(Request.Method.POST, url, success, error) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // Besides turning off caching for this request, clears the whole cache of the shared
        // queue, which affects every other request using it.
        req.setShouldCache(false);
        queue.getCache().clear();
        queue.add(req);
    }

    /**
     * Sets the message and button visibility for the porra's request type; onCreate calls it only
     * when parentType is not 3. Types 0, 2 and 18 keep the layout as inflated, and types not
     * listed blank the message.
     */
    private void updateButtons(boolean hasCoins){
        int type = porra.getRequestType();

        switch (type){
            case 1:
                messageView.setText(R.string.notification_invitation);
                cancelButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the coins row's space, so the layout does not
                // shift when no coins are needed.
                if(hasCoins)
                    coinsLayout.setVisibility(View.VISIBLE);
                else
                    coinsLayout.setVisibility(View.INVISIBLE);
                break;

            case 0: break;

            case 2: break;

            // Types 3 and 4 leave only the accept button, whose click returns the porra to the
            // caller for 4 and just closes for 3.
            case 3:
                cancelButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                break;

            case 4:
                cancelButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                break;

            // Type 6 also leaves only accept, which just closes.
            case 6:
                messageView.setText(R.string.notification_close);
                cancelButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                break;

            case 18: break;

            default:
                messageView.setText("");
                break;
        }
    }

    /**
     * Stretches the window to the full display width while keeping the height set on rlGoPopUp's
     * layout params, so it must run after setContentView.
     */
    private void setupPopUpSize(){
        popUpLayout = (RelativeLayout) findViewById(R.id.rlGoPopUp);
        layoutParams = popUpLayout.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // If that height is a MATCH_PARENT or WRAP_CONTENT constant, setLayout applies it as that
        // mode rather than as pixels.
        getWindow().setLayout(width, layoutParams.height);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 is the score popup started by accepting an invitation; a cancelled score
        // popup sends nothing and leaves this popup open with accepted, participantID and porraID
        // already in params.
        if(resultCode == Activity.RESULT_OK && requestCode == 4) {
            AppDatabase db = new AppDatabase(getApplicationContext());
            String[] userData = db.getUserIdAndToken();
            // Missing score extras default to 0.
            params.put("localScore", Integer.toString(
                    data.getIntExtra("localScore", 0)));
            params.put("visitorScore", Integer.toString(
                    data.getIntExtra("visitorScore", 0)));
            params.put("deviceID", MainActivity.deviceId);
            // The first two values from getUserIdAndToken become path segments, as in every URL
            // built here; the first one is also sent as the user's participantID.
            String url = AppUrls.getResponseInvitationUrl() + userData[0]
                    + "/" + userData[1];

            // The result extras are set before sending so that a successful answer returns
            // NOTIFICATION 4 and GO_TO_PORRA to the caller.
            porra.setRequestType(4);
            intent.putExtra("NOTIFICATION", 4);
            intent.putExtra("PORRA", porra.getPorraId());
            intent.putExtra("GO_TO_PORRA", true);

            sendLeaveRequest(url);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the popup; the exit sound plays afterwards.
        super.onBackPressed();
        SoundPlayer.playSound(this,R.raw.popup_out);
    }

    @Override
    public void onClick(View v) {
        // User data is read from the database on each click, even for branches that send nothing.
        AppDatabase db = new AppDatabase(getApplicationContext());
        String[] userData = db.getUserIdAndToken();

        if(v.getId() == acceptButton.getId()){

            // With parentType 3, accept leaves the porra: it uses the close URL when the state
            // equals "Propietario" and the leave URL otherwise. Both set leaving so the response
            // handler reports the remaining count.
            if(parentType == 3){
                params.put("porraID", porra.getPorraId());
                String url;
                if(("Propietario").equals(porra.getState())){
                    url = AppUrls.getCloseUrl() + userData[0] + "/" + userData[1];
                    leaving = true;
                }else{
                    Log.e("LeavePorra", "Leaving porra");
                    url = AppUrls.getLeaveUrl() + userData[0] + "/"
                            + userData[1];
                    leaving = true;
                }

                sendLeaveRequest(url);

            }else{
                // Request type 0 answers a participation request with the porra's participant id,
                // unlike the invitation branches that use the user's own id.
                if(porra.getRequestType() == 0){
                    params.put("accepted", "true");
                    params.put("participantID", porra.getParticipantId());
                    params.put("porraID", porra.getPorraId());
                    String url = AppUrls.getResponseParticipationUrl() +
                            userData[0] + "/" + userData[1];

                    sendLeaveRequest(url);

                }else if(porra.getRequestType() == 1){
                    // An invitation is accepted with the user's score, which request 4 brings back.
                    params.put("accepted", "true");
                    params.put("participantID", userData[0]);
                    params.put("porraID", porra.getPorraId());
                    Intent scoreIntent = new Intent(this, ParticipantPopupChangeActivity.class);
                    scoreIntent.putExtra("porraID", porra.getPorraId());
                    // The team ids come from getIntent() because the intent field now holds the
                    // result Intent.
                    scoreIntent.putExtra("localID", getIntent().getStringExtra("localID"));
                    scoreIntent.putExtra("visitorID", getIntent().getStringExtra("visitorID"));
                    scoreIntent.putExtra("localName", porra.getLocalTeamName());
                    scoreIntent.putExtra("visitorName", porra.getVisitorTeamName());
                    scoreIntent.putExtra("playersScorers", "[]");
                    scoreIntent.putExtra("userChangeScore", true);
                    // Nothing is posted yet; onActivityResult sends the request when the score
                    // popup returns with request code 4.
                    startActivityForResult(scoreIntent, 4);

                }else if (porra.getRequestType() == 4
                        || porra.getRequestType() == 2){
                    // Types 4 and 2 need no server call: the porra id and type go back to the
                    // caller as RESULT_OK.
                    intent.putExtra("NOTIFICATION", porra.getRequestType());
                    intent.putExtra("PORRA", porra.getPorraId());
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                }else if(porra.getRequestType() == 3
                        || porra.getRequestType() == 6){
                    // Types 3 and 6 close without setting a result; any other type, such as 18,
                    // makes accept do nothing.
                    finish();
                }
            }

        }else if(v.getId() == rejectButton.getId()){
            // Reject acts only on an invitation (type 1) and declines it with zero scores; the
            // type becomes 2, so a successful answer returns NOTIFICATION 2.
            if(porra.getRequestType() == 1){
                params.put("accepted", "false");
                params.put("participantID", userData[0]);
                params.put("localScore", "0");
                params.put("visitantScore", "0");
                params.put("deviceID", MainActivity.deviceId);
                params.put("porraID", porra.getPorraId());
                String url = AppUrls.getResponseInvitationUrl() + userData[0]
                        + "/" + userData[1];

                porra.setRequestType(2);
                intent.putExtra("NOTIFICATION", 2);
                intent.putExtra("PORRA", porra.getPorraId());
                sendLeaveRequest(url);
            }

        }else if(v.getId() == cancelButton.getId()){
            // With parentType 3, cancel only dismisses the popup; nothing is left or closed.
            if(parentType == 3){
                setResult(Activity.RESULT_CANCELED, intent);
                finish();

            }else{
                // Type 0 declines the participation request with the same fields as the accept
                // branch, but with accepted set to false.
                if(porra.getRequestType() == 0){
                    params.put("accepted", "false");
                    params.put("participantID", porra.getParticipantId());
                    params.put("porraID", porra.getPorraId());
                    String url = AppUrls.getResponseParticipationUrl() +
                            userData[0] + "/" + userData[1];

                    sendLeaveRequest(url);

                }else if(porra.getRequestType() == 1){
                    // Type 1 declines the invitation the same way the reject button does.
                    params.put("accepted", "false");
                    params.put("participantID", userData[0]);
                    params.put("localScore", "0");
                    params.put("visitantScore", "0");
                    params.put("porraID", porra.getPorraId());
                    params.put("deviceID", MainActivity.deviceId);
                    String url = AppUrls.getResponseInvitationUrl() + userData[0] + "/" + userData[1];

                    porra.setRequestType(2);
                    intent.putExtra("NOTIFICATION", 2);
                    intent.putExtra("PORRA", porra.getPorraId());

                    sendLeaveRequest(url);
                }
                else if (porra.getRequestType() == 2){
                    // Type 2 returns the porra to the caller without a request, as accept does.
                    intent.putExtra("NOTIFICATION", porra.getRequestType());
                    intent.putExtra("PORRA", porra.getPorraId());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }else if(porra.getRequestType() == 3
                    || porra.getRequestType() == 6){
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_porra_state);

        localTeamView = (TextView) findViewById(R.id.tvMatchLocalTeam);
        visitorTeamView = (TextView) findViewById(R.id.tvMatchVisitorTeam);
        localScoreView = (TextView) findViewById(R.id.tvMatchLocalTeamScore);
        visitorScoreView = (TextView) findViewById(R.id.tvMatchVisitantTeamScore);
        groupNameView = (TextView) findViewById(R.id.tvGroupName);
        messageView = (TextView) findViewById(R.id.tvMessage);
        dateView = (TextView) findViewById(R.id.tvDate);
        hourView = (TextView) findViewById(R.id.tvHour);
        flagView = (ImageView) findViewById(R.id.imFlag);
        coinsView = (TextView) findViewById(R.id.tvCoinsNoti);
        cancelText = (TextView) findViewById(R.id.btnCancelText);
        participantsView = (TextView) findViewById(R.id.tvNumParticipants);

        coinsLayout = (LinearLayout) findViewById(R.id.lyCoins);
        organizeLayout = (RelativeLayout) findViewById(R.id.lyMatchSelectedOrganize);
        topLayout = (LinearLayout) findViewById(R.id.lyTop);

        avatar = (Avatar) findViewById(R.id.imAvatar);
        rejectButton = (RelativeLayout) findViewById(R.id.btnReject);
        acceptButton = (RelativeLayout) findViewById(R.id.btnAccept);
        cancelButton = (RelativeLayout) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);

        // Must exist before any click or onActivityResult puts fields into it.
        params = new HashMap<String, String>();

        // Avatar size in pixels is 70 dp by 100 dp scaled by display density, so at density 2.0
        // largura is 140 and altura is 200.
        int largura = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                70, getResources().getDisplayMetrics());
        int altura = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                100, getResources().getDisplayMetrics());

        // Temporarily the launch intent; it is replaced by an empty result Intent at the end of
        // this method.
        intent = getIntent();

        boolean shouldUpdateButtons = true;
        boolean hasCoins;

        // A count of zero or less shows "-"; without the extra the view keeps its layout text.
        if(intent.hasExtra("numParticipants")){
            int numParticipants = intent.getIntExtra("numParticipants", 0);
            if(numParticipants > 0){
                participantsView.setText(Integer.toString(numParticipants));
            }else{
                participantsView.setText("-");
            }
        }

        // Scores are read only when localScore is present; negative values, such as -1, show "-",
        // and visitorScore defaults to 0.
        if (intent.hasExtra("localScore")) {
            int localScore = intent.getIntExtra("localScore", 0);
            int visitorScore = intent.getIntExtra("visitorScore", 0);

            if(localScore >= 0){
                localScoreView.setText(Integer.toString(localScore));
            }else{
                localScoreView.setText("-");
            }

            if(visitorScore >= 0){
                visitorScoreView.setText(Integer.toString(visitorScore));
            }else{
                visitorScoreView.setText("-");
            }
        }

        // Without PARENT the popup comes from a notification: PorraMatch parses the NOTIFICATION
        // string, and parentType stays 0.
        if(!intent.hasExtra("PARENT")){
            porra = new PorraMatch(getApplicationContext(),
                    intent.getStringExtra("NOTIFICATION"));

            if (porra.getAvatar() != null) {
                avatar.loadAvatar(new Avatar2(porra.getAvatar()),
                        largura, altura);
            }

            if (porra.getParticipantNick() != null) {
                avatar.setNick(porra.getParticipantNick());
                avatar.shrinkNick();
            }

            String coins = porra.getCoinsNeeded();
            hasCoins = false;

            // With no coins field hasCoins stays false; a value of "0" also gives false, so an
            // invitation then hides the coins row.
            if(coins != null){
                hasCoins = (Integer.parseInt(coins) != 0);
                coinsView.setText(coins);
            }

        }else{
            // With PARENT the porra is rebuilt from separate extras, and CODE gives the request
            // type, 0 if absent.
            int requestType = intent.getIntExtra("CODE", 0);
            String matchState = intent.getStringExtra("STATE");
            String coins = "0";
            hasCoins = true;
            // A null COINS extra hides the coins row and leaves coins null for the text set below.
            try {
                coins = intent.getStringExtra("COINS");
                if(coins == null){
                    coinsLayout.setVisibility(View.INVISIBLE);
                    hasCoins = false;
                }
            } catch (Exception e) {
                coinsLayout.setVisibility(View.INVISIBLE);
                hasCoins = false;
            }

            // These two states override CODE, so such a porra gets only the accept button, which
            // just closes.
            if (matchState.equals("Eliminada"))
                requestType = 6;
            else if (matchState.equals("Expulsado"))
                requestType = 3;

            try {
                String avatarString = intent.getStringExtra("AVATAR");
                if (avatarString != null) {
                    // An empty avatar object is sent to the fallback below, which builds the same
                    // PorraMatch with an empty JSONObject and a default Avatar2; unparseable
                    // avatar JSON ends up there too.
                    if (avatarString.equals("{}"))
                        throw new JSONException("Error con avatar");

                    porra = new PorraMatch(intent.getStringExtra("PORRA_ID"),
                            "",
                            intent.getStringExtra("LOCAL_TEAM"),
                            0,
                            intent.getStringExtra("VISITOR_TEAM"),
                            0,
                            intent.getStringExtra("DATE"),
                            intent.getStringExtra("STATE"),
                            intent.getStringExtra("GROUP_NAME"),
                            intent.getStringExtra(AppConstants.userNickKey),
                            intent.getStringExtra("participantID"),
                            new JSONObject(avatarString),
                            requestType);
                    porra.setRelativeDate(intent.getStringExtra("HOUR"));
                    porra.setCategoryId(intent.getStringExtra("categoryID"));
                    porra.setLeagueId(intent.getStringExtra("leagueID"));

                    avatar.loadAvatar(new Avatar2(new JSONObject(avatarString)),
                            largura, altura);
                } else {
                    // Without AVATAR only the porra id is set, so the team names, group and nick
                    // come from PorraMatch's defaults.
                    porra = new PorraMatch();
                    porra.setPorraId(intent.getStringExtra("PORRA_ID"));
                }

            } catch (JSONException e) {
                porra = new PorraMatch(intent.getStringExtra("PORRA_ID"), "",
                        intent.getStringExtra("LOCAL_TEAM"),
                        0,
                        intent.getStringExtra("VISITOR_TEAM"),
                        0,
                        intent.getStringExtra("DATE"),
                        intent.getStringExtra("STATE"),
                        intent.getStringExtra("GROUP_NAME"),
                        intent.getStringExtra(AppConstants.userNickKey),
                        intent.getStringExtra("participantID"),
                        new JSONObject(),
                        requestType);
                porra.setRelativeDate(intent.getStringExtra("HOUR"));
                porra.setCategoryId(intent.getStringExtra("categoryID"));
                porra.setLeagueId(intent.getStringExtra("leagueID"));

                avatar.loadAvatar(new Avatar2(), largura, altura);
            }
            avatar.setNick(porra.getParticipantNick());
            avatar.shrinkNick();

            // Read after the porra is built; 3 shows the delete message with only cancel and
            // accept, and skips updateButtons.
            parentType = intent.getIntExtra("PARENT", 0);

            if (parentType == 3) {
                avatar.setVisibility(View.GONE);
                messageView.setText(R.string.notification_delete_game);
                cancelButton.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.GONE);
                shouldUpdateButtons = false;

            }
            coinsView.setText(coins);
        }

        // Skipped only for parentType 3, whose buttons were already set above.
        if(shouldUpdateButtons){
            updateButtons(hasCoins);
        }

        setupPopUpSize();

        // A porras extra hides the match block; otherwise the block is filled from porra, with the
        // league flag chosen from the category and league ids.
        if(intent.hasExtra("porras")){
            organizeLayout.setVisibility(View.GONE);
        }else{
            dateView.setVisibility(View.VISIBLE);
            organizeLayout.setVisibility(View.VISIBLE);
            groupNameView.setText(porra.getGroupName());
            localTeamView.setText(porra.getLocalTeamName());
            visitorTeamView.setText(porra.getVisitorTeamName());
            dateView.setText(porra.getDateLabel());
            hourView.setText(porra.getRelativeDate());

            flagView.setImageResource(IconResources.getLeagueIcon(
                    porra.getCategoryId(), porra.getLeagueId()));
        }

        // From here on intent is the result Intent: extras put by onClick or onActivityResult are
        // returned through setResult, while launch extras stay reachable through getIntent().
        intent = new Intent();
    }

    @Override
    protected void onResume() {
        // Plays on every resume, so it also sounds when the score popup closes and this popup is
        // shown again.
        super.onResume();
        SoundPlayer.playSound(this,R.raw.popup_in);
    }

}
