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

/**
 * Five pages, created once up front. Pages 1 and 2 are separate ScoreFragment instances.
 */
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

    // Each page gets a "PARENT" argument of 0 before it is attached.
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

  public void replaceFirstPage() {
    // Replaces page 0 with a new MatchesFragment flagged PARENT 1. Nothing here notifies the
    // pager, so an already attached page stays on screen until the pager asks for it again.
    pages[0] = new MatchesFragment();
    Bundle args = new Bundle();
    args.putInt("PARENT", 1);
    pages[0].setArguments(args);
  }
}
