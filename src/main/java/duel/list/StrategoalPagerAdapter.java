package duel.list;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalbetec.R;

import app.fragments.PointsFragment;
import app.fragments.RulesFragment;
import app.util.ActivityUtils;
import chat.ChatFragment;

/**
 * Adapter for the main Strategoal screen.
 * Manages the three swipeable tabs.
 */

public class StrategoalPagerAdapter extends FragmentPagerAdapter {

    private String placeholderTitle = null;
    /**
     * Kept alongside the reference passed to super.
     */
    private FragmentManager fragmentManager;
    private Activity activity;

    /* Page titles. updateArrows() rebuilds them with text arrows
		pointing to the pages next to the current one. */
    private String[] titles;

    /**
     * Fixed order: 0 Rules, 1 Points, 2 Chat. refreshPoints, resetPoints and refreshStats cast by
     * these indexes, so reordering breaks those casts.
     */
    private Fragment[] fragments;

    private boolean lastTabDisabled;

    /////////////////////////////////
    ////// Constructor

    public StrategoalPagerAdapter(
            Activity activity,
            FragmentManager fragmentManager, String centerTitle) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        // Shown as the title of page 1 while page 1 is current; may be null.
        this.placeholderTitle = centerTitle;

        // WARNING: If you change the order or number of tabs,
        // remember to update updateArrows() to match!
        fragments = new Fragment[]{
                new RulesFragment(),
                new PointsFragment(),
                new ChatFragment()
        };
        lastTabDisabled = false;

        // Indexed by page position in getPageTitle and updateArrows, so the array needs at least as many
        // entries as fragments.
        titles = this.activity.getResources().getStringArray(R.array.strategoal_navigation);

        // Each fragment gets its own new, empty Bundle.
        for (int i = 0; i < fragments.length; i++) {
            Bundle fragmentBundle = new Bundle();
            fragments[i].setArguments(fragmentBundle);
        }
    }

    /////////////////////////////////
    ////// Methods

    public void refreshPoints() {
        if ((fragments != null) && (fragments.length >= 1) && (fragments[1] != null)) {
            ((PointsFragment) fragments[1]).refreshPoints();
        }
    }

    public void resetPoints() {
        if ((fragments != null) && (fragments[1] != null)) {
            ((PointsFragment) fragments[1]).resetPoints();
            ((PointsFragment) fragments[1]).reloadPoints();
        }
    }

    public void refreshStats() {
        if ((fragments != null) && (fragments[2] != null)) {
            ((ChatFragment) fragments[2]).releaseChatResources();
        }
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointer) {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }

    /////////////////////////////////
    ////// Implementing Methods

    @Override
    // This is called internally by the pager when it needs to know how many page there are
    public int getCount() {
        return fragments.length;
    }

    /**
     * Compares with equals against the fixed array. An object that is not one of these fragments
     * yields -2.
     */
    public int getItemPosition(Object object) {
        boolean found = false;
        int i = 0;

        while ((i < fragments.length) && (!found)) {
            if (object.equals(fragments[i])) {
                found = true;
            } else {
                i++;
            }
        }

        if (!found) {
            // position none
            return -2;
        }

        return i;
    }

    // This is called internally by the pager when it needs to know the title for a given page
    @Override
    public CharSequence getPageTitle(int position) {
        // Page 2's title is returned as a SpannableStringBuilder and the others as plain Strings;
        // both are CharSequences.
        if (position == 2) {
            return new SpannableStringBuilder(titles[position]);
        }

        return titles[position];
    }

    // This is called internally by the pager when it needs to know which Fragment is associated with a given page
    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    /**
     * Example with three pages: position 1 sets titles to arrow_left+item0, placeholder,
     * item2+arrow_right. Position 2 sets titles[1] to arrow_left plus the real center name. Titles
     * two pages away keep their old text.
     */
    public void updateArrows(int position) {

        if (this.activity == null) return;

        ActivityUtils.prepare(this.activity);

        Resources resources = this.activity.getResources();
        String[] navigationItems = resources.getStringArray(R.array.strategoal_navigation);
        // The real center name is saved before it is replaced, so neighbours of page 1 show it and
        // page 1 itself shows the placeholder.
        String current = navigationItems[1];

        // Add a placeholder for the center view
        navigationItems[1] = placeholderTitle;

        titles[position] = navigationItems[position];
        Log.e("Strategoal", "Now: " + titles[position]);

        if (position > 0) {
            if (position == 2) {
                titles[position - 1] = resources.getString(R.string.arrow_left) + current;
            } else {
                titles[position - 1] = resources.getString(R.string.arrow_left) + navigationItems[position - 1];
            }
        }

        // if the last tab is disabled, no right arrow is shown on the second last page's title
        if (position < (getCount() - 1)
                && !(position >= getCount() - 2 && lastTabDisabled)) {
            if (position == 0) {
                titles[position + 1] = current + resources.getString(R.string.arrow_right);
            } else {
                titles[position + 1] = navigationItems[position + 1] + resources.getString(R.string.arrow_right);
            }
        }

        // erase the title of the last tab when it is disabled
        if (lastTabDisabled) titles[getCount() - 1] = "";

        // notify the pager so the updated titles are shown
        this.notifyDataSetChanged();

    }

    /**
     * Unlike updateArrows, this does not call notifyDataSetChanged(). It only clears the stored title.
     */
    public void disableLastTab() {
        lastTabDisabled = true;
        titles[getCount() - 1] = "";
    }
}
