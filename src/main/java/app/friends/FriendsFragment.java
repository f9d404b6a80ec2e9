/*
 * Fetches a friends list from the server with the stored user id and token, or reuses a stored
 * copy when the last call is recent. It fills a ListView through FriendsAdapter with items built
 * from that JSON. Each response is stored in AppDatabase under a per-page key together with a hash
 * code, and the server can answer that the stored copy is still current. Items marked pending are
 * queued in avatarQueue and have their avatars built one at a time, each setFriendAvatar call
 * moving on to the next. Three illustration views loop on randomly timed animations whose end
 * listeners post a new run until the stopped flag is set.
 */
package app.friends;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.adapter.FriendsAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.limits.AvatarImage;
import app.model.Avatar2;
import app.model.NewsItem2;
import app.util.AvatarPicker;
import app.util.BitmapCache;
import app.util.CodeLabel;
import app.util.Illustration;
import app.util.SoundPlayer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.zalbetec.R;
import com.zalbetec.activities.FriendsActivity;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.InviteSharePopupActivity;
import com.zalbetec.common.AvatarBackground;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends Fragment implements View.OnClickListener{ 

	private ListView friendsList;
	private FriendsAdapter friendsAdapter;
	private JSONArray friendsJson;
	/**
	 * allFriends is the list updateFriendAvatar searches, while friends is the list handed to the
	 * adapter in onCreateView.
	 */
	private ArrayList<NewsItem2> friends, allFriends = new ArrayList<NewsItem2>();
	/**
	 * Keyed by userID so an entry already present is not added again; loadFriends clears it when
	 * page is 0.
	 */
	private HashMap<String, NewsItem2> friendsById;
	private RelativeLayout noFriendsLayout, laterLayout; 
	private LinearLayout newGameLayout, inviteLayout;
	private Button backButton;
	private ImageView illustration0, illustration1, illustration2, bottomAvatar;
	private ArrayList<ImageView> illustrationViews;
	private ArrayList<Animation> illustrationAnimations;
	private Animation illustrationAnimation0, illustrationAnimation1, illustrationAnimation2;
	/**
	 * One entry per illustration slot, holding the role last shown in that slot;
	 * setupIllustrations fills it with empty strings.
	 */
	private String[] lastImageNames;
	/**
	 * Grows with every role a slot has shown before its current pick and is passed to AvatarPicker
	 * on each new pick.
	 */
	private ArrayList<String> usedImageNames;
	private ArrayList<Integer> avatarIds;
	/**
	 * loadCount is set from the avatar queue size in loadFriendsPage, raised in setFriendAvatar,
	 * and tested against 0 in loadFriendsFromJson to pick which empty layouts to show.
	 */
	private int unusedIndex, avatarWidth, avatarHeight, loadCount = 0, screenHeight;
	private boolean unusedFlag = false, canRetry = true, firstLoad = true;
	/**
	 * Count of loaded pages; loadNextPage multiplies it by 50 and loadFriendsPage raises it by
	 * one, so after the first page it is 1.
	 */
	private int page = 0;
	/**
	 * Created with the no-argument constructor, so they post to the looper of the thread that
	 * builds the fragment; cancelCallbacks sets them to null.
	 */
	private Handler handler0 = new Handler(), handler1 = new Handler(), handler2 = new Handler();
	/**
	 * Each task reruns one illustration slot, and is posted from that slot's animation end
	 * listener.
	 */
	private Runnable showIllustration0Task = new Runnable() {
		@Override
		public void run() {
			showIllustration(0);
		}
	};
	private Runnable showIllustration1Task = new Runnable() {
		@Override
		public void run() {
			showIllustration(1);
		}
	};
	private Runnable showIllustration2Task = new Runnable() {
		@Override
		public void run() {
			showIllustration(2);
		}
	};
	/**
	 * Set by stopAnimations and cancelCallbacks; the animation end listeners check it before
	 * posting a rerun, which ends the loop.
	 */
	private boolean stopped = false;
	private LoadingDialog loadingDialog;
	/**
	 * All values are in milliseconds: a run lasts baseDuration plus up to durationRange (10000 up
	 * to just under 28000), slots are staggered by baseOffset plus up to offsetRange, and a rerun
	 * waits up to initialOffsetRange.
	 */
	private int baseDuration = 10000,  durationRange = 18000, offsetRange = 2000, baseOffset = 2000,  initialOffsetRange = 1000; 
	/**
	 * Rebuilt on each loadFriendsPage call and used only to sort that call's new items before they
	 * are appended to friends.
	 */
	private PriorityQueue<NewsItem2> pendingFriends;

	/**
	 * Left empty, so nothing is written into outState for this fragment.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Needs the views found in onCreateView. It is called once, after the first network response,
	 * and starts the animation loop through scheduleIllustrations.
	 */
	private void setupIllustrations(){
		Activity activity = getActivity();
		
		if(activity!=null){
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);		
			screenHeight = displayMetrics.heightPixels;
			
			usedImageNames = new ArrayList<String>();
						
			// Animations that already exist are reused; the listeners below are set again either
			// way.
			if(illustrationAnimation0==null){
				illustrationAnimation0 = AnimationUtils.loadAnimation(activity, R.anim.enter_right_exit_left_parent);
			}
			if(illustrationAnimation1==null){
				illustrationAnimation1 = AnimationUtils.loadAnimation(activity, R.anim.enter_right_exit_left_parent);
			}
			if(illustrationAnimation2==null){
				illustrationAnimation2 = AnimationUtils.loadAnimation(activity, R.anim.enter_right_exit_left_parent);
			}
			
			// Each end listener hides its slot and, unless stopped, posts showIllustration for the
			// same slot, so every slot keeps looping on its own. The size check skips this once
			// cancelCallbacks has cleared illustrationViews.
			illustrationAnimation0.setAnimationListener(new Animation.AnimationListener() { 
	            @Override 
	            public void onAnimationEnd(Animation animation) { 
	            	if(illustrationViews.size()>0){
		            	illustrationViews.get(0).setVisibility(View.INVISIBLE);
		            	if(!stopped) handler0.post(showIllustration0Task);
	            	}
	            } 
	            @Override 
	            public void onAnimationRepeat(Animation animation) {} 
	            @Override 
	            public void onAnimationStart(Animation animation) {
	            	illustrationViews.get(0).setVisibility(View.VISIBLE);
	            } 
	        }); 
			illustrationAnimation1.setAnimationListener(new Animation.AnimationListener() { 
	            @Override 
	            public void onAnimationEnd(Animation animation) { 
	            	if(illustrationViews.size()>1){
		            	illustrationViews.get(1).setVisibility(View.INVISIBLE);
		            	if(!stopped) handler1.post(showIllustration1Task);
	            	}
	            } 
	            @Override 
	            public void onAnimationRepeat(Animation animation) {} 
	            @Override 
	            public void onAnimationStart(Animation animation) { 
	            	illustrationViews.get(1).setVisibility(View.VISIBLE);
	            }  
	        }); 
			illustrationAnimation2.setAnimationListener(new Animation.AnimationListener() { 
	            @Override 
	            public void onAnimationEnd(Animation animation) { 
	            	if(illustrationViews.size()>2){
		            	illustrationViews.get(2).setVisibility(View.INVISIBLE);
		            	if(!stopped) handler2.post(showIllustration2Task);
	            	}
	            } 
	            @Override 
	            public void onAnimationRepeat(Animation animation) {} 
	            @Override 
	            public void onAnimationStart(Animation animation) {
	            	illustrationViews.get(2).setVisibility(View.VISIBLE);
	            } 
	        }); 
			
			illustrationAnimations = new ArrayList<Animation>();
			illustrationAnimations.add(illustrationAnimation0);
			illustrationAnimations.add(illustrationAnimation1);
			illustrationAnimations.add(illustrationAnimation2);
			
			// Each slot starts with an empty role name, so the first pick adds nothing to
			// usedImageNames.
			lastImageNames = new String[illustrationAnimations.size()];
			for(int i=0;i<illustrationAnimations.size();i++){
				lastImageNames[i] = "";
			} 
			illustrationViews = new ArrayList<ImageView>();
			illustrationViews.add(illustration0);
			illustrationViews.add(illustration1);
			illustrationViews.add(illustration2);
			// Kept invisible until each animation's start listener shows it, since the start
			// offsets delay the first frame.
			illustration0.setVisibility(View.INVISIBLE);
			illustration1.setVisibility(View.INVISIBLE);
			illustration2.setVisibility(View.INVISIBLE);

			setupAnimations();
			scheduleIllustrations();
		}
	}

	/**
	 * The delay read for "repCallFriends" is added in seconds to the current time.
	 * shouldCallFriends compares against the stored result.
	 */
	private void saveNextCallTime(AppDatabase db){		
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
		cal.add(Calendar.SECOND, db.getCallDelayMinutes("repCallFriends"));
		db.saveUrlDate("friends", cal.getTime());
	}

	/**
	 * Gives each slot a random duration and a growing start offset. Slot 0 starts at once, slot 1
	 * after 2000 to 3999 ms, and slot 2 after a further 2000 to 3999 ms, so the three do not move
	 * together.
	 */
	private void scheduleIllustrations(){
		Activity activity = getActivity();

		if(activity==null) return;

		Resources r = getResources();
		String packageName = activity.getPackageName();
		ImageView imageView;
		int totalOffset = 0;
		Animation animation;
		Illustration illustration;

		int size = illustrationAnimations.size();
		for(int i=0;i<size;i++){
			animation = illustrationAnimations.get(i);
			animation.setDuration(baseDuration + (int)(Math.random()*durationRange));
			animation.setStartOffset(totalOffset);
			totalOffset+=baseOffset + (int)(Math.random()*offsetRange);
			imageView = illustrationViews.get(i);
			illustration = AvatarPicker.randomRoleIllustration(r , packageName, usedImageNames, false);
			// The previous role is added only after the new pick, so the pick just made does not
			// see it yet.
			if (!lastImageNames[i].equals("")) usedImageNames.add(lastImageNames[i]);
			imageView.setImageResource(illustration.getDrawableId());
			lastImageNames[i] = illustration.getRole();

			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
			// The vertical spread grows with the number of friends: 3 or fewer stay at the top, 4
			// use up to an eighth of the screen height, 5 to 7 a quarter, and more use half. On a
			// 1920 px screen with 6 friends, the margin is below 480.
			int size2 = friends.size();
			if (size2<=3){
				margin.topMargin = 0;			
			}
			else if(size2<=4){
				margin.topMargin = (int) (Math.random() *  (screenHeight / 8));
			}
			else if(size2<=7){
				margin.topMargin = (int) (Math.random() * (screenHeight / 4));
			}
			else{
				margin.topMargin = (int) (Math.random() * (screenHeight / 2));
			}
			imageView.startAnimation(animation);
		} 
	}

	/**
	 * Rerun of one slot after its animation ends. The start offset is only 0 to 999 ms, because
	 * the stagger between slots already exists from the first schedule.
	 */
	private void showIllustration(int pos){	
		Activity activity = getActivity();

		if(activity==null) return;

		Resources r = activity.getResources();
		String packageName = activity.getPackageName();
		Animation animation;
		ImageView imageView;
		Illustration illustration;

		animation = illustrationAnimations.get(pos);
		animation.setDuration(baseDuration + (int)(Math.random()*durationRange));
		// Unlike scheduleIllustrations, the offset does not add up across slots here.
		animation.setStartOffset((int)(Math.random()*initialOffsetRange));
		imageView = illustrationViews.get(pos);
		illustration = AvatarPicker.randomRoleIllustration(r , packageName, usedImageNames, false);
		if (!lastImageNames[pos].equals("")) usedImageNames.add(lastImageNames[pos]);
		imageView.setImageResource(illustration.getDrawableId());
		lastImageNames[pos] = illustration.getRole();

		ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
		int size2 = friends.size();
		if (size2<=3){
			margin.topMargin = 0;			
		}
		else if(size2<=4){
			margin.topMargin = (int) (Math.random() *  (screenHeight / 8));
		}
		else if(size2<=7){
			margin.topMargin = (int) (Math.random() *  (screenHeight / 4));
		}
		else{
			margin.topMargin = (int) (Math.random() *  (screenHeight / 2));
		}
		imageView.startAnimation(animation);
	}

	/**
	 * Returns true when no call time is stored or the current time is past it. A stored time more
	 * than 30 minutes ahead is discarded. For example, 45 minutes ahead gives minutesDiff 45,
	 * which is over 30, so a call is made; 10 minutes ahead means no call yet.
	 */
	private boolean shouldCallFriends(AppDatabase db){
		 
		Date urlDate = db.getUrlDate("friends");
		Date nowDate = new Date();
		
		if (urlDate!=null){
			long diff = urlDate.getTime() - nowDate.getTime();
			// toMinutes truncates, so a gap of 30 minutes and 59 seconds still counts as 30 and is
			// kept.
			long minutesDiff = TimeUnit.MILLISECONDS.toMinutes(diff);
			if (minutesDiff > 30){
				urlDate = null;
			}
		}
		
		Log.e("HastoCall", "NowDate= " + nowDate + " / Date= " + urlDate);
		return (urlDate==null || nowDate.after(urlDate)); 
	}

	public static FriendsFragment newInstance() {
		FriendsFragment friendsFragment = new FriendsFragment();
		return friendsFragment;
	}

	/**
	 * Shows either the bottom avatar or the empty-list layouts, then builds items through
	 * loadNextPage. A JSON error, such as a missing "friends" array, is swallowed and nothing is
	 * loaded.
	 */
	private void loadFriendsFromJson(JSONObject jsonObject, Activity activity){
		if(activity==null) return;
		
		try {
			friendsJson = jsonObject.getJSONArray("friends");
			int size = friendsJson.length();
			Log.e("GetFriends", "Friends Size: " + size);
			if (size>0) {
				// avatarIds is passed to the picker and, in the shown code, stays empty after
				// onCreateView creates it.
				AvatarImage image = AvatarPicker.randomDuelAvatar(activity.getResources(), activity.getPackageName(), avatarWidth, avatarHeight, avatarIds);
				bottomAvatar.setImageBitmap(image.bitmap);
				bottomAvatar.setVisibility(View.VISIBLE);
				noFriendsLayout.setVisibility(View.GONE);
				laterLayout.setVisibility(View.GONE);
			} else {
				// With no friends, the empty layouts are shown only while loadCount is 0;
				// otherwise just the bottom avatar is shown.
				if (loadCount == 0) {
					bottomAvatar.setVisibility(View.GONE);
					noFriendsLayout.setVisibility(View.VISIBLE);
					laterLayout.setVisibility(View.VISIBLE);
				} else {
					bottomAvatar.setVisibility(View.VISIBLE);
				}

			}

			loadNextPage();
		} catch (JSONException e) {
		}
	}

	/**
	 * Linear timing gives the views a constant speed across the screen. With fillAfter off, a view
	 * does not stay at its end position when a run finishes.
	 */
	private void setupAnimations(){
		Animation animation;

		int size = illustrationAnimations.size();
		for(int i=0;i<size;i++){
			animation = illustrationAnimations.get(i);
			animation.setFillAfter(false);
			animation.setInterpolator(new LinearInterpolator());
		}
	}

	/**
	 * Called off the UI thread, so the update is moved onto it. The title argument is passed as
	 * the first parameter of updateFriendAvatar, and userId as the second.
	 */
	public void onAvatarLoaded(final String title, String user, String build, final Bitmap avatar, boolean newAvatar, final String userId) {
		final Activity activity = getActivity();

		if(activity!=null){
			activity.runOnUiThread(new Runnable() {
				public void run() {
					updateFriendAvatar(title, userId);
				}
			});
		}
	}

	/**
	 * Walks the tree depth first, detaching background drawable callbacks. It empties each
	 * ViewGroup except AdapterViews, whose removeAllViews throws UnsupportedOperationException.
	 */
	public void recycleViews(View v) {  

		if (v != null && v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++){

				recycleViews(((ViewGroup) v).getChildAt(i));
			}

			if (!(v instanceof AdapterView)) {
				((ViewGroup) v).removeAllViews();
			}
		}
	}

	/**
	 * Stops at the first entry in allFriends whose title equals userId, copies that entry's cached
	 * profile data in, and then refreshes the adapter.
	 */
	public void updateFriendAvatar(String userId, String profileId){
		boolean finish = false;
		NewsItem2 response;

		int size = allFriends.size();
		for(int i=0;i<size && !finish;i++){
			response = allFriends.get(i);
			if(userId.equals(response.getTitle())){
				BitmapCache cache = MainActivity.getCachedImage(profileId);
				response.setThumbnail(cache.getFacebookAvatar());
				response.setUrl(cache.getUserName());
				response.setBody(cache.getUserLink());
				finish = true;
			}
		}

		if(getActivity()!=null && friendsAdapter!=null){
			friendsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stores the bitmap on the item, then on the next pass of the message loop refreshes the list
	 * and asks for the next queued avatar. This makes avatar building sequential rather than
	 * parallel.
	 */
	public void setFriendAvatar(final NewsItem2 item, Bitmap image, final Activity activity){
		item.setImage(image);
		final int position = item.getCount();

		new Handler().postDelayed(new Runnable() {

			public void run() {
				if(friendsAdapter!=null){
					loadCount++;
					if (loadCount==5){
						if (activity != null) {
							String activityName = activity.getClass().getName();
							if (activityName.equals(FriendsActivity.class.getName())) {
							}
						}
					}
					// The item's count field is used as its list position. The adapter is
					// refreshed only if that row is on screen: with rows 3 to 9 visible, position
					// 5 refreshes and position 12 does not.
					int position2 = position;
					int lastPosition = friendsList.getLastVisiblePosition();
					int firstPosition = friendsList.getFirstVisiblePosition();
					if (position2>=firstPosition && position2 <= lastPosition){
						if(friendsAdapter!=null){
							friendsAdapter.notifyDataSetChanged();
						}
					}
				}

				// Continues the chain, so the queue keeps draining only while an activity is
				// passed in.
				if (activity!=null){
					loadNextAvatar(avatarWidth, avatarHeight, activity);
				}
			}
		}, 0);
	}

	/**
	 * Setting stopped first matters, because cancel can fire onAnimationEnd, and the listeners
	 * would otherwise post a new run.
	 */
	public void stopAnimations(){
		stopped = true;
		if(illustrationAnimation0!=null){
			illustrationAnimation0.cancel();
			illustrationAnimation0.reset();
		}
		if(illustrationAnimation1!=null){
			illustrationAnimation1.cancel();
			illustrationAnimation1.reset();
		}
		if(illustrationAnimation2!=null){
			illustrationAnimation2.cancel();
			illustrationAnimation2.reset();
		}
		if(illustrationViews!=null){
			int size = illustrationViews.size();
			for(int i=0;i<size;i++){
				illustrationViews.get(i).setAnimation(null);
			}
		}
	}

	/**
	 * Takes at most one item per call from the queue and builds its avatar from the JSON in the
	 * item's source, with the item's headline (its userID) passed along. An item whose source
	 * fails to parse is dropped without a retry.
	 */
	public void loadNextAvatar(int avatarWidth, int avatarHeight, Activity activity) {

		if(avatarQueue!=null && avatarQueue.size()>0){
			NewsItem2 item = avatarQueue.poll();
			AvatarBackground avatarBackground;
			if(activity!=null){
				avatarBackground = new AvatarBackground(activity);

				Avatar2 avatar;
				try {
					avatar = new Avatar2(new JSONObject(item.getSource()));
					avatarBackground.buildAvatar(avatar, avatarWidth, avatarHeight, activity, item.getHeadline(), null, item);
				} catch (JSONException e) {

				}
			}
		}
	}

	/**
	 * Created anew in loadFriends, so enqueueAvatar must not run before the first loadFriends
	 * call.
	 */
	ConcurrentLinkedQueue<NewsItem2> avatarQueue;

	public void enqueueAvatar(NewsItem2 item){
		this.avatarQueue.add(item);
	}

	/**
	 * Detaches the adapter from the list view without clearing friends, which the adapter still
	 * holds.
	 */
	public void clearList(){
		if(friendsList!=null) friendsList.setAdapter(null);
		if(allFriends!=null) allFriends.clear();
	}

	public void releaseAdapter(){
		if(friendsAdapter!=null) friendsAdapter.unlockClicks();
	}

	/**
	 * Views must be bound and friends and friendsById created before loadFriends(true), since
	 * loadFriends clears both and loadFriendsPage adds to them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//inflate layout
		View view = inflater.inflate(R.layout.fragment_friends_main, container, false);

		friendsList = (ListView)view.findViewById(R.id.lvProfileFriends);
		backButton = (Button)view.findViewById(R.id.btnBack);
		noFriendsLayout = (RelativeLayout)view.findViewById(R.id.rlNoFriends);
		newGameLayout = (LinearLayout)view.findViewById(R.id.btnNewGameFriends);
		inviteLayout = (LinearLayout)view.findViewById(R.id.lyInvite);
		laterLayout = (RelativeLayout)view.findViewById(R.id.rlLater);
		bottomAvatar = (ImageView)view.findViewById(R.id.imAvatarBottom);
		avatarIds = new ArrayList<Integer>();

		backButton.setOnClickListener(this);
		newGameLayout.setOnClickListener(this);
		inviteLayout.setOnClickListener(this);
		laterLayout.setOnClickListener(this);

		illustration0 = (ImageView)view.findViewById(R.id.imIllustration0);
		illustration1 = (ImageView)view.findViewById(R.id.imIllustration1);
		illustration2 = (ImageView)view.findViewById(R.id.imIllustration2);
		// 65 by 80 dp converted to pixels for the current density, for example 130 by 160 px at
		// density 2.0.
		avatarWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getActivity().getResources().getDisplayMetrics());
		avatarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getActivity().getResources().getDisplayMetrics());
		unusedIndex = 0;
		// Sets the starting visibility of the empty-list layouts before any data arrives; the load
		// results may change it later.
		if(MainActivity.defaultTrue){
			laterLayout.setVisibility(View.GONE);
			noFriendsLayout.setVisibility(View.GONE);
		}
		else{
			noFriendsLayout.setVisibility(View.VISIBLE);
			laterLayout.setVisibility(View.VISIBLE);
		}
		friends = new ArrayList<NewsItem2>();
		friendsById = new HashMap<String, NewsItem2>();
		friendsAdapter = new FriendsAdapter(getActivity(), friends);
		friendsList.setAdapter(friendsAdapter);
		friendsList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 0 is the idle scroll state. When more than one row is showing, the row checked
				// against the list height is the second to last.
				if (scrollState == 0)
					if (friendsList.getChildCount()>1) {
						int unos = 2;
						View child = friendsList.getChildAt(friendsList.getChildCount() - unos);
						View child1 = friendsList.getChildAt(friendsList.getChildCount() - 1);
						if (child1!=null) {
							if (friendsList.getLastVisiblePosition() == friendsList.getAdapter().getCount() -1 &&
									friendsList.getHeight() >= child.getBottom()) {

							}
						}
					} else { 
						int unos = 1;
						View child = friendsList.getChildAt(friendsList.getChildCount() - unos);
						View child1 = friendsList.getChildAt(friendsList.getChildCount() - 1);
						if (child1!=null) {
							if (friendsList.getLastVisiblePosition() == friendsList.getAdapter().getCount() -1 &&
									friendsList.getHeight() >= child.getBottom()) {

							}
						}
					}
			}
			public void onScroll(AbsListView view,
					int firstVisibleItem, 
					int visibleItemCount,
					int totalItemCount){
			}	
		});

		// The dialog is closed by whichever path ends the load: page build, response handling,
		// request error, or a missing activity.
		loadingDialog = new LoadingDialog(getActivity());
		loadingDialog.show();
		loadFriends(true);

		setupAvatars(view); 

		return view;
	}

	/**
	 * Reads every entry of friendsJson. An entry missing numPorras, userID, nick, avatar or state
	 * is skipped. A missing lastInteractionType, lastInteraction or language becomes an empty
	 * string.
	 */
	private void loadFriendsPage(int from, int to){
		JSONObject jsonObject;
		int size = friendsJson.length(), friendsSize;
		JSONException error;
		String numPorras, nick, avatar, state, lastInteractionType = null, userID, language, lastInteractionChar;
		boolean pending;
		Activity activity = getActivity();
		NewsItem2 item;

		if(activity==null) return;

		page++;

		Comparator<NewsItem2> comparator = new Comparator<NewsItem2>() {
			public int compare(NewsItem2 arg0, NewsItem2 arg1) {
				return arg0.compareTo(arg1);
			}
		};
		// Orders the new items by NewsItem2.compareTo before they go into friends. Items from
		// earlier pages keep their place ahead of them.
		pendingFriends = new PriorityQueue<NewsItem2>(10, comparator);

		for(int i=0;i<size;i++){
			try {
				jsonObject = (JSONObject)friendsJson.get(i);
				numPorras = jsonObject.getString("numPorras");
				try{
					lastInteractionType = jsonObject.getString("lastInteractionType");
				}catch(JSONException e){
					lastInteractionType = "";
				}
				try{
					lastInteractionChar = jsonObject.getString("lastInteraction");
				}catch(Exception e){
					lastInteractionChar = "";
				}
				userID = jsonObject.getString("userID");
				nick = jsonObject.getString("nick");
				avatar = jsonObject.getString("avatar");
				try{
					language = jsonObject.getString("language");
				}catch(JSONException e){
					language = "";
				}
				state = jsonObject.getString("state");
				// Only a state equal to this exact literal marks an item as pending; pending items
				// are the only ones queued for avatar building.
				pending = state.equals("Pendiente");
				item = new NewsItem2(pending);
				item.setSource(avatar);
				item.setName(nick);
				// Integer.valueOf throws NumberFormatException for a non-numeric count; that is
				// not a JSONException, so it is not caught here.
				item.setIndex(Integer.valueOf(numPorras));
				item.setHeadline(userID);
				item.setShortDate(language);
				
				item.parseDate(lastInteractionChar, activity.getResources());
				item.setSummary(lastInteractionType);
				// A cached avatar bitmap is used at once when the cache holds one, so the row can
				// show before any avatar is built.
				BitmapCache cache = MainActivity.getCachedImage(userID);
				if(cache!=null){
					Bitmap avatarBitmap = cache.getAvatar();
					if(avatarBitmap!=null){
						item.setImage(avatarBitmap);
					}
				}
				item.setRead(true);
				item.setPinned(false);
				item.setThumbnail(null);
				// Duplicates are dropped by userID, both within one response and across pages kept
				// in friendsById.
				if(friendsById.get(userID)==null){
					if(pending) enqueueAvatar(item);
					pendingFriends.add(item);
					friendsById.put(userID, item);
				}
			} catch (JSONException e) {
				error = e;
			}
		}

		friendsSize = pendingFriends.size();
		// Polling rather than iterating gives the comparator's order, because a PriorityQueue
		// iterator does not return elements in sorted order.
		for(int i=0;i<friendsSize;i++){
			friends.add(pendingFriends.poll());
		}

		// loadCount starts at 5 minus the queue size, floored at 0: with 2 avatars queued it
		// starts at 3.
		if(avatarQueue.size()>=5){
			loadCount = 0;
		}
		else{
			loadCount = 5 - avatarQueue.size();
		}

		loadNextAvatar(avatarWidth, avatarHeight, activity);
		friendsAdapter.notifyDataSetChanged();
		// Dismissed after 200 ms so the list refresh can show before the dialog closes.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
			}
		}, 200);
	}

	/**
	 * Page 0 maps to 0 through 50 and page 1 to 50 through 100; loadFriendsPage then raises page.
	 */
	public void loadNextPage(){
		int page = this.page * 50;
		loadFriendsPage(page, page + 50);
	}

	/**
	 * Uses the stored response for this page when shouldCallFriends says it is too early;
	 * otherwise it posts to the server. The host activity must be a FriendsActivity, since its
	 * request queue is used.
	 */
	public void loadFriends(boolean firstPage){	
		Activity activity;
		Log.e("GetFriends", "Already have friend data: " + page);
		activity = getActivity();
		if(activity!=null){
			if(firstPage){
				page = 0;
			}
			// A fresh queue is made on every call, so avatars still queued from a prior load are
			// dropped.
			avatarQueue = new ConcurrentLinkedQueue<NewsItem2>();
			if(page == 0){
				friends.clear();
				friendsById.clear();
			}

			Integer hashCode;
			AppDatabase db = new AppDatabase(activity);
			String[] data = db.getUserIdAndToken();
			// The stored entry supplies both the hash code sent to the server and the fallback
			// body when the server reports no change.
			CodeLabel stored = db.getCall("friends_" + page);
			if(stored!=null){
				hashCode = stored.getCode();
			}
			else{
				hashCode = null;
			}
			boolean callFriends = shouldCallFriends(db);
			if(!callFriends && stored!=null){
				Log.e("HastoCall", "Retreiving local friends");
				String contents = stored.getLabel();
				try {
					loadFriendsFromJson(new JSONObject(contents), activity);
				} catch (JSONException e) {

				}
				return;
			}

			final FriendsActivity friendsActivity = (FriendsActivity) activity;
			// The user id and token from the database are appended as the last two path segments.
			String url = AppUrls.getFriendsLastInteractionUrl() + data[0] + "/" + data[1];
			RequestQueue requestQueue = friendsActivity.getRequestQueue();  
			Response.Listener<String> listener = new Response.Listener<String>(){
				public void onResponse(final String response) {
					try{
						final JSONObject mainObject = new JSONObject(response); // response is the incoming string
						new Handler().post(new Runnable() {
							public void run() {
								String error;
								Activity activity;
								try{
									Log.e("GetFriends", "JSON: " + mainObject);
									// A response without an "error" field skips all handling, but
									// the loading dialog is still dismissed below.
									error = mainObject.getString("error");
									activity = getActivity();
									// Hidden first; loadFriendsFromJson or the "5" branch shows it
									// again where it applies.
									bottomAvatar.setVisibility(View.GONE);
									if(activity!=null){
										if(error.equals("0")){
											// Sets the next allowed call time only after a
											// successful response, so failed calls can be retried
											// at once.
											saveNextCallTime(new AppDatabase(activity));
											// the response itself is loaded unless an unchanged stored copy can be read
											JSONObject jsonObject = mainObject;
											try{
												// When sameHash is false, the new body is stored
												// under this page's key with its hash code. When it
												// is true, the stored copy is loaded instead of the
												// response. A missing field leaves the response
												// itself to be loaded.
												boolean sameHash = Boolean.valueOf(mainObject.getBoolean("sameHash"));
												if(!sameHash){
													Integer hashCode = mainObject.getInt("hashCode");
													// This runs before loadFriendsFromJson, which raises
													// page through loadNextPage, so the key still names
													// the requested page.
													db.saveCall("friends_" +  page, hashCode, mainObject.toString());
													Log.e("HASH", "NEW hash: " + hashCode + " :" + mainObject.toString());
												}
												else if(stored!=null){
													String contents = stored.getLabel();
													Log.e("HASH", "Same hash (Traffic): " + mainObject);
													jsonObject = new JSONObject(contents);
													Log.e("HASH", "Same hash (Stored): " + contents);
												}
											}
											catch(JSONException e){
											}
											loadFriendsFromJson(jsonObject, activity);
										}
										else if(error.equals("1")|error.equals("2")|error.equals("3")){
											Intent login = new Intent(activity.getApplicationContext(), InitActivity.class);
											login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
											login.putExtra("LOGOUT", true);
											startActivity(login);
											activity.finish();
										}
										else if(error.equals("5")){				
											// On the first page the empty-list layouts are shown;
											// on later pages only the bottom avatar is shown.
											if (page == 0) {
												bottomAvatar.setVisibility(View.GONE);
												noFriendsLayout.setVisibility(View.VISIBLE);
												laterLayout.setVisibility(View.VISIBLE);
											} else {
												bottomAvatar.setVisibility(View.VISIBLE);
											}
										}
										else if(error.equals("6")){
											canRetry = false;
										}
									}
									// Illustrations are set up once, on the first network
									// response, after the list decides how many friends there are,
									// since the margins depend on that count.
									if(firstLoad){
										firstLoad = false;
										setupIllustrations();
									}
								}
								catch(JSONException e){
								}

								new Handler().post(new Runnable() {
									public void run() {
										if(loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
									}
								});
							}
						});
					}
					catch(JSONException e){
						e.printStackTrace();
						if(loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener(){
				public void onErrorResponse(VolleyError error) {
					if(loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
				}
			}; 
			// The hash code is sent as a form parameter, or the literal "null" when nothing is
			// stored for this page.
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener){
				@Override
				protected Map<String, String> getParams(){
					String hashString = "null";
					Map<String, String> params = new HashMap<String, String>();
					if(hashCode!=null) hashString = Integer.toString(hashCode.intValue());
					params.put("hashCode", hashString);
					return params;
				}
			};
			stringRequest.setShouldCache(false);
			// Waits up to 120000 ms with no retries. Together with no caching and clearing the
			// queue's cache, every call reaches the server.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000,  0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			requestQueue.getCache().clear();
			requestQueue.add(stringRequest);
		}
		else{
			if(loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
		}
	}

	/**
	 * Started through the activity with request code 5, so the result arrives in the activity's
	 * onActivityResult, not this fragment's.
	 */
	public void openInvitePopup() {
		Activity activity = getActivity();

		if(activity!=null){
			Intent intent = new Intent(getActivity(), InviteSharePopupActivity.class);
			intent.putExtra("INVITED_USERS", 1);
			intent.putExtra("friends", true);
			activity.startActivityForResult(intent, 5);
		}
	}

	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		if(activity!=null){
			// The back button and the "later" layout both go back, and both the new-game and
			// invite buttons open the same invite popup; only the sound differs between the two
			// pairs.
			if(v.getId()==backButton.getId() || v.getId()==laterLayout.getId()){
				SoundPlayer.playSound(activity, R.raw.btn_generico);	
				activity.onBackPressed();
			}
			else if(v.getId()==newGameLayout.getId()){
				SoundPlayer.playSound(activity, R.raw.boton_tipo_1);
				openInvitePopup();
			}
			else if(v.getId()==inviteLayout.getId()){
				SoundPlayer.playSound(activity, R.raw.boton_tipo_1);
				openInvitePopup();
			}
		}
	}

	/**
	 * Fully ends the illustration loop: the flag blocks new posts, pending tasks are removed, then
	 * the handlers, tasks and animations are set to null. setupIllustrations cannot restart the
	 * loop afterwards, because the handlers are null.
	 */
	public void cancelCallbacks(){
		Log.e("Call", "Remove Callbacks");
		
		stopped = true;
		
		stopAnimations();
		if(handler0!=null) handler0.removeCallbacks(showIllustration0Task);
		if(handler1!=null) handler1.removeCallbacks(showIllustration1Task);
		if(handler2!=null) handler2.removeCallbacks(showIllustration2Task);
		
		Animation animation;
		if(illustrationAnimations!=null){
			for(int i=0;i<illustrationAnimations.size();i++){
				animation = illustrationAnimations.get(i);
				if(animation!=null){
					animation.cancel();
					animation.reset();
				}
			}
		}
		if(illustrationViews!=null) illustrationViews.clear();
		if(illustrationAnimations!=null) illustrationAnimations.clear();
		
		illustrationAnimation0 = null;
		illustrationAnimation1 = null;
		illustrationAnimation2 = null;
		
		handler0 = null;
		handler1 = null;
		handler2 = null;
		
		showIllustration0Task = null;
		showIllustration1Task = null;
		showIllustration2Task = null;
	}

	/**
	 * Fills four fixed avatar views at 150 by 180 dp. Each pick receives the ids chosen before it,
	 * so the picker is told which avatars are already on screen.
	 */
	public void setupAvatars(View v){
		Activity activity = getActivity();
		ArrayList<Integer> ids;
		AvatarImage avatarImage;
		ImageView a0 = (ImageView) v.findViewById(R.id.imAvatar0);
		ImageView a1 = (ImageView) v.findViewById(R.id.imAvatar1);
		ImageView a2 = (ImageView) v.findViewById(R.id.imAvatar2);
		ImageView a3 = (ImageView) v.findViewById(R.id.imAvatar3);

		ids = new ArrayList<Integer>();
		Resources resources = getResources();
		if(activity!=null){
			String packageName = activity.getPackageName();
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, resources.getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, resources.getDisplayMetrics());
			
			avatarImage = AvatarPicker.randomUniqueAvatar(resources, packageName, width, height, ids);
			ids.add(avatarImage.id);
			a0.setImageBitmap(avatarImage.bitmap);

			avatarImage = AvatarPicker.randomUniqueAvatar(resources, packageName, width, height, ids);
			ids.add(avatarImage.id);
			a1.setImageBitmap(avatarImage.bitmap);

			avatarImage = AvatarPicker.randomUniqueAvatar(resources, packageName, width, height, ids);
			ids.add(avatarImage.id);
			a2.setImageBitmap(avatarImage.bitmap);

			avatarImage = AvatarPicker.randomUniqueAvatar(resources, packageName, width, height, ids);
			ids.add(avatarImage.id);
			a3.setImageBitmap(avatarImage.bitmap);
		}
	}
}
