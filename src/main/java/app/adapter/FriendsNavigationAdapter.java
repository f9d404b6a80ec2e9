/*
 * Pages a friends screen in a ViewPager with two slots. Page 0 is a BlockedFriendsFragment and
 * page 1 a FriendsFragment; getItem creates a fresh one for its slot and keeps it in the fragments
 * array. The public methods forward list operations to whichever instance is stored, and do
 * nothing while that slot is still empty. Titles come from a string array, and updateTabTitles
 * rewrites them to show arrows toward the neighbouring pages.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalbetec.R;

import app.friends.BlockedFriendsFragment;
import app.friends.FriendsFragment;
import app.model.NewsItem2;

public class FriendsNavigationAdapter extends FragmentStatePagerAdapter {
  /**
   * Slot i holds the fragment last returned by getItem for position i. It stays null until the
   * pager first asks for that position.
   */
  private Fragment[] fragments;
  private Activity activity;
  private androidx.fragment.app.FragmentManager fragmentManager;
  private String[] titles;
  private Context context;
  /**
   * Static and fixed at 2. It must stay in step with the array size and the switch in getItem().
   */
  private static int pageCount = 2;

  public FriendsNavigationAdapter(Activity act, FragmentManager fm) {
    super(fm);

    activity = act;
    fragmentManager = fm;
    fragments = new Fragment[2];
    // Titles are read once here; updateTabTitles later edits entries of this array in place, and
    // getPageTitle reads them.
    titles = act.getResources().getStringArray(R.array.friends_navigation);
    context = act.getApplicationContext();
  }

  @Override
  public Fragment getItem(int position) {
    Fragment retFragment = null;
    // Any position other than 0 or 1 leaves retFragment null; getCount keeps the pager to these
    // two.
    switch (position) {
      case 0:
        // A new instance is made on each call and replaces the slot, so the forwarding methods
        // reach the newest instance the pager asked for.
        fragments[0] = BlockedFriendsFragment.newInstance();
        retFragment = fragments[0];
      break;
      case 1:
        fragments[1] = FriendsFragment.newInstance();
        retFragment = fragments[1];
    }
    return retFragment;
  }

  @Override
  public int getCount() {
    return pageCount;
  }

  @Override
  public CharSequence getPageTitle(int titleId) {
    return titles[titleId];
  }

  public void refreshFriendsList() {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((BlockedFriendsFragment)fragments[0]).refreshList();
      }
    }
  }
  /**
   * isList1 picks the target: true sends the entry to page 0's fragment and false to page 1's. If
   * that page has not been created yet, the entry is dropped.
   */
  public void addFriendEntry(String id, String name, String username,
                             Bitmap avatar, boolean isVerified, String type, boolean isList1) {
    if (fragments != null) {
      if (!isList1) {
        if (fragments[1] != null) {
          ((FriendsFragment) fragments[1]).onAvatarLoaded(id, name,
                  username, avatar, isVerified, type);
        }
      }
      else {
        if (fragments[0] != null) {
          ((BlockedFriendsFragment)fragments[0]).onAvatarLoaded(id, name, username, avatar,
                  isVerified, type);
        }
      }
    }
  }
  /**
   * Clears the list on both pages, skipping each page on its own when its slot is empty.
   */
  public void refreshAllPages() {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((BlockedFriendsFragment) fragments[0]).clearList();
      }
      if (fragments[1] != null) {
        ((FriendsFragment) fragments[1]).clearList();
      }
    }
  }
  public void showFriendRequests() {
    if (fragments != null) {
      if (fragments[1] != null) {
        ((FriendsFragment) fragments[1]).loadFriends(true);
      }
    }
  }
  public void hideFriendRequests() {
    if (fragments != null) {
      if (fragments[1] != null) {
        ((FriendsFragment) fragments[1]).releaseAdapter();
      }
    }
  }
  public void sendFriendInvite(NewsItem2 rowItem, Bitmap imageBitmap, Activity activity) {
    if (fragments != null) {
      if (fragments[1] != null) {
        ((FriendsFragment) fragments[1]).setFriendAvatar(rowItem, imageBitmap, activity);
      }
    }
  }
  public void resetFriendsList() {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((BlockedFriendsFragment)fragments[0]).resetList();
      }
    }
  }
  public void searchFriends(String query) {
    if (fragments != null) {
      if (fragments[0] != null) {
        ((BlockedFriendsFragment)fragments[0]).search(query);
      }
    }
  }
  //Adds arrow markers to the titles next to the selected page
  public void updateTabTitles(int titleId) {
    if (activity != null) {
      Resources resources = activity.getResources();
      // spreadTitles holds the plain titles, so arrows never stack up on a title that is already
      // marked. With two pages, titleId 0 gives {plain0, plain1 + right arrow} and titleId 1 gives
      // {left arrow + plain0, plain1}.
      String[] spreadTitles = activity.getResources().getStringArray(R.array.friends_navigation);
      titles[titleId] = spreadTitles[titleId];
      if (titleId > 0) {
        titles[titleId - 1] = resources.getString(R.string.arrow_left) +
                spreadTitles[titleId-1];
      }
      if (titleId < getCount() - 1) {
        titles[titleId + 1] = spreadTitles[titleId+1] +
                resources.getString(R.string.arrow_right);
      }
      // Notifies the adapter's observers, so views that show page titles read the new ones.
      notifyDataSetChanged();
    }
  }

  @Override
  public Parcelable saveState() {
    // Returning null gives the pager no saved adapter state to restore.
    return null;
  }
}
