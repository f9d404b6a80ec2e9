/*
 * Gives the app's Robolectric tests a fresh backend and fresh app state for each test, plus
 * helpers to drive screens. setUp must run first, in each test's @Before. It starts BackendStandIn
 * from a seed file, sends the JVM's plain HTTP through it as a proxy, and clears the cached
 * database helper and services instance. The other helpers pump the main looper, where network
 * replies land, and lay out windows when a test has paused frames. They also tap views, scroll to
 * them, and wait for views and started activities.
 */
package com.zalbetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zalbetec.activities.MainActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import app.db.AppDatabase;
import backend.BackendStandIn;

/**
 * What the app's tests share: the backend stand-in, seeded anew for each test and reached through
 * the JVM's proxy settings; a fresh AppDatabase and request queue for each test; waiting for network replies.
 */
public final class AppTestSupport {

    /**
     * Shared by all tests in the JVM; each setUp stops the previous server before starting
     * another, so only one runs at a time.
     */
    private static BackendStandIn backend;

    private AppTestSupport() {
    }

    /** Starts a freshly seeded stand-in and points the app's HTTP at it; clears the app's singletons. */
    public static void setUp() throws Exception {
        setUp(Paths.get(BackendStandIn.DEFAULT_SEED));
    }

    /** setUp on a copy of the seed with each text replaced by the one after it (text, replacement, ...). */
    public static void setUpSeed(String... replacements) throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get(BackendStandIn.DEFAULT_SEED)), StandardCharsets.UTF_8);
        // Replacements come in pairs, a text and then its replacement; an odd count fails with an
        // index error at the last text.
        for (int i = 0; i < replacements.length; i += 2) {
            // Fails when a text is missing from the seed, so a changed seed cannot turn a
            // replacement into a silent no-op; the text itself is the failure message.
            assertTrue(replacements[i], seed.contains(replacements[i]));
            // String.replace changes every occurrence, not only the first.
            seed = seed.replace(replacements[i], replacements[i + 1]);
        }
        // Written to a temporary file because setUp takes a path.
        Path copy = Files.createTempFile("seed", ".json");
        Files.write(copy, seed.getBytes(StandardCharsets.UTF_8));
        setUp(copy);
    }

    public static void setUp(Path seed) throws Exception {
        // Null only before the first test; later calls free the old server first.
        if (backend != null)
            backend.stop();
        backend = BackendStandIn.start(seed);
        // http.proxyHost and http.proxyPort are the JVM's standard settings for plain HTTP, so
        // requests to any host reach the local server at the port it was started on.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(backend.port()));
        // Both keep the Context of the test that first made them.
        clearStatic("app.db.AppDatabase", "dbHelper");
        clearStatic("app.util.AppServices", "instance");
        // The user has seen the main screen's points help (MainActivity shows it once); its own test clears this.
        new AppDatabase(RuntimeEnvironment.getApplication()).saveTrickCount(1, "TrickHelpPoints");
    }

    /** The running stand-in. */
    public static BackendStandIn backend() {
        return backend;
    }

    /** Stops the stand-in, as when the server does not answer. */
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Sets a private static field to null by reflection; a renamed class or field fails here with
     * an exception instead of leaving the old state in place.
     */
    private static void clearStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper, where Volley delivers its replies, until the condition holds (30 s at most, for a loaded machine). */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, since replies come from real background threads and not
        // from the looper's simulated clock.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs every task queued on the main looper now, including delivered replies and the
            // callbacks they trigger.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // Gives background threads time to finish a request; a false return means time ran
            // out, and callers assert on it.
            Thread.sleep(20);
        }
        return false;
    }

    /** Clicks a view as a finger does, scrolled to: fails when it is not shown, has no width or height or lies off the window. */
    public static void tap(View view) {
        if (view == null)
            throw new AssertionError("no view to tap");
        // Laid out first, since a view that never had a layout has width and height 0 and would
        // fail the checks below.
        layOut(view);
        if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
            // Asks the parents to scroll the view's whole rectangle onto the screen; the second
            // layout and settle then let a pager or list finish moving it.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            layOut(view);
            settle(view);
        }
        // Checked again after scrolling: a view still hidden, empty or off the window fails with
        // its resource name and the failing values, instead of being clicked where no finger could
        // reach.
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0 || !view.getGlobalVisibleRect(new Rect()))
            throw new AssertionError("can't tap " + (view.getId() == View.NO_ID ? view : view.getResources().getResourceEntryName(view.getId()))
                    + ": shown " + view.isShown() + ", " + view.getWidth() + "x" + view.getHeight() + ", on the window " + view.getGlobalVisibleRect(new Rect()));
        // performClick runs the click listener directly, without a touch event.
        view.performClick();
    }

    /** Draws frames of the view's window, as the screen does, while it slides in (a page of a pager; a second at most). */
    private static void settle(View view) {
        // Already on the window, so there is nothing to wait for.
        if (view.getGlobalVisibleRect(new Rect())) return;
        View root = view.getRootView();
        // Drawn into an off-screen bitmap the size of the root; the picture itself is never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 60 frames of 16 ms, about one second of looper time; it stops as soon as the
        // view reaches the window.
        for (int i = 0; i < 60 && !view.getGlobalVisibleRect(new Rect()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Drawing runs computeScroll, which is where a scrolling container moves its content
            // on.
            root.draw(canvas);
        }
    }

    /**
     * Lets the window of the view lay out. Where a test holds the frames back, lays it out as a frame
     * would when the view (or a list) still waits for its size.
     */
    private static void layOut(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = view.getRootView();
        // Lists count as waiting even when they have a size, since their rows are made during
        // layout.
        boolean waits = view.getWidth() == 0 || view.getHeight() == 0 || view instanceof AbsListView;
        // Only needed while frames are paused, when nothing else would lay the window out: for a
        // root never sized, or for a requested layout the view still depends on.
        if (ShadowChoreographer.isPaused() && (root.getWidth() == 0 || root.isLayoutRequested() && waits)) {
            DisplayMetrics screen = view.getResources().getDisplayMetrics();
            // A root not yet sized takes the screen's size from the display metrics.
            int width = root.getWidth() > 0 ? root.getWidth() : screen.widthPixels;
            int height = root.getHeight() > 0 ? root.getHeight() : screen.heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
    }

    /** The row at that position as the list shows it, scrolled to first (null if the list has none there). */
    public static View shownRow(AbsListView list, int position) {
        layOut(list);
        // Rows off the screen are scrolled to with setSelection and laid out again, so a child
        // exists for them.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            layOut(list);
        }
        // Children are indexed from the first visible row: with rows 5 to 9 shown, position 7 is
        // child 2; a position still outside them gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The row of the list whose item satisfies the test, drawn by the list's adapter. */
    public static View row(AbsListView list, java.util.function.Predicate<Object> test) {
        // Stops at the first matching item; no match ends in an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (test.test(list.getAdapter().getItem(i))) return shownRow(list, i);
        }
        throw new AssertionError("no such row");
    }

    /** Taps the view of the activity with that id. */
    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Ana's session as her sign-in stores it (seed user 1). */
    public static void storeSession() {
        // Stores the login of seed user 1 with that user's token; the other arguments fill the
        // remaining fields saveUserLogin takes.
        new AppDatabase(RuntimeEnvironment.getApplication()).saveUserLogin("1", "", "ana-seed-token", "Ana",
                "120", "50", "1", "1", "1", "1", "1", "1", "1", "1");
    }

    /** Ana's main screen once her porras have arrived from the stand-in. */
    public static MainActivity startMain() throws InterruptedException {
        // The session must exist before the activity starts, so MainActivity loads as a signed-in
        // user.
        storeSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView upcoming = main.findViewById(R.id.lvNextPorras);
        // A list still empty after 30 s fails the calling test at once.
        if (!idleUntil(() -> upcoming.getAdapter().getCount() > 0))
            throw new AssertionError("no porras on the main screen");
        return main;
    }

    /** The next activity that the given one starts, waiting for network replies (null if none). */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        // A one-slot array, since the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next one
        // started; the result is null after 30 s with none.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
