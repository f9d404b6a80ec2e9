/*
 * Hosts a turn-based board duel as an Activity whose swipeable pager holds a board page at index 1
 * and a chat page at index 2, and relays taps, back presses and popup results to those fragments.
 * onCreate reads the duel and opponent from the launching Intent, builds the pager and calls
 * loadGame, which may replay a cached game after a short delay and then, when the stored next-call
 * date has passed, sends a Volley request whose listeners feed parseGame. parseGame passes the
 * game object to the board and sets who is the opponent and who is this user. The board fragment
 * calls back into the show* and update* methods to drive the bottom info bar, and setReturnData
 * builds the result Intent read by the caller.
 */
package com.zalbetec.activities.strategoal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTitleStrip;

import app.core.adapters.strategoal.StrategoalPagerAdapter;
import app.model.Avatar2;
import app.core.models.strategoal.Piece;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalbetec.R;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.fragments.chat.ChatFragment;
import com.zalbetec.fragments.strategoal.BoardFragment;
import app.limits.AppUrls;
import com.zalbetec.utilities.BaseGameActivity;
import app.util.CodeLabel;
import app.util.BitmapUtils;
import com.zalbetec.utilities.customlayouts.LockablePageViewPager;
import app.util.SoundPlayer;
import com.zalbetec.utilities.customlayouts.HideNavigationEditText;
import com.zalbetec.utilities.customlayouts.LoadingDialog;
import app.db.AppDatabase;
import app.util.AppConstants;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StrategoalGameActivity extends BaseGameActivity implements View.OnClickListener {
	
	//Views
	RelativeLayout rootLayout;

	/**
	 * Created in onCreate before any fragment lookup; most helpers fetch fragment 1 (board) or 2
	 * (chat) from it and skip the call when it is null.
	 */
	StrategoalPagerAdapter pagerAdapter;
	BitmapDrawable backgroundDrawable;
	BitmapDrawable bottomGradientDrawable;
	
	private Button optionsContextualButton;
	private Button optionsButton;
	
	RelativeLayout bottomGameLayout;
	RelativeLayout commentLayout;
	private Button sendCommentButton;
	HideNavigationEditText commentInput;
	LinearLayout sendCommentLayout;
	private TextView pendingChatsText;
	
	private TextView mainInfoText;
	private TextView greenInfoText;
	RelativeLayout bottomPhaseLayout;
	private RelativeLayout bottomGreenLayout;
	RelativeLayout confirmButtonLayout;
	private RelativeLayout infoButtonLayout;
	private ImageView infoImage;
	
	private RelativeLayout leaveContextualLayout;
	private RelativeLayout leaveButton;
	private RelativeLayout infoButton;
	private RelativeLayout backButton;
	private RelativeLayout eloButton;
	private TextView eloText;

	
	LockablePageViewPager viewPager;
	
	private boolean initialized;

	/**
	 * Static, so it is shared by every instance of this activity: false between onResume and
	 * onPause, true otherwise.
	 */
	public static Boolean paused = true;
	/**
	 * Tracks whether the confirm button is shown; every method that shows or hides
	 * confirmButtonLayout updates it in the same step.
	 */
	boolean confirmVisible = false;
	/**
	 * Set at most once with a non-empty id; see setChatId.
	 */
	private String chatId = null;
	/**
	 * Makes the still-your-turn warning appear once per activity, so a second back press closes
	 * the game.
	 */
	private boolean turnCheckShown = false;
	private boolean cancelled = false;
	/**
	 * Stays null unless the launching Intent carries a "myTurn" extra.
	 */
	private Boolean myTurn = null;

	/**
	 * Set by parseGame by comparing the game's first user id with the stored user id; it picks
	 * which side is the opponent and is passed to the swipe tutorial.
	 */
	private boolean iAmUserOne;
	private String pendingText;
	private String gameId;
	String participantId;
	private String participantNick;
	private String participantAvatar;
	private Avatar2 participantUserInfo;
    private String myNick;
    private String myAvatarJson;
    private Avatar2 myUserInfo;
	private String userId;
	private String facebookId;
	private String facebookName;
	private String facebookLink;
	private String groupName;
	
	private boolean backHandled = false;
	/**
	 * Piece, owner flag and self flag stored by setInfoButton and sent as extras when the info
	 * button opens the move list popup.
	 */
	private int selectedPiece;
	private boolean userOneFlag;
	private boolean selfFlag;
	private int unusedCount = 0;
	
	LoadingDialog loadingDialog;
	
	/**
	 * Time of the last accepted click, in elapsedRealtime milliseconds; read by isDoubleClick.
	 */
	private long lastClickTime = 0;
	private int pendingChatCount;
	private int arrowTrickCount;
	/**
	 * Set false in onCreate; when true, parseGame re-reads the arrow trick count and may show the
	 * swipe tutorial.
	 */
	private boolean needsReload;
	private boolean duelChatTipShown = false;
	/**
	 * True once the stored "TrickInfoDuelChat" count exceeds 2, which blocks showDuelChatTip.
	 */
	private boolean duelChatTipSeen = false;
	/**
	 * Created lazily and reused, so extras written by earlier setReturnData calls remain unless a
	 * later call overwrites them.
	 */
	private Intent resultIntent;
	
	/**
	 * Once true, showMyMove, showOpponentMove and showWaitingTurn no longer touch the bottom bar,
	 * so the end-of-game message stays.
	 */
	public boolean gameOver = false;
	
	private Double eloBet = 0.0;
	
	/**
	 * Lets loadGame replay cached game data only until its first server call, which sets this to
	 * false.
	 */
	private boolean localCacheAllowed = true;
	
	RequestQueue requestQueue;

    @Override
    public boolean supportsChat() {
        return true;
    }

    @Override
    public boolean supportsComments() {
        return true;
    }

    @Override
    public String getParticipantId() { return participantId; }

    @Override
    public String getParticipantNick() { return participantNick; }

    @Override
    public String getParticipantAvatar() { return participantAvatar; }

    @Override
    public String getMyNick() { return myNick; }

    @Override
    public Avatar2 getMyUserInfo() { return myUserInfo; }

    @Override
    public String getMyAvatarJson() { return myAvatarJson; }

    @Override
    public String getChatId() { return chatId; }

    @Override
    public void setChatId(String id) {
		// Keeps only the first non-empty id: a later call with a different id is logged and
		// ignored while chatId holds a value.
		Log.e("Chat","Set ChatID : "+id);
		if(chatId != null && !chatId.equals("")){
			Log.e("Chat","Was not null Before :"+id);
		}else{
			Log.e("Chat","Was null");
			chatId = id;
		}
	}

    @Override
    public void setFacebookId(String id) { facebookId = id; }

    @Override
    public void sendChatMessage(String text, boolean silent) {
		// The chat fragment sits at pager index 2; if the adapter or the fragment is missing the
		// message is dropped.
		StrategoalPagerAdapter sadapter = pagerAdapter;
		if(sadapter != null){
			ChatFragment frag = (ChatFragment) sadapter.getFragment(2);
			if(frag != null){
				frag.sendMessage(text, silent, this, "");
			}
		}
	}

    @Override
    public void setCommentsEnabled(boolean enabled) {
		StrategoalPagerAdapter sadapter = pagerAdapter;
		if(sadapter != null){
			ChatFragment frag = (ChatFragment) sadapter.getFragment(2);
			if(frag != null){
				frag.setCommentsEnabled(enabled);
			}
		}
	}

    @Override
    public void setPendingChatCount(int count) {
		pendingChatCount = count;
		// The badge shows the count as text and is hidden at zero; a negative count would still be
		// shown.
		pendingChatsText.setText(Integer.toString(pendingChatCount));
		
		if(pendingChatCount == 0){
			pendingChatsText.setVisibility(View.GONE);
		}
		else{
			pendingChatsText.setVisibility(View.VISIBLE);
		}
	}

    @Override
    public boolean showsTrickArrows() { return true; }

    @Override
    public void setChatVisible(boolean visible) {}

    @Override
    public void setOpponentOnline(boolean online) {}

    @Override
    public void onChatEvent(int event) {}

    @Override
    public int getGameType() { return 0; }

    @Override
    public boolean isGroupChat() { return false; }

	public void updateMoveInfo(Piece piece1, Piece piece2, int possibleMoves){
		// Hide confirm first so only the branch where both pieces are chosen and moves exist shows
		// it again.
		confirmButtonLayout.setVisibility(View.GONE);
		confirmVisible = false;
		
		if(piece1 == null){
			mainInfoText.setText(R.string.strategoal_move_piece);
		}
		else{
			// A first piece with no legal moves shows the unable message and never asks for a
			// target.
			if(possibleMoves == 0){
				mainInfoText.setText(R.string.strategoal_move_piece_unable);
			}
			else{
				if(piece2 == null){
					mainInfoText.setText(R.string.strategoal_move_piece_second);
				}
				else{
					// A target id equal to the opponent's id counts as an attack, any other id as
					// a pass, and a null id or the literal text "null" as a plain move to an empty
					// square.
					if(piece2.id != null && !piece2.id.equals("null")){
						if(piece2.id.equals(participantId)){
							mainInfoText.setText(R.string.strategoal_move_piece_confirm_attack);
						}
						else{
							mainInfoText.setText(R.string.strategoal_move_piece_confirm_pass);
						}
					}
					else{
						mainInfoText.setText(R.string.strategoal_move_piece_confirm_move);
					}

					confirmButtonLayout.setVisibility(View.VISIBLE);
					confirmVisible = true;
				}
			}
		}
	}

	public void setReturnData(boolean myTurn, boolean ended, boolean winner, String expiration, long timeLeft, boolean played, boolean sorted){
		Log.e("DuelLocal","Set return data");
		if(resultIntent == null){
			resultIntent = new Intent();
		}
		// The game id is written on every call, whatever the other flags are.
		resultIntent.putExtra("gameID", gameId);			

		resultIntent.putExtra("played", played);
		resultIntent.putExtra("sorted", sorted);
		// After a move, the expiration and time-left extras are added only when the expiration is
		// non-empty; ended and winner are always written.
		if(played){
			Log.e("DuelLocal","Played");
			resultIntent.putExtra("myTurn", myTurn);
			if(expiration != null){
				if(!expiration.equals("")){
					resultIntent.putExtra("expirationDateTurn", expiration);
					resultIntent.putExtra("timeLeftToPlayOther", timeLeft);
				}
			}
			resultIntent.putExtra("ended", ended);				
			resultIntent.putExtra("winner", winner);				
		}else{
			// When nothing was played but pieces were sorted, a non-null expiration (even empty)
			// marks it as this user's turn.
			if(sorted){
				Log.e("DuelLocal","Sorted");
				if(expiration != null){
					Log.e("DuelLocal","ExpiDate not null");
					resultIntent.putExtra("myTurn", true);
					resultIntent.putExtra("expirationDateTurn", expiration);
					resultIntent.putExtra("timeLeftToPlayOther", timeLeft);
				}
			}
		}
					
		// Overwrites any earlier result, so the latest call decides what the calling activity
		// receives.
		setResult(RESULT_OK, resultIntent);
	}
	
	public void showDuelHelp(AppDatabase preferences, boolean checkTrick){
		// With checkTrick false (the info button) the help always opens; with true it opens only
		// while the stored count is 0 or less, and saving 1 keeps the automatic display to one
		// time.
		if(!checkTrick || preferences.getTrick("TrickInfoDuel") <= 0){
			preferences.saveTrickCount(1, "TrickInfoDuel");			
			
			// Board updates are paused before the popup covers the activity.
			pagerAdapter.pauseUpdates();
			
			Intent intent = new Intent(getApplicationContext(), ConfirmLightBluePopupActivity.class);
			intent.putExtra("ONLY_ACCEPT", true);
			intent.putExtra("text", getString(R.string.new_popup_help_duel_1));
			intent.putExtra("textExtra", getString(R.string.new_popup_help_duel_2));
			intent.putExtra("duel", true);
			// Request code 47 is handled in onActivityResult, where result code 1 moves the pager
			// to the first page.
			startActivityForResult(intent, 47);
		}		
	}
	
	public void showMyMove(){
		//Hide confirm
		if(!gameOver){
			bottomGreenLayout.setVisibility(View.GONE);
			confirmVisible = false;
			confirmButtonLayout.setVisibility(View.GONE);
			mainInfoText.setText(R.string.strategoal_my_move);
		}
	}
	
	/**
	 * Shown even after gameOver, unlike the other turn messages.
	 */
	public void showOpponentRefused(){
		greenInfoText.setText(R.string.duel_refused_opponent);
		confirmButtonLayout.setVisibility(View.GONE);
		infoButtonLayout.setVisibility(View.GONE);
		bottomGreenLayout.setVisibility(View.VISIBLE);
		confirmVisible = false;
	}
	
	public void showOpponentMove(){
		//Hide confirm
		if(!gameOver){
			bottomGreenLayout.setVisibility(View.GONE);
			confirmVisible = false;
			confirmButtonLayout.setVisibility(View.GONE);
			mainInfoText.setText(R.string.strategoal_opponent_move);
		}
	}
	
	public void showWaitingTurn(){
		//Hide confirm
		if(!gameOver){
			greenInfoText.setText(R.string.strategoal_waiting_turn);
			confirmButtonLayout.setVisibility(View.GONE);
			infoButtonLayout.setVisibility(View.GONE);
			bottomGreenLayout.setVisibility(View.VISIBLE);		
			confirmVisible = false;
		}
	}
	
	/**
	 * In the sort phase the confirm button is shown straight away, without any piece being
	 * selected.
	 */
	public void showSortPhase(){
		bottomGreenLayout.setVisibility(View.GONE);
		mainInfoText.setText(R.string.strategoal_sort);
		confirmButtonLayout.setVisibility(View.VISIBLE);
		infoButtonLayout.setVisibility(View.GONE);
		confirmVisible = true;
	}
	
	public void showDuelChatTip(){
		Log.e("Strategoal","SHOW New User Duel Chat");
		AppDatabase preferences = new AppDatabase(this);
		int delay = preferences.getTrick("TrickInfoDuelChat");
		// The tip is shown only while the stored count is 0 or less and duelChatTipSeen, set in
		// onCreate when the count exceeds 2, is false.
		boolean newTrick = delay <= 0;
		if(newTrick){
			newTrick = !duelChatTipSeen;
		}
		
		if(newTrick){
			ShowDuelChatTipTask task = new ShowDuelChatTipTask(this);
			final Handler handler = new Handler();
			// Posted rather than run in place, so the tip task runs after the current message on
			// this thread's looper finishes.
			handler.post(task);
		}
	}
	
	private void scheduleNextCall(AppDatabase preferences){
		Date dateRet = new Date();
       	Calendar cal = Calendar.getInstance();
       	cal.setTime(dateRet);
       	// The stored delay is added in seconds: a value of 30 sets the next allowed call 30
       	// seconds from now, under the key "duel" plus gameId.
       	cal.add(Calendar.SECOND, preferences.getCallDelayMinutes("repCallDuel"));
       	dateRet = cal.getTime();
       	preferences.saveUrlDate("duel"+gameId, dateRet);
	}
	
	public void clearDuelListDate(AppDatabase preferences){
		preferences.saveUrlDate("duel_list", null);
	}
	
	/**
	 * Returns true when no date is stored for this duel or the current time is past it, e.g.
	 * stored 12:00:30 and now 12:00:31 gives true.
	 */
	private boolean shouldCallServer(AppDatabase preferences){
		Date retDate = preferences.getUrlDate("duel"+gameId);
		Date nowDate = new Date();
		Log.e("Duel","-- Checking duel date + duel"+gameId+" --");
		Log.e("Duel","Date duel: "+retDate);
		Log.e("Duel","Date now: "+nowDate);
		return retDate == null || nowDate.after(retDate);
	}
	
	/**
	 * Created on first use and cleared in onDestroy, so a call after onDestroy builds a new queue.
	 */
	public RequestQueue getRequestQueue(){
		if(requestQueue == null){
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return requestQueue;
	}
	
	public String getGroupName(){
		return groupName;
	}
	
	private void confirmAbandon(){
		StrategoalPagerAdapter sadapter = pagerAdapter;
		if(sadapter != null){
			BoardFragment boardFrag = (BoardFragment) sadapter.getFragment(1);
			if(boardFrag != null){
				boardFrag.abandonGame();
			}	
		}
	}
	
	public void previousPage(){
    	int currentPage = viewPager.getCurrentItem();
    	// Moves back only from a page between 1 and count minus 1, so page 0 stays put.
    	if(currentPage > 0){
	    	if(currentPage < viewPager.getAdapter().getCount()){
	    		currentPage--;
	    		viewPager.setCurrentItem(currentPage, true);
	    	}
    	}
	}

	public void nextPage(){
		int currentPage = viewPager.getCurrentItem();
    	// Moves forward only while a later page exists; from the last page nothing happens.
    	if(currentPage < viewPager.getAdapter().getCount()-1){
    		currentPage++;
    		viewPager.setCurrentItem(currentPage, true);
    	}
	}

	public void goToFirstPage(){
		int currentPage = viewPager.getCurrentItem();
		// Counts down to 0 from any page inside the adapter's range, so from page 2 the pager
		// animates to page 0; an index at or beyond the count is left unchanged.
		while(currentPage > 0 && currentPage < viewPager.getAdapter().getCount()){
			currentPage -= 1;
		}
		viewPager.setCurrentItem(currentPage, true);
	}

	public void setSwipeEnabled(boolean enabled){
		if(viewPager != null){
			if(!enabled){
				// Locking jumps to the board page without animation before swipes are disabled, so
				// the pager can't stay stuck on another page.
				viewPager.setCurrentItem(1, false);
			}
			viewPager.setAllowedSwipeDirection(enabled ? AppConstants.SideFilter.all : AppConstants.SideFilter.none);
		}
	}

	public void setBackHandled(boolean backHandled){
		this.backHandled = backHandled;
	}
	
	public void hideInfoButton(){
		infoButtonLayout.setVisibility(View.GONE);
	}
	
	public void setAdapterMode(int mode){
		pagerAdapter.setMode(mode);
	}
	
	public void showSwipeTutorial(int trickCount){
		Intent intent = new Intent(getApplicationContext(),StrategoalSwypeActivity.class);
		intent.putExtra("TrickArrowDuel",trickCount);
        intent.putExtra("USER_ONE", iAmUserOne);
        pagerAdapter.pauseUpdates();
		startActivity(intent);
	}
	
	public boolean isDuelChatTipSeen(){
		return duelChatTipSeen;
	}

	public void parseGame(String json, boolean selfTurn, boolean opponentSorted, boolean firstTurn){
		// Null or empty input is ignored, which leaves all participant fields as they were.
		if(json != null && !json.isEmpty()){

			Log.e("ParseGame","--------------");
			Log.e("ParseGame","JSON : "+json);
			Log.e("ParseGame","--------------");

			JSONObject jsonObject;
			final AppDatabase preferences = new AppDatabase(getApplicationContext());
			try {
				jsonObject = new JSONObject(json);
				JSONObject gameObject = jsonObject.getJSONObject("game");
				Log.e("Game","Game");
				int ballType = 0;
				// A game without "ballType" keeps ball type 0.
				try{
					ballType = gameObject.getInt("ballType");
				}catch(JSONException e){

				}
				Log.e("Game","TypeBall");

				// The board gets the game before the users are parsed, so it is updated even when
				// user parsing later throws.
				BoardFragment boardFrag = ((BoardFragment) pagerAdapter.getFragment(1));
				if(boardFrag != null) {
					boardFrag.setBallType(ballType);
					boardFrag.setSelfTurn(selfTurn);
					boardFrag.setOpponentSorted(opponentSorted);
					boardFrag.updateGame(gameObject, true, preferences, firstTurn, false);
				}
				JSONObject user1 = gameObject.getJSONObject("userOne");

				String user1Id = user1.getString("_id");
				String user1Nick = user1.getString("nick");
				String user1Avatar = user1.getString("avatar");

				JSONObject user2 = null;
				String user2Id = "";
				// A game with no second user leaves the second id, nick and avatar as empty
				// strings.
				try {
					user2 = gameObject.getJSONObject("userTwo");
				}catch(JSONException e) {
				}

				String user2Nick = "";
				String user2Avatar = "";
				if(user2 != null) {
					user2Id = user2.getString("_id");
					user2Nick = user2.getString("nick");
					user2Avatar = user2.getString("avatar");
				}
				// Index 0 of the stored credentials is the user id; loadGame uses index 1 as the
				// token in the request URL.
				iAmUserOne = user1Id.equals(preferences.getUserIdAndToken()[0]);
				//Check trick count
				if(needsReload){
					arrowTrickCount = preferences.getTrick("TrickArrowDuel");
					// The tutorial needs a known opponent and a stored arrow count below 1.
					if(participantId != null && !participantId.equals("") && arrowTrickCount < 1) {
						showSwipeTutorial(arrowTrickCount);
					}
				}

				boolean userOneSorted = false;
				boolean userTwoSorted = false;
				// Help shows while either side has not sorted; if "userOneSorted" or
				// "userTwoSorted" is missing, the exception skips the help.
				try {
					userOneSorted = gameObject.getBoolean("userOneSorted");
					userTwoSorted = gameObject.getBoolean("userTwoSorted");
					if(!userOneSorted || !userTwoSorted){
						showDuelHelp(preferences, true);
					}
				}catch(JSONException ignored){
					Log.e("Game","Exception");
				}

				Log.e("Game", "IAmUserOne");
				// The other user becomes the participant and the matching user becomes this
				// player; nick, raw avatar JSON and parsed Avatar2 are all taken from the same
				// user object.
				if(iAmUserOne){
					participantId = user2Id;
					participantNick = user2Nick;
					participantAvatar = user2Avatar;
					// An empty avatar for a missing second user becomes an empty Avatar2 rather
					// than a JSON error.
					if(user2Avatar != null && !user2Avatar.isEmpty()) {
						participantUserInfo = new Avatar2(new JSONObject(user2Avatar));
					}else{
						participantUserInfo = new Avatar2(new JSONObject());
					}

					myNick = user1Nick;
					myAvatarJson = user1Avatar;
					myUserInfo = new Avatar2(new JSONObject(user1Avatar));
				}else{
					participantId = user1Id;
					participantNick = user1Nick;
					participantAvatar = user1Avatar;
					participantUserInfo = new Avatar2(new JSONObject(user1Avatar));

					myNick = user2Nick;
					myAvatarJson = user2Avatar;
					myUserInfo = new Avatar2(new JSONObject(user2Avatar));
				}

			} catch (JSONException e) {
				//Error en el JSON
				Log.e("Error","JSON");
				Log.e("Error",e.toString());

			}
		}
	}

	public void loadGame(String requestedGameId, boolean selfTurn, boolean forceCallServer){
		// Flow: forced calls clear the stored call dates; otherwise cached data is shown first,
		// and the server is called only when the stored next-call date has passed.
		Log.e("Duel","Get Game called");
		Log.e("Duel","forceCallServer: "+forceCallServer);
		AppDatabase preferences = new AppDatabase(getApplicationContext());
		if(forceCallServer){
			Log.e("Duel","Delete time to call");
			resetCallDates(preferences);
		}
		String[] credentials = preferences.getUserIdAndToken();
		String cacheKey = "duel_" + requestedGameId;
		CodeLabel cached = preferences.getCall(cacheKey);
		// The cache entry's code is sent with the request as a number and its label holds the game
		// JSON; with no entry both are absent and hash is null.
		Integer hash = cached != null ? Integer.valueOf(cached.getCode()) : null;
		//Show cached data first, if any
		if(!forceCallServer && cached != null){
			Log.e("Duel","Hash not null");
			Log.e("Duel","forceCallServer: "+forceCallServer);
			String localData = cached.getLabel();
			if(localData != null && localCacheAllowed){
				Log.e("Duel","LocalData Usage --");
				// The 100 ms delay gives the activity time to finish setup before
				// LocalGameDataTask runs on the current thread's looper.
				new PlainHandler().postDelayed(new LocalGameDataTask(this, localData, selfTurn), 100);
			}
		}
		// The cache key uses requestedGameId, but shouldCallServer checks the date stored for the
		// gameId field.
		if(!forceCallServer && !shouldCallServer(preferences)){
			Log.e("Duel","Not calling server");
			Log.e("Duel","forceCallServer: "+forceCallServer);
			return;
		}
		// From here on only server data is used; later loads skip the cached replay.
		localCacheAllowed = false;
		Log.e("Duel","-->Calling server DUEL data");
		// The next allowed call time is stored before sending, so a repeat load inside that delay
		// reads only the cache.
		scheduleNextCall(preferences);
		String url = AppUrls.getGameByIdUrl() + credentials[0] + "/" + credentials[1];
		if(requestQueue == null){
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		GameResponseListener listener = new GameResponseListener(this, preferences, cacheKey, selfTurn);
		GameErrorListener errorListener = new GameErrorListener(this);
		Request<String> request = new GameRequest(this, 1, url, listener, errorListener, requestedGameId, hash);
		request.setShouldCache(false);
		request.setTag(this);
		// Timeout of 120000 ms, zero retries and backoff multiplier 1.0, so a failed or slow
		// request reaches the error listener once, after at most two minutes.
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
		// The cache is cleared and shouldCache is false, so Volley's response cache is not used
		// for this request.
		requestQueue.getCache().clear();
		requestQueue.add(request);
	}

	private Double computeEloChange(boolean win, Double myElo, Double opponentElo){
		// Null when either rating is missing; showVictory and showDefeat pass that null to
		// showElo.
		if(myElo == null || opponentElo == null){ return null; }
		Double k = 100.0;
		Double myEloExpectation;
		Double opponentEloExpectation;

		Double eloDiff = myElo - opponentElo;
		//Truncar para evitar valores que se disparen demasiado
		Double maxDiff = 100.0;
		// The difference is clamped to the range -100 to 100.
		eloDiff = Math.min(maxDiff, eloDiff);
		eloDiff = Math.max(-maxDiff, eloDiff);

		// Example: myElo 1500, opponentElo 1350 gives a difference clamped to 100; the opponent
		// term is 10^-1 + 1 = 1.1 and the own term is 10^1 + 1 = 11, so a win returns 1.1 and a
		// loss returns -11.
		opponentEloExpectation = Math.pow(10, (-1)*eloDiff/k)+1;
		myEloExpectation = Math.pow(10, (eloDiff)/k)+1;
		if(win){
			return opponentEloExpectation;
		}else{
			return (-1)*myEloExpectation;
		}
	}
	
	@SuppressLint("SetTextI18n")
	private void showElo(Double eloBet){
	}
	
    public void showVictory(boolean myWin, boolean oponentAbandoned, Double myElo, Double opponentElo, boolean noRating){
    	// Set first so later turn updates from the board leave the final message in place.
    	gameOver = true;
    	bottomGreenLayout.setVisibility(View.VISIBLE);
    	confirmButtonLayout.setVisibility(View.GONE);
    	infoButtonLayout.setVisibility(View.GONE);
    	confirmVisible = false;
    	// A cancelled duel writes to the main info text and shows no rating change.
    	if(cancelled){
    		mainInfoText.setText(getString(R.string.strategoal_duel_canceled));
    	}
    	else{
	    	String infoText = getString(R.string.strategoal_win);
	        // The first flag adds the opponent-time-expired text; the abandon text is added only
	        // when that flag is false.
	        if(myWin){
	        	infoText += " " + getString(R.string.duel_his_time_expired);
	        }
	        else if (oponentAbandoned) {
	        	infoText += " " + getString(R.string.duel_opponent_abandoned);
	        }
	        greenInfoText.setText(infoText);
	        if(noRating){
	        	showElo(0.0);
	        }else{
	        	showElo(computeEloChange(true, myElo, opponentElo));
	        }
    	}
    }
    
    public void showDefeat(boolean myLose, boolean oponentAbandoned, Double myElo, Double opponentElo, boolean noRating){
    	gameOver = true;
    	// Changes the green bar's background; nothing shown here sets it back.
    	bottomGreenLayout.setBackgroundResource(R.drawable.button_style_square_red_to_blue);
    	bottomGreenLayout.setVisibility(View.VISIBLE);
    	confirmButtonLayout.setVisibility(View.GONE);
    	infoButtonLayout.setVisibility(View.GONE);
    	confirmVisible = false;
    	if(cancelled){
    		mainInfoText.setText(getString(R.string.strategoal_duel_canceled));
    	}
    	else{
	    	String infoText = getString(R.string.strategoal_lose);
	        if(myLose){
	        	infoText += " " + getString(R.string.duel_your_time_expired);
	        }
	        else if (oponentAbandoned) {
	        	infoText += " " + getString(R.string.duel_you_abandoned);
	        }
	        greenInfoText.setText(infoText);
	        if(noRating){
	        	showElo(0.0);
	        }else{
	        	showElo(computeEloChange(false, myElo, opponentElo));
	        }
    	}
    }

	public void resetCallDates(AppDatabase preferences) {
		// Clears the "duel" plus gameId date that shouldCallServer reads, the "duel_" plus gameId
		// date and the duel list date, so the next check calls the server.
		preferences.saveUrlDate("duel" + gameId, null);
		preferences.saveUrlDate("duel_" + gameId, null);
		clearDuelListDate(preferences);
	}
	
	public void setInfoButton(int imageResource, int piece, boolean userOne, boolean self){
		// A negative resource hides the button and keeps the previous piece values; a resource of
		// 0 or more shows it and stores them for the move list popup.
		if(imageResource >= 0){
			infoButtonLayout.setVisibility(View.VISIBLE);
			infoImage.setImageResource(imageResource);
			selectedPiece = piece;
			userOneFlag = userOne;
			selfFlag = self;
		}
		else{
			infoButtonLayout.setVisibility(View.GONE);
		}
	}

    @Override
    public boolean showsEloBadge() { return false; }

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates it;
	 * loadGame uses it to post the cached replay.
	 */
	static class PlainHandler extends Handler{
		
	}

	@Override
	public void applyImmersiveMode(){
		getWindow().getDecorView().setSystemUiVisibility(0x1706);
	}
	
	@Override
	public boolean isOnChatPage(){
		// Index 2 is the page where the chat fragment sits.
		int itemID = viewPager.getCurrentItem();
		return itemID == 2;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 36 is the abandon confirmation started by requestLeaveGame; only RESULT_OK
		// closes the menu and abandons.
		if(requestCode==36){
			if(resultCode==RESULT_OK){
				leaveContextualLayout.setVisibility(View.GONE);
				confirmAbandon();
			}
		}
		else if(requestCode==31){
			StrategoalPagerAdapter sadapter = pagerAdapter;
			if(sadapter != null){
				ChatFragment chatFragment = (ChatFragment)sadapter.getFragment(2);
				chatFragment.handleActivityResult(requestCode,resultCode,data);
			}
		}
		else if(requestCode == 47){
			if(resultCode==1){
				goToFirstPage();
			}
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Ignores a click that comes less than 400 ms after the previous one
	private boolean isDoubleClick(){
	    // lastClickTime changes only on accepted clicks: accepted at 1000 ms, a tap at 1300 ms is
	    // rejected and a tap at 1450 ms is accepted.
	    if (SystemClock.elapsedRealtime() - lastClickTime < 400){
	        return true;
	    }
	    lastClickTime = SystemClock.elapsedRealtime();
	    return false;
	}

	private boolean isBoardGameEnded(){
		// With no adapter or board fragment the game counts as ended, not started and not this
		// user's turn, so exitWithTurnCheck closes directly.
		boolean ended = true;
		StrategoalPagerAdapter sadapter = pagerAdapter;
		if( sadapter != null){
			BoardFragment boardFrag = (BoardFragment) sadapter.getFragment(1);
			if(boardFrag != null){
				ended = boardFrag.isGameEnded();
			}
		}
		return ended;
	}
	private boolean isBoardGameStarted(){
		boolean started = false;
		StrategoalPagerAdapter sadapter = pagerAdapter;
		if( sadapter != null){
			BoardFragment boardFrag = (BoardFragment) sadapter.getFragment(1);
			if(boardFrag != null){
				started = boardFrag.isGameStarted();
			}
		}
		return started;
	}
	private boolean isBoardMyTurn(){
		boolean myTurnOnBoard = false;
		StrategoalPagerAdapter sadapter = pagerAdapter;
		if( sadapter != null){
			BoardFragment boardFrag = (BoardFragment) sadapter.getFragment(1);
			if(boardFrag != null){
				myTurnOnBoard = boardFrag.isMyTurn();
			}
		}
		return myTurnOnBoard;
	}

	public void closeGame(){
		StrategoalPagerAdapter sadapter = pagerAdapter;
		if(sadapter != null){
			BoardFragment boardFrag = (BoardFragment) sadapter.getFragment(1);
			if(boardFrag != null){
				// The board is told to exit before updates stop and fragments are cleared, then
				// the activity finishes.
				boardFrag.onExit();
			}
			sadapter.stopUpdates();
			sadapter.clearFragments();
		}
		finish();
	}
	
	private void requestLeaveGame(){
		int turns = 0;
		boolean ended = false;
		StrategoalPagerAdapter sadapter = pagerAdapter;
		if(sadapter != null){
			BoardFragment boardFrag = (BoardFragment) sadapter.getFragment(1);
			if(boardFrag != null){
				turns = boardFrag.getTurnCount();
				ended = boardFrag.isGameEnded();
			}
		}
		
		// An ended game closes without a prompt.
		if(ended){
			finish();
		}
		else{
			Intent projectIntent = new Intent(getApplicationContext(), ConfirmDialogActivity.class);	
			// From 9 turns on, a confirm dialog may lead to abandonment via request 36; with fewer
			// turns an accept-only popup explains that more turns are needed and nothing else
			// happens.
			if(turns >= 9){
				projectIntent.putExtra("TEXT", getString(R.string.strategoal_abandon_confirm));
				startActivityForResult(projectIntent,36);
			}
			else{
				projectIntent.putExtra("TEXT", getString(R.string.strategoal_abandon_more_turns));
				projectIntent.putExtra("ONLY_ACCEPT", true);
				startActivity(projectIntent);
			}
		}
		
	}
	
	private void toggleLeaveMenu(){
		// Each call flips the menu: INVISIBLE keeps the phase bar's layout space while the menu is
		// open, and the two options buttons swap their selected state.
		boolean opened = leaveContextualLayout.getVisibility() == View.VISIBLE;
		if(opened){
			Animation animation = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.disappear);
			leaveContextualLayout.startAnimation(animation);
			leaveContextualLayout.setVisibility(View.GONE);
			bottomPhaseLayout.setVisibility(View.VISIBLE);
			optionsContextualButton.setSelected(true);
			optionsButton.setSelected(false);
		}
		else{
			Animation animation = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.appear);
			leaveContextualLayout.startAnimation(animation);
			leaveContextualLayout.setVisibility(View.VISIBLE);
			bottomPhaseLayout.setVisibility(View.INVISIBLE);
			optionsContextualButton.setSelected(false);
			optionsButton.setSelected(true);
		}
	}
	
	final void exitWithTurnCheck(){
		// The warning needs a started, unfinished game on this user's turn and shows only once;
		// every other case closes the game.
		if(!turnCheckShown && !isBoardGameEnded() && isBoardGameStarted() && isBoardMyTurn()){
			turnCheckShown = true;
    		Intent projectIntent = new Intent(getApplicationContext(), ConfirmDialogActivity.class);
    		projectIntent.putExtra("STRATEGOAL_BACK_IN_TURN_CHECK",true);
    		projectIntent.putExtra("TEXT", getString(R.string.strategoal_still_your_turn_1));
    		projectIntent.putExtra("TEXT_2", getString(R.string.strategoal_still_your_turn_2));
    		projectIntent.putExtra("ONLY_ACCEPT", true);
    		startActivity(projectIntent);
		}
		else{
			closeGame();
		}
	}
	
	// ACTIVITY LIFECYCLE METHODS
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_strategoal_game);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		rootLayout= (RelativeLayout)findViewById(R.id.rlStrategoalGame);
        
        // Both bitmaps are decoded here; only the background is applied to the root layout in this
        // method.
        backgroundDrawable = new BitmapDrawable(getResources(), BitmapUtils.loadBitmap(getResources(),R.drawable.main_bg_green_center));
        bottomGradientDrawable = new BitmapDrawable(getResources(), BitmapUtils.loadBitmap(getResources(),R.drawable.main_bg_green_circle_to_black_from_top));
        
        rootLayout.setBackground(backgroundDrawable);

		sendCommentLayout= (LinearLayout)findViewById(R.id.lySendComment);
		bottomGameLayout= (RelativeLayout)findViewById(R.id.rlComment);
		commentLayout= (RelativeLayout)findViewById(R.id.rlCommentStrategoal);
		
		mainInfoText= (TextView)findViewById(R.id.tvInfoMain);
		bottomPhaseLayout= (RelativeLayout)findViewById(R.id.rlBottomPhase);
		greenInfoText= (TextView)findViewById(R.id.tvInfoGreen);
		bottomGreenLayout= (RelativeLayout)findViewById(R.id.rlBottomGreen);
		// The green bar and leave menu start hidden; the board's callbacks and the options buttons
		// show them.
		bottomGreenLayout.setVisibility(View.GONE);
		bottomGreenLayout.setOnClickListener(this);
		confirmButtonLayout= (RelativeLayout)findViewById(R.id.rlBtnConfirm);
		infoButtonLayout= (RelativeLayout)findViewById(R.id.rlBtnInfo1);
		infoImage = (ImageView)findViewById(R.id.imBtnInfo1);
		confirmVisible = false;
		confirmButtonLayout.setOnClickListener(this);
		infoButtonLayout.setOnClickListener(this);
		
		leaveContextualLayout= (RelativeLayout)findViewById(R.id.lyLeaveGameContextual);
		leaveContextualLayout.setVisibility(View.GONE);
		leaveButton= (RelativeLayout)findViewById(R.id.btnLeaveGame);
		infoButton= (RelativeLayout)findViewById(R.id.btnInfoGame);
		backButton= (RelativeLayout)findViewById(R.id.btnBackGame);
		optionsContextualButton= (Button)findViewById(R.id.btnOptionsContextual);
    	optionsButton= (Button)findViewById(R.id.btnOptions);
    	eloButton= (RelativeLayout)findViewById(R.id.rlBtnElo);
    	eloButton.setVisibility(View.GONE);
    	eloText= (TextView)findViewById(R.id.tvElo);
    	sendCommentButton= (Button)findViewById(R.id.btnSendComment);
		commentInput= (HideNavigationEditText)findViewById(R.id.etCommentStrategoal);
		pendingChatsText= (TextView)findViewById(R.id.tvPendingChats);
		pendingChatsText.setVisibility(View.GONE);
		
		Intent intent= getIntent();
		if(intent!=null){
			gameId= intent.getStringExtra("game");
			// groupName stays null without the extra, and the fallback below replaces null or
			// empty with the loose duel label.
			if(intent.hasExtra("groupName")){
				try{
					groupName= intent.getStringExtra("groupName");
				}
				catch(Exception e){
					groupName= null;
				}
			}
			
			participantId= intent.getStringExtra("participantID");
			participantAvatar= intent.getStringExtra("participantAvatar");
			participantNick= intent.getStringExtra("participantNick");
			try{
				// An avatar that is not valid JSON leaves participantUserInfo null.
				if(participantAvatar != null) {
					participantUserInfo = new Avatar2(new JSONObject(participantAvatar));
				}

			} catch (JSONException ignored) {

			}
			cancelled= intent.getBooleanExtra("cancelled",false);
			
			facebookId= intent.getStringExtra("facebookID");
			facebookName= intent.getStringExtra("facebookName");
			facebookLink= intent.getStringExtra("facebookLink");
			
			intent.getBooleanExtra("noPointsMatch",false);
			if(intent.hasExtra("myTurn")){
				myTurn = intent.getBooleanExtra("myTurn",false);
			}
		}
		else{
			//No Intent Received
			gameId= "";
			participantId= "";
			participantAvatar= "";
			participantNick= "";
			participantUserInfo = new Avatar2();
		}
		if(groupName==null || groupName.equals("")){
			groupName= getString(R.string.looseDuel);
		}

		AppDatabase preferences = new AppDatabase(getApplicationContext());

		myNick = preferences.getNick();
		userId = preferences.getUserIdAndToken()[0];
		myAvatarJson = preferences.getAvatar();
		// A stored avatar that is not valid JSON leaves myUserInfo null.
		try {
			myUserInfo = new Avatar2(new JSONObject(myAvatarJson));
		} catch (JSONException e) {
			//Error in your user
		}
		int duelDuelChatTip = preferences.getTrick("TrickInfoDuelChat");
		duelChatTipSeen = duelDuelChatTip > 2;
		Log.e("Strategoal","SHOWN MESSAGE DUEL CHAT : "+duelChatTipSeen);
		initialized = true;
		
		pendingText = "";

		// The adapter takes the group name, which is why the fallback runs first.
		pagerAdapter = new StrategoalPagerAdapter(this, getSupportFragmentManager(), groupName);
		Log.e("Strategoal","ON CREATE");
		viewPager = (LockablePageViewPager) findViewById(R.id.strategoalViewPager);
		viewPager.setAdapter(pagerAdapter);
    	viewPager.setOnPageChangeListener(new PageChangeListener(this));

		PagerTitleStrip titleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip_strategoal);
	    Typeface NoticiaRegular = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
	    float size = 5;
	    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
	    int childrenCount = titleStrip.getChildCount();
	    // Applies the asset font and white text to the TextView children of the title strip.
	    for (int i=0; i < childrenCount; ++i) {
	       View nextChild = titleStrip.getChildAt(i);
	       if (nextChild instanceof TextView) {
	          TextView textViewToConvert = (TextView) nextChild;
	          textViewToConvert.setTypeface(NoticiaRegular);
	          textViewToConvert.setTextColor(getResources().getColor(R.color.white));
	       }
	    }
		// With no opponent id the chat page is disabled before the pager shows it.
		if(participantId == null || participantId.equals(""))
		{
			pagerAdapter.disableChat();
		}
		// Starts on the board page; the offscreen limit of 2 keeps pages up to two away from it
		// alive, so the chat and first pages keep their fragments.
		viewPager.setCurrentItem(1);
		viewPager.setOffscreenPageLimit(2);

		leaveButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        optionsContextualButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        eloButton.setOnClickListener(this);
		sendCommentButton.setOnClickListener(this);
		leaveContextualLayout.setOnClickListener(this);
		pendingChatCount = 0;
		arrowTrickCount = preferences.getTrick("TrickArrowDuel");
		needsReload = false;
		loadingDialog = new LoadingDialog(this);

		try{
			// A failure to show the loading dialog is ignored so the game still loads.
			loadingDialog.show();
		}catch(Exception ignore){
		}
		
		// The first load may use cached data and skips the server call while the stored next-call
		// date is in the future.
		loadGame(gameId, true, false);
	}
	
	@Override
	public void onBackPressed()
	{
		// When backHandled is set, one back press is consumed and the flag cleared.
		if(!backHandled){
			// Back first returns to the board page, then closes an open leave menu, and only then
			// tries to exit.
			if(viewPager != null && viewPager.getCurrentItem() != 1){
				viewPager.setCurrentItem(1);
			}
			else{
				if(leaveContextualLayout != null && leaveContextualLayout.getVisibility() == View.VISIBLE){
					toggleLeaveMenu();
				}
				else{
					exitWithTurnCheck();				
				}
			}
		}
		else{
			backHandled = false;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Written by every instance, so paused reflects the one that changed state last.
		paused = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		applyImmersiveMode();
		paused = false;
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == sendCommentButton.getId()){
			SoundPlayer.playSound(getApplicationContext(),R.raw.btn_generico);
			String text = commentInput.getText().toString();
			// Blank text is neither sent nor cleared from the input.
			if(!text.trim().isEmpty()){
				sendChatMessage(text, false);
				commentInput.setText("");
			}
		}
		else if(view.getId() == optionsButton.getId() || view.getId() == optionsContextualButton.getId() || view.getId() == leaveContextualLayout.getId()){
			SoundPlayer.playSound(getApplicationContext(),R.raw.duelo_05);
        	toggleLeaveMenu();
		}
		else if(view.getId() == eloButton.getId()) {
			StrategoalPagerAdapter sadapter = pagerAdapter;
			if(sadapter != null){
				BoardFragment boardFrag = (BoardFragment) sadapter.getFragment(1);
				if(boardFrag != null){
					boardFrag.showEloBet(eloBet, true);
				}
			}
		}
		else if(view.getId() == leaveButton.getId()){
			// Leave, back and confirm taps within 400 ms of the last accepted click are dropped,
			// so a double tap cannot open two dialogs or confirm twice.
			if(isDoubleClick()){
				return;
			}

			SoundPlayer.playSound(getApplicationContext(),R.raw.btn_generico);
        	requestLeaveGame();
		}
		else if(view.getId() == backButton.getId() || view.getId() == bottomGreenLayout.getId()){
			if(isDoubleClick()){
				return;
			}

			SoundPlayer.playSound(getApplicationContext(),R.raw.boton_tipo_1);
		    Handler handler = new Handler();
		    Runnable r = new DelayedBackTask(this);
		    // Back waits 400 ms so the button sound starts before DelayedBackTask runs.
		    handler.postDelayed(r, 400);
		}
		else if(view.getId() == infoButton.getId()){
			SoundPlayer.playSound(getApplicationContext(),R.raw.boton_tipo_1);
			// Passing false opens the help whatever the stored trick count.
			showDuelHelp(new AppDatabase(this), false);
		}
		else if(view.getId() == confirmButtonLayout.getId()){
			if(isDoubleClick()){
				return;
			}

			SoundPlayer.playSound(getApplicationContext(),R.raw.duelo_04);
			// Confirms the move the board currently holds; with no board fragment the tap only
			// plays a sound.
			BoardFragment boardFrag = (BoardFragment) pagerAdapter.getFragment(1);
			if(boardFrag != null){
				boardFrag.confirmMove();
			}
		}
		else if(view.getId() == infoButtonLayout.getId()){
			SoundPlayer.playSound(getApplicationContext(),R.raw.duelo_03);
			Intent intent = new Intent(getApplicationContext(),StrategoalMoveListPopupActivity.class);
			intent.putExtra("piece", selectedPiece);
			intent.putExtra("self", selfFlag);
			intent.putExtra("userOne", userOneFlag);
			// Board updates are paused while the move list popup covers the activity.
			pagerAdapter.pauseUpdates();
			startActivity(intent);
		}
	}
	
	@Override
	public void finish() {
		Log.e("Finish", "finished with finish");
		super.finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Requests are cancelled by context tag, by this activity's tag (set in loadGame) and by a
		// filter, then the queue is stopped and dropped.
		if(requestQueue != null){
			requestQueue.cancelAll(getApplicationContext());
			requestQueue.cancelAll(this);
			requestQueue.cancelAll(new CancelRequestFilter(this));
			requestQueue.stop();
		}
		requestQueue = null;
	}

	/**
	 * The duel button of the rules page: back to the board.
	 */
	public void startDuel(){
		if(viewPager != null){
			viewPager.setCurrentItem(1, true);
		}
	}

	public void hideKeyboard(View view){
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
