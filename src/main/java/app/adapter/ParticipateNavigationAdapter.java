/*
 * Supplies five pages to a ViewPager from fragments built once in the constructor: a
 * MatchesFragment, two separate ScoreFragment instances, a PlayersScoreFragment and a
 * ScorersOrderFragment, each with a PARENT argument of 0. getItem hands back these same instances,
 * and titles come from a string array by index. replaceFirstPage swaps page 0 for a fresh
 * MatchesFragment with PARENT 1, which getItemPosition then reports as gone.
 */
package app.adapter;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.BaseFragment;

import app.matches.MatchesFragment;
import app.matches.PlayersScoreFragment;
import app.matches.ScoreFragment;
import app.matches.ScorersOrderFragment;

public class ParticipateNavigationAdapter extends FragmentStatePagerAdapter {
  private BaseFragment[] pages;
  private String[] titles;

  public ParticipateNavigationAdapter(Activity act, FragmentManager fm) {
    super(fm);

    pages = new BaseFragment[5];

    pages[0] = new MatchesFragment();
    pages[1] = new ScoreFragment();
    pages[2] = new ScoreFragment();
    pages[3] = new PlayersScoreFragment();
    pages[4] = new ScorersOrderFragment();
    titles = act.getResources().getStringArray(R.array.participate_navigation);

    // Arguments are set while the fragments are still unattached, before getItem can hand any of
    // them out.
    for (int i = 0; i < pages.length; i++) {
      Bundle args = new Bundle();
      args.putInt("PARENT", 0);
      pages[i].setArguments(args);
    }
  }

  @Override
  public int getCount() {
    return pages.length;
  }

  @Override
  public CharSequence getPageTitle(int index) {
    return titles[index];
  }

  @Override
  public Fragment getItem(int index) {
    return pages[index];
  }

  // A page no longer among the pages (the one replaceFirstPage drops) is taken off the pager.
  @Override
  public int getItemPosition(Object page) {
    for (BaseFragment shown : pages) {
      // This is an identity comparison: a page counts as shown only if it is the exact instance
      // still held in pages.
      if (shown == page) {
        return POSITION_UNCHANGED;
      }
    }
    return POSITION_NONE;
  }

  public void replaceFirstPage() {
    // Replaces page 0 with a new MatchesFragment flagged PARENT 1; the pager is told, so an
    // attached page 0 gives way to it.
    pages[0] = new MatchesFragment();
    Bundle args = new Bundle();
    args.putInt("PARENT", 1);
    pages[0].setArguments(args);
    notifyDataSetChanged();
  }
}
