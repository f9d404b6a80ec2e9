/*
 * Walks the app on a phone-sized screen, starting at the splash screen and going through sign-in
 * into the main screen. From there it opens the screen behind an upcoming porra row, the info
 * button and every menu entry, and checks each one it reaches. open builds each started activity,
 * drives its frames by hand and hands it to check. check lays the window out at display size and
 * passes the view tree, and each page of any visible pager, to checkControls. Problems go into
 * faults, so the walk carries on past them and a single assertion at the end reports them all. A
 * control counts as reachable only if a touch at its centre, dispatched from the root view,
 * actually presses it.
 */
package com.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The app on a phone of 360 by 740 dp, walked by touch from its start: sign-in, the main screen, a
 * porra, the help and each screen of the menu. On each, every control that the code listens to has
 * a size, lies on the window (scrolled to, where it scrolls) and takes a touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreenWalkTest {

    /**
     * Shared by every screen of the walk: checkControls adds to it, and it is only asserted empty
     * after the last menu screen, so one broken control does not hide the others.
     */
    private final List<String> faults = new ArrayList<>();

    @Test
    public void eachScreenWithinThreeTouchesOfTheStartCanBeUsed() throws Exception {
        AppTestSupport.setUp();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen starts the sign-in screen, and open checks that screen before its
        // fields are filled.
        Activity init = open(AppTestSupport.nextStarted(splash));
        ((EditText) init.findViewById(R.id.etEmail)).setText("ana@example.com");
        ((EditText) init.findViewById(R.id.etPassword)).setText("ana123");
        // open leaves the choreographer paused for its frame-by-frame driving, so it is unpaused
        // before the login touch lets the screen run on its own.
        ShadowChoreographer.setPaused(false);
        touch(init.findViewById(R.id.btnLogin));
        Intent signedIn = AppTestSupport.nextStarted(init);
        // The walk goes on only if signing in leads to the main screen.
        assertEquals(MainActivity.class.getName(), signedIn.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn).setup().get();
        ListView upcoming = main.findViewById(R.id.lvNextPorras);
        // Rows come from the network asynchronously, so the walk waits until there is a first row
        // to touch.
        assertTrue(AppTestSupport.idleUntil(() -> upcoming.getAdapter().getCount() > 0));
        check(main);
        touch(AppTestSupport.shownRow(upcoming, 0).findViewById(R.id.rlItemMainPorra));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row's fade before it opens
        // Each touch must start exactly one screen; open checks it, and the main screen stays
        // built for the next touch.
        open(AppTestSupport.nextStarted(main));
        touch(main.findViewById(R.id.btnInfoMain));
        open(AppTestSupport.nextStarted(main));
        touch(main.findViewById(R.id.btnMenuMain));
        for (int item : new int[] {R.id.menuFaq, R.id.menuOpinion, R.id.menuNewPorra, R.id.menuFriends,
                R.id.menuChats, R.id.menuDuels, R.id.menuProfile, R.id.menuMatchesResults, R.id.menuLeagueStandings,
                R.id.menuStats, R.id.menuStatsTournament, R.id.menuStatsPrizes, R.id.menuRanking, R.id.menuFollowedUsers}) {
            // The previous open paused the choreographer, and it is unpaused again before each
            // menu click.
            ShadowChoreographer.setPaused(false);
            shadowOf(main).clickMenuItem(item);
            open(AppTestSupport.nextStarted(main));
        }
        // The failure message lists every fault, one per line.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** Starts the screen, lets its replies arrive (a second and a half, frame by frame) and checks its controls. */
    private Activity open(Intent intent) throws Exception {
        assertTrue("a screen is started", intent != null);
        // Screens whose illustrations loop for ever are driven frame by frame.
        ShadowChoreographer.setPaused(true);
        // The activity class is loaded by the name in the intent, so any screen the walk reaches
        // can be built without being listed.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // 60 frames of 16 ms give about a second of main-looper time, and the 25 ms sleeps give
        // background replies about a second and a half of real time.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(25);
        }
        check(screen);
        return screen;
    }

    private void check(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // The window is measured at display size first, so the widths and heights that
        // checkControls reads are set.
        layOut(root);
        checkControls(screen.getClass().getSimpleName(), root);
        // Each page of its pagers, as a swipe brings it
        List<ViewPager> pagers = new ArrayList<>();
        findPagers(root, pagers);
        for (ViewPager pager : pagers) {
            // Page 0 was checked with the whole window. Later pages are shown without animation
            // and given half a second, and only the pager's subtree is checked, so the rest of the
            // window is not reported again under the page's name.
            for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page, false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                layOut(root);
                checkControls(screen.getClass().getSimpleName() + " page " + page, pager);
            }
            // The pager is put back on its first page so later touches see the window as it
            // opened.
            pager.setCurrentItem(0, false);
        }
    }

    private static void findPagers(View view, List<ViewPager> pagers) {
        // Only shown pagers are collected, but the search still descends into them, so nested
        // pagers are found too.
        if (view instanceof ViewPager && view.isShown()) pagers.add((ViewPager) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findPagers(((ViewGroup) view).getChildAt(i), pagers);
    }

    /** Lays the window out at the screen's size, as a frame does. */
    private static void layOut(View root) {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // The window is placed at the origin, filling the display exactly.
        root.layout(0, 0, width, height);
    }

    private void checkControls(String screen, View view) {
        // Hidden subtrees are skipped, and so are pages of a pager other than its current one,
        // which sit beside the screen as designed.
        if (!view.isShown() || onAnotherPage(view)) return;
        // Only enabled views with a click listener count as controls; text fields are left out
        // even if they listen to clicks.
        if (view.hasOnClickListeners() && view.isEnabled() && !(view instanceof EditText)) {
            // Views without an id are named by toString, because getResourceEntryName needs a real
            // id.
            String name = screen + " " + (view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId()));
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                faults.add(name + ": " + view.getWidth() + "x" + view.getHeight() + " px");
            } else {
                // Asks scrolling parents to bring the whole view on screen at once, as a user
                // scrolling to it would.
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                Rect shown = new Rect();
                // At least half of each side must be visible: for a 200 by 80 px button, a visible
                // rectangle 99 px wide or 39 px high counts as off the screen.
                if (!view.getGlobalVisibleRect(shown) || shown.width() < view.getWidth() / 2 || shown.height() < view.getHeight() / 2)
                    faults.add(name + ": off the screen, shown " + shown.toShortString());
                // A second try once what still moves (a reply, an animation) has settled
                else if (!takesTouchAt(view, shown.exactCenterX(), shown.exactCenterY()) && !settledAndTouched(view))
                    faults.add(name + ": covered, a touch at its centre does not reach it");
            }
        }
        // The descent goes on below controls too, so controls nested inside other controls are
        // checked as well.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                checkControls(screen, ((ViewGroup) view).getChildAt(i));
    }

    private static boolean settledAndTouched(View view) {
        // Half a second of looper time lets pending replies and animations run, and the window is
        // laid out again because they may have moved the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        layOut(view.getRootView());
        Rect shown = new Rect();
        return view.getGlobalVisibleRect(shown) && takesTouchAt(view, shown.exactCenterX(), shown.exactCenterY());
    }

    /** A view on a page of a pager that is not the one shown. */
    private static boolean onAnotherPage(View view) {
        // Climbs until it reaches the child that sits directly in a ViewPager; that child is the
        // page holding the view.
        for (View page = view; page.getParent() instanceof View; page = (View) page.getParent()) {
            if (page.getParent() instanceof ViewPager) {
                ViewPager pager = (ViewPager) page.getParent();
                // Decor children of a pager are never pages. Any other page is off screen unless
                // its left edge equals the pager's scroll: with 360 px pages and scrollX 360, page
                // 1 (left 360) is current and page 0 (left 0) counts as another page.
                return !(page.getLayoutParams() instanceof ViewPager.LayoutParams && ((ViewPager.LayoutParams) page.getLayoutParams()).isDecor)
                        && page.getLeft() != pager.getScrollX();
            }
        }
        return false;
    }

    /** Puts a finger down at that point of the window: the view (or one inside it) is pressed. The finger is lifted off with a cancel. */
    private static boolean takesTouchAt(View view, float x, float y) {
        // Lifting with a cancel means the probe never triggers the control's click.
        return takesTouchAt(view, x, y, MotionEvent.ACTION_CANCEL);
    }

    /** As above, the finger lifted with the given action (ACTION_UP clicks what it pressed). */
    private static boolean takesTouchAt(View view, float x, float y, int lift) {
        // The touch goes in at the root, so a view lying over the control takes it first, as it
        // would for a finger.
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        // Waits 10 ms past the tap timeout, because a view inside a scrolling container only shows
        // as pressed after that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
        // The pressed state is read before the finger lifts, since lifting clears it.
        boolean pressed = pressedWithin(view);
        // Uses the down event's time as its down time, so the lift belongs to the same gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), lift, x, y, 0));
        down.recycle();
        return pressed;
    }

    private static boolean pressedWithin(View view) {
        // A press that lands on a child inside the control still counts as reaching it.
        if (view.isPressed()) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (pressedWithin(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /** Touches the view at its centre, as a finger does, and lifts the finger: it must take the touch. */
    private void touch(View view) {
        View root = view.getRootView();
        layOut(root);
        // The view is scrolled into view first, so a control below the fold can still be touched.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect shown = new Rect();
        assertTrue("on the window: " + view, view.getGlobalVisibleRect(shown));
        assertTrue("takes the touch: " + view, takesTouchAt(view, shown.exactCenterX(), shown.exactCenterY(), MotionEvent.ACTION_UP));
        // The looper runs what the click set off, such as starting the next screen, before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
