package app.adapter;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n_2;
import androidx.fragment.app.w_2;

import app.matches.PlayersScoreFragment;
import app.matches.ScorersOrderFragment;

/**
 * Two fixed pages, each created once and given the argument PARENT = 0. Positions outside 0..1
 * throw ArrayIndexOutOfBoundsException.
 */
public class ResultsNavigationAdapter extends w_2 {
  private Fragment[] pages;

  public ResultsNavigationAdapter(Activity act, n_2 fm) {
    super(fm);

    pages = new Fragment[2];

    pages[0] = new PlayersScoreFragment();
    pages[1] = new ScorersOrderFragment();

    for (int i = 0; i < pages.length; i++) {
      Bundle args = new Bundle();
      args.putInt("PARENT", 0);
      pages[i].v1(args);
    }
  }

  @Override
  public int e() {
    return pages.length;
  }

  @Override
  public Fragment v(int index) {
    return pages[index];
  }
}
