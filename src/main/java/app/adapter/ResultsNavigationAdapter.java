/*
 * Feeds a ViewPager two fixed pages, a PlayersScoreFragment and a ScorersOrderFragment, created
 * once in the constructor with a PARENT argument of 0; getItem returns those same instances by
 * index and getCount follows the array length.
 */
package app.adapter;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.matches.PlayersScoreFragment;
import app.matches.ScorersOrderFragment;

public class ResultsNavigationAdapter extends FragmentStatePagerAdapter {
  private Fragment[] pages;

  public ResultsNavigationAdapter(Activity act, FragmentManager fm) {
    super(fm);

    pages = new Fragment[2];

    pages[0] = new PlayersScoreFragment();
    pages[1] = new ScorersOrderFragment();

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
  public Fragment getItem(int index) {
    return pages[index];
  }
}
