/*
 * Walks the app screen by screen. start builds each activity from the Intent the previous one
 * started, dumps it through show, and signs in when a screen shows the email field but started
 * nothing. show renders the window's decor view into a bitmap for the PNG, while printTexts walks
 * that same view tree depth first for the visible texts.
 */
package com.zalbetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbetec.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app from SplashActivity under Robolectric with the backend
 * stand-in up, follows each activity that is started, prints each screen's visible texts and saves
 * a PNG of it under target/screens. On the sign-in screen it signs in as the stand-in's first user.
 * It asserts nothing: it is no test (surefire runs it only when asked by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        AppTestSupport.setUp();
        // The result of mkdirs is ignored; if the directory is missing, the FileOutputStream in
        // show throws.
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At most six screens are dumped, and the walk ends early once a screen starts nothing, so
        // two screens that keep starting each other cannot loop for ever.
        for (int screen = 1; activity != null && screen <= 6; screen++) {
            // An effectively final copy that the lambdas below can capture.
            Activity current = activity;
            Intent[] next = new Intent[1];
            // Waiting for a start before the capture also gives the screen time to load; if
            // nothing starts, next[0] stays null.
            AppTestSupport.idleUntil(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            // Files are numbered by step, as in "1-SplashActivity.png".
            show(current, new File(dir, screen + "-" + current.getClass().getSimpleName() + ".png"));
            EditText email = current.findViewById(R.id.etEmail);
            // The form is filled only when the screen started nothing and shows the email field,
            // so a screen that has already moved on is left as it is.
            if (next[0] == null && email != null) {
                email.setText("ana@example.com");
                ((EditText) current.findViewById(R.id.etPassword)).setText("ana123");
                current.findViewById(R.id.btnLogin).performClick();
                AppTestSupport.idleUntil(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            }
            // The next activity is built from the Intent's component class name; asSubclass throws
            // ClassCastException if the class is not an Activity.
            activity = next[0] == null ? null
                    : (Activity) Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                            .asSubclass(Activity.class), next[0]).setup().get();
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // Math.max(1, …) because createBitmap rejects a zero width or height, which a view that
        // was never measured would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    private static void printTexts(View view) {
        // Skips invisible or gone views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews, so their labels print too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
