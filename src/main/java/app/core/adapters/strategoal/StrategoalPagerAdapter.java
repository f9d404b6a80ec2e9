/*
 * Pager adapter over three fragments that are created up front: rules, board and chat.
 * instantiateItem writes whichever fragment the FragmentManager returns, possibly a restored one,
 * back into the array, so getFragment, pauseUpdates and stopUpdates reach the live board.
 * disableChat hides the last page by lowering getCount, and setMode changes page 1's title. Both
 * refresh the pager through notifyDataSetChanged. clearFragments nulls the array, which makes the
 * count 0 and every lookup null.
 */
package app.core.adapters.strategoal;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalbetec.R;
import com.zalbetec.fragments.chat.ChatFragment;
import com.zalbetec.fragments.strategoal.BoardFragment;

import app.fragments.RulesFragment;

/**
 * Pages of a duel game: 0 rules, 1 board, 2 chat with the rival. The game screen looks the board
 * and the chat up by these indexes.
 */
public class StrategoalPagerAdapter extends FragmentPagerAdapter {

    /** The board is being played: page 1 is titled with the duel's name. */
    public static final int MODE_GAME = 0;
    /** The pieces are being placed: page 1 is titled with the sort prompt. */
    public static final int MODE_SORT = 1;

    private Activity activity;
    private String centerTitle;
    private String[] titles;
    private Fragment[] fragments;
    private boolean chatDisabled = false;
    private int mode = MODE_GAME;

    public StrategoalPagerAdapter(Activity activity, FragmentManager fragmentManager, String centerTitle) {
        super(fragmentManager);
        this.activity = activity;
        this.centerTitle = centerTitle;

        fragments = new Fragment[]{
                new RulesFragment(),
                new BoardFragment(),
                new ChatFragment()
        };
        for (Fragment fragment : fragments) {
            // Gives every fragment a non-null arguments Bundle to which callers can add values
            // later.
            fragment.setArguments(new Bundle());
        }

        // Titles come from a resource array; getPageTitle gives "" for pages past its end.
        titles = activity.getResources().getStringArray(R.array.strategoal_navigation);
    }

    /**
     * The fragment of a page, or null once the fragments were cleared.
     */
    public Fragment getFragment(int position) {
        // Null after clearFragments or for an index outside the array.
        if (fragments == null || position < 0 || position >= fragments.length) {
            return null;
        }
        return fragments[position];
    }

    /**
     * Stops the board asking for the rival's move while another screen covers the game; the
     * board starts again when it resumes.
     */
    public void pauseUpdates() {
        // Index 1 holds the board as built in the constructor, or the restored board put there by
        // instantiateItem.
        BoardFragment board = (BoardFragment) getFragment(1);
        if (board != null) {
            board.pauseUpdates();
        }
    }

    /**
     * Stops the board's updates for good, when the game closes.
     */
    public void stopUpdates() {
        BoardFragment board = (BoardFragment) getFragment(1);
        if (board != null) {
            board.stopUpdates();
        }
    }

    public void clearFragments() {
        // Afterwards getCount is 0, getItemPosition answers POSITION_NONE and the update methods
        // find no board.
        fragments = null;
    }

    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    /**
     * Without a rival there is nobody to talk to: the chat page is dropped.
     */
    public void disableChat() {
        chatDisabled = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (fragments == null) return 0;
        // The chat is the last entry, so lowering the count by one removes only page 2.
        return chatDisabled ? fragments.length - 1 : fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment with that page's tag exists yet.
        return fragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // A fragment restored by the FragmentManager replaces the fresh one built in the
        // constructor.
        if (fragments != null) fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        if (fragments != null) {
            // Searches only the first getCount entries, so after disableChat the chat fragment
            // gets POSITION_NONE and the pager removes its page.
            for (int i = 0; i < getCount(); i++) {
                if (fragments[i] == object) return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Page 1 shows the sort prompt in MODE_SORT, otherwise the duel's name, and only without a
        // name the array entry.
        if (position == 1) {
            if (mode == MODE_SORT) {
                return activity.getString(R.string.strategoal_sort);
            }
            if (centerTitle != null) {
                return centerTitle;
            }
        }
        return position < titles.length ? titles[position] : "";
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            // Swallows only NullPointerException; any other failure still propagates.
            super.finishUpdate(container);
        } catch (NullPointerException e) {
            // The fragments may already be gone while the game closes.
        }
    }
}
