/*
 * Drives a two-page ViewPager for a match screen: page 0 is a MatchFragment and page 1 a
 * ChatFragment, both held in the fragments array. instantiateItem overwrites each slot with the
 * instance the pager actually attaches, so the many forwarding methods reach that live fragment.
 * Each forwarding method casts its slot to the page type and calls one method on it. It does
 * nothing, or returns a default, when the array or the slot is null. Two title arrays are kept:
 * titles holds the base text, and displayTitles holds the text with arrow markers that
 * getPageTitle shows.
 */
package app.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalbetec.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.db.AppDatabase;
import app.model.FeedComment;
import app.model.PlayerStats;
import app.porra.ChatFragment;
import app.porra.MatchFragment;

public class ScenarioNavigationAdapter extends FragmentPagerAdapter {
  /**
   * The methods below cast index 0 to MatchFragment and index 1 to ChatFragment, so putting any
   * other type in a slot makes those casts throw ClassCastException.
   */
  private Fragment[] fragments;
  private Activity activity2;
  /**
   * titles keeps the base text and is changed only by setSecondTitle. displayTitles is what
   * getPageTitle returns, and updateTitleArrows rebuilds it from titles.
   */
  private String[] titles;
  private String[] displayTitles;

  public ScenarioNavigationAdapter(Activity activity, FragmentManager fm) {
    super(fm);

    activity2 = activity;
    fragments = new Fragment[2];
    fragments[0] = new MatchFragment();
    fragments[1] = new ChatFragment();
    titles = activity.getResources().getStringArray(R.array.escenario_navigation);
    displayTitles = activity.getResources().getStringArray(R.array.escenario_navigation);
  }
  @Override
  public Fragment getItem(int position) {
    return fragments[position];
  }
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The superclass may return a fragment the FragmentManager already holds, such as one restored
    // after recreation, instead of calling getItem. Storing it keeps the forwarding methods
    // pointed at the attached instance rather than the one built in the constructor.
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    fragments[position] = fragment;
    return fragment;
  }
  @Override
  public int getItemPosition(Object object) {
    int i = 0;
    boolean find = false;
    // -2 is PagerAdapter.POSITION_NONE, returned when the object is not in the array so the pager
    // drops that page. A match returns its index instead.
    int estimatedPosition = -2;
    while(i < fragments.length && !find) {
      // Fragment.equals is identity, so only the stored instances match.
      if (object.equals(fragments[i])) {
        estimatedPosition = i;
        find = true;
      }
      else {
        i++;
      }
    }
    return estimatedPosition;
  }

  @Override
  public int getCount() {
    return fragments.length;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    CharSequence ret = null;
    // Page 1's title is returned as a Spanned built from the same text; other positions return the
    // plain string.
    if (position == 1) {
      Spanned boldTitle = new SpannableStringBuilder(displayTitles[position]);
      ret = boldTitle;
    }
    else {
      ret = displayTitles[position];
    }
    return ret;
  }

  public void closeFirstPage() {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).scheduleResourceReload();
      }
    }
  }
  /**
   * Forwards to page 0's onDuelStarted. As in every forwarding method here, the call is dropped
   * without notice when page 0 has not been created.
   */
  public void setFirstPageData(JSONObject inputPersonalMessage) {
    if (fragments != null) {    
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).onDuelStarted(inputPersonalMessage);
      }
    }
  }
  /**
   * Goes to page 0, the match page, through onDuelEnded.
   */
  public void setSecondPageData(JSONObject inputPersonalMessage) {
    if (fragments != null) {    
      if (fragments[0] != null) {    
        ((MatchFragment)fragments[0]).onDuelEnded(inputPersonalMessage);
      }
    }
  }
  public void resumeFirstPage() {
    if (fragments != null) {
      if (fragments[0] != null) {    
        ((MatchFragment)fragments[0]).onBetPanelHidden();
      }
    }
  }
  public void pauseFirstPage() {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).clearItems();
      }
    }
  }
  public void bindFirstPageData(JSONObject matchMessage, AppDatabase db) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).applyUsersStats(matchMessage, db);
      }
    }
  }
  /**
   * Returns the count from the match page's updateMatchTime, or 0 when page 0 does not exist yet.
   * Callers therefore cannot tell a missing page from a zero result.
   */
  public int validateFirstPage(AppDatabase db, int viewId, String loserId, 
          String winnerId, String currentTeamId, String leaguesCupId, 
          String scoreId, String scoreValue) {
    int eventsNumber = 0;
    if (fragments != null) {
      if (fragments[0] != null) {
        eventsNumber = ((MatchFragment)fragments[0]).updateMatchTime(db, viewId, loserId, winnerId, 
                currentTeamId, leaguesCupId, scoreId, scoreValue);
      }
    }
    return eventsNumber;
  }
  public void filterFirstPage(String newText) {
    if (fragments != null) {    
      if (fragments[0] != null) {    
        ((MatchFragment)fragments[0]).onPlayerSelected(newText);
      }
    }
  }
  /**
   * Returns false when page 0 is missing; otherwise returns the match page's isLiked answer for
   * textFilter.
   */
  public boolean hasItem(String textFilter) {
    boolean isLiked = false;
    if (fragments != null) {    
      if (fragments[0] != null) {    
        isLiked = ((MatchFragment)fragments[0]).isLiked(textFilter);
      }
    }
    return isLiked;
  }
  public void setFirstPageArray(JSONArray apiArray) {
    if (fragments != null) {    
      if (fragments[0] != null) {    
        ((MatchFragment)fragments[0]).countCards(apiArray);
      }
    }
  }
  public void setFirstPageLists(JSONArray apiArray, JSONArray apiArray2, 
          boolean firstEventMime) {
    if (fragments != null) {    
      if (fragments[0] != null) {    
        ((MatchFragment)fragments[0]).updateScore(apiArray, apiArray2, 
                firstEventMime);
      }
    }
  }
  public void setFirstPageRange(String startPostId, String endPostId, Integer startWall, Integer endWall) {
    if (fragments != null) {    
      if (fragments[0] != null) {    
        ((MatchFragment)fragments[0]).setTeams(startPostId, endPostId, startWall, endWall);
      }
    }
  }
  public void restartSecondPage() {
    if (fragments != null) {    
      if (fragments[1] != null) {    
        ((ChatFragment)fragments[1]).scrollToBottom();
        ((ChatFragment)fragments[1]).flushPendingMessages();
      }
    }
  }
  /**
   * Targets page 1, the chat page, and is dropped if that page has not been created.
   */
  public void stopSecondPage() {
    if (fragments != null) {    
      if (fragments[1] != null) {    
        ((ChatFragment)fragments[1]).resetAndSchedulePending();
      }
    }
  }
  public void hideSecondPage() {
    if (fragments != null) {
      if (fragments[1] != null) {    
        ((ChatFragment)fragments[1]).updateListAndScroll();
      }
    }
  }
  public void finishSecondPage() {
    if (fragments != null) {    
      if (fragments[1] != null) {    
        ((ChatFragment)fragments[1]).flushPendingByUser();
      }
    }
  }
  public void cancelSecondPage() {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((ChatFragment)fragments[1]).sortMessages();
      }
    }
  }
  /**
   * All seven values go unchanged to page 1's addEventsFromJson.
   */
  public void configureSecondPage(boolean reversed, JSONArray apiArray, 
          JSONArray apiArray2, String startAtId, String endAtId, 
          String earliestMessageId, int lowCommentId) {
    if (fragments != null) {    
      if (fragments[1] != null) { 
        ((ChatFragment)fragments[1]).addEventsFromJson(reversed, apiArray, 
                apiArray2, startAtId, endAtId, earliestMessageId, lowCommentId);
      }
    }
  }
  public void loadSecondPageData(JSONObject inpuMessage, boolean firstPayloadMap, 
          boolean firstMessage, boolean settingMessage, boolean lastPageLoaded, 
          boolean statisticUpdate) {
    if (fragments != null) {    
      if (fragments[1] != null) {
        ((ChatFragment)fragments[1]).addMessageFromJson(inpuMessage, 
                firstPayloadMap, firstMessage, settingMessage, lastPageLoaded, 
                statisticUpdate);
      }
    }
  }
  /**
   * Only the base text changes here. displayTitles[1], which getPageTitle shows, keeps its old
   * text until updateTitleArrows rebuilds it, so this notify alone does not show the new title.
   */
  public void setSecondTitle(String title) {
    titles[1] = title;
    notifyDataSetChanged();
  }
  //Adds arrow markers to the titles next to the selected page
  public void updateTitleArrows(int position, boolean lastPageLoaded) {
    if (activity2 != null) {
      Resources resources = activity2.getResources();
      // Example with position 1 and lastPageLoaded true: displayTitles[1] becomes titles[1] and
      // displayTitles[0] becomes empty, hiding the first tab's text. With position 0,
      // displayTitles[0] is titles[0] and displayTitles[1] gets the right arrow appended.
      displayTitles[position] = titles[position]; //First reset
      if (position > 0) {
        if (lastPageLoaded && position == 1) {
          displayTitles[position-1] = "";        
        }
        else {
          displayTitles[position-1] = resources.getString(R.string.arrow_left) + 
                  titles[position-1];
        }
      }
      // Only the neighbours of position are rewritten; with two pages that covers every title.
      if (position < getCount()-1) {
        displayTitles[position+1] = titles[position+1] + 
                resources.getString(R.string.arrow_right);
      }
      notifyDataSetChanged();
    }
  }
  public void showScenarioDetails(JSONObject inputMessage) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).onCommentLiked(inputMessage);
      }
    }
  }
  public void showScenarioSummary(JSONObject inputMessage) {
    if (fragments != null) {  
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).showScenarioSummary(inputMessage);
      }
    }
  }
  public void updateFirstPageDetails(JSONObject inputMessage) {
    if (fragments != null) {  
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).applyLike(inputMessage);
      }
    }
  }
  public void configureFirstPage(boolean invitationsOpen, boolean lowScenario, 
          boolean firstScenario, boolean bossScenario) {
    if (fragments != null) {    
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).orderParticipants(invitationsOpen, lowScenario, 
                firstScenario, bossScenario);
      }
    }
  }
  public void setFirstPageObject(JSONObject inputPersonalMessage, boolean following) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).applyFollowState(inputPersonalMessage, following);
      }
    }
  }
  public void appendFirstPageItems(JSONArray userArray) {
    if (fragments != null) {
      if (fragments[0] != null) { 
        ((MatchFragment)fragments[0]).loadUsers(userArray);
      }
    }
  }
  public void showFirstPageData(JSONObject newMatch) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).onDuelUpdated(newMatch);;
      }
    }
  }
  /**
   * addItemAt, replaceItemAt and updateItemAt take the same six values and differ only in which
   * match-page method receives them: addParticipant, parseParticipant or applyScores.
   */
  public void addItemAt(JSONObject userObject, int scenariosWalls, 
          int availablePortraitSize, boolean fromNotification, 
          int originalAvailablePortraitSize, int originalFixedWidth) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).addParticipant(userObject, scenariosWalls, 
                availablePortraitSize, fromNotification, originalAvailablePortraitSize, 
                originalFixedWidth);
      }
    }
  }
  public void replaceItemAt(JSONObject userObject, int scenariosWalls, int availablePortraitSize,
          boolean fromNotification, int originalAvailablePortraitSize, 
          int originalFixedWidth) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).parseParticipant(userObject, scenariosWalls, 
                availablePortraitSize, fromNotification, originalAvailablePortraitSize, 
                originalFixedWidth);
      }
    }
  }
  public void updateItemAt(JSONObject userObject, int scenariosWalls, 
          int availablePortraitSize, boolean fromNotification, 
          int originalAvailablePortraitSize, int originalFixedWidth) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).applyScores(userObject, scenariosWalls, 
                availablePortraitSize, fromNotification, originalAvailablePortraitSize, 
                originalFixedWidth);
      }
    }
  }
  public void showFirstPageMessage(String key) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).openEntryDetail(key);
      }
    }
  }
  /**
   * A missing page 0 yields the fresh empty list created here, not null.
   */
  public ArrayList<PlayerStats> getVisibleItems() {
    ArrayList<PlayerStats> items = new ArrayList<>();
    if (fragments != null) {
      if (fragments[0] != null) {
        items = ((MatchFragment)fragments[0]).getOutPorraParticipants();
      }
    }
    return items;
  }
  /**
   * Returns null when page 0 does not exist.
   */
  public PlayerStats findParticipant(String key) {
    PlayerStats item = null;
    if (fragments != null) {
      if (fragments[0] != null) {
        item = ((MatchFragment)fragments[0]).findParticipant(key);
      }
    }
    return item;
  }
  /**
   * Like getVisibleItems, but reads getInPorraParticipants; empty when page 0 is missing.
   */
  public ArrayList<PlayerStats> getAllItems() {
    ArrayList<PlayerStats> items = new ArrayList<>();
    if (fragments != null) {
      if (fragments[0] != null) {
        items = ((MatchFragment)fragments[0]).getInPorraParticipants();
      }
    }
    return items;
  }
  public void applyFirstPageChanges(JSONObject inputJson) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).removeParticipant(inputJson);
      }
    }
  }
  public void removeScenario(JSONObject data) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).applyDuelPoints(data);
      }
    }
  }
  public void clearScenario(JSONObject data) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).applyPlayerInfo(data);
      }
    }
  }
  /**
   * The entry and all three flags go together to page 0's queueOrShowComment.
   */
  public void applyScenario(FeedComment selectedEntry, boolean savedInstanceState, 
                            boolean usingPrefs, boolean pausedMatch) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).queueOrShowComment(selectedEntry, savedInstanceState, 
                usingPrefs, pausedMatch);
      }
    }
  }
  /**
   * Reads the message list from page 1, the chat page; the list is empty when that page is
   * missing.
   */
  public ArrayList<FeedComment> getSelectedScenarios() {
    ArrayList<FeedComment> list = new ArrayList<>();
    if (fragments != null) {
      if (fragments[1] != null) {
        list = ((ChatFragment)fragments[1]).getMessages();
      }
    }
    return list;
  }
  public void refreshScenario(JSONObject data) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).applyOriginalBet(data);
      }
    }
  }
  public void openScenario(Activity act) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).sharePoints(act, "");
      }
    }
  }
  public void loadScenarioList(JSONObject data) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).markUserPresent(data);
      }
    }
  }
  public void scrollFirstPageTo(int indexPosition, int lastVisibleIndex, 
          boolean needsScroll, int elementsLeftIndex, int left) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).scrollToPosition(indexPosition, lastVisibleIndex, 
                needsScroll, elementsLeftIndex, left);
      }
    }
  }
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The fragments entry is not cleared here, so the forwarding methods keep reaching this
    // fragment after the pager lets it go.
    super.destroyItem(container, position, object);
  }
  @Override
  public void finishUpdate(ViewGroup container) {
    // A NullPointerException thrown while the superclass commits its pending fragment transaction
    // is caught and printed to standard output, so it does not propagate out of the ViewPager's
    // update.
    try {
      super.finishUpdate(container);
    }
    catch (NullPointerException npe) {
      System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
    }
  }
  /**
   * clickedSecondaryItem is an Integer and is passed on as is, including null.
   */
  public void selectFirstPageIndex(Integer clickedSecondaryItem) {
    if (fragments != null) {  
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).selectItem(clickedSecondaryItem);
      }
    }
  }
  public void setFirstPageMode(int newMode) {
    if (fragments != null) {  
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).setMode(newMode);
      }
    }
  }
  /**
   * Reaches both pages independently, so a missing page is skipped while the other still gets the
   * data.
   */
  public void applyTrollFlag(JSONObject data) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).applyTrollFlag(data);
      }
      if (fragments[1] != null) {
        ((ChatFragment)fragments[1]).applyTrollFlag(data);
      }
    }
  }
  /**
   * Spam marking reaches only page 1.
   */
  public void applyTrollSpamComment(JSONObject data) {
    if (fragments != null) {
      if (fragments[1] != null) {
        ((ChatFragment)fragments[1]).markSpam(data);
      }
    }
  }
  /**
   * Blocking reaches only page 0.
   */
  public void applyTrollBlockUser(JSONObject data) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).applyTrollBlock(data);
      }
    }
  }
  public void setPrize(Integer prize) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).setPrize(prize);
      }
    }
  }
  public void setLineups(JSONObject lineups, boolean lineupAvailable) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).setLineups(lineups, lineupAvailable);
      }
    }
  }
  /**
   * The full-time scores, the started flag and the half-time scores go together to page 0's
   * setScores.
   */
  public void setScores(int localScore, int visitorScore, boolean started, int localScoreHalf,
          int visitorScoreHalf) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).setScores(localScore, visitorScore, started,
                localScoreHalf, visitorScoreHalf);
      }
    }
  }
  public void setScoreChangesRemaining(int remaining) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).setScoreChangesRemaining(remaining);
      }
    }
  }
  public void setGoals(JSONArray goals) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).setGoals(goals);
      }
    }
  }
  public void setHeaderText(String text) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((MatchFragment)fragments[0]).setHeaderText(text);
      }
    }
  }
  /**
   * The message is shown on page 1, the chat page.
   */
  public void showMessage(String message) {
    if (fragments != null) {
      if (fragments[1] != null) {
        ((ChatFragment)fragments[1]).showMessage(message);
      }
    }
  }
  /**
   * Returns false when page 0 is missing.
   */
  public boolean isUserInPorra(String userId) {
    boolean inPorra = false;
    if (fragments != null) {
      if (fragments[0] != null) {
        inPorra = ((MatchFragment)fragments[0]).isUserInPorra(userId);
      }
    }
    return inPorra;
  }
}
