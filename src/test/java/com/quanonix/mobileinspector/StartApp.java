/*
 * Runs as a JUnit test so that Robolectric can host the app. It builds the chosen activity,
 * applies typed text and taps taken from system properties, then prints the visible texts and
 * saves a PNG of the top window. settle runs after the launch and after each tap, so queued
 * main-looper work and background replies are handled before the next step. find and the screen
 * choice both prefer the latest showing dialog over the activity, so input and output follow what
 * is on top.
 */
package com.quanonix.mobileinspector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command: launches the manifest's LAUNCHER activity (or -Dactivity=CLASS) the way
 * Robolectric hosts it, types -Dtype="id=text;..." and taps -Dtap="id,..." in that order, then
 * prints the texts on the screen and draws it to target/screen.png (or -Dscreen=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity;
        // An empty activity property, the default, means the manifest's launcher activity. Its
        // launch intent is passed on so the activity gets the same intent as when started from the
        // launcher.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.quanonix.mobileinspector");
            activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
        } else {
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        }
        settle();
        // Pairs are split on ';' and then on the first '=' only, so the text may itself contain
        // '='. Entries without '=', including the empty string from an unset property, are
        // skipped.
        for (String pair : System.getProperty("type", "").split(";")) {
            if (pair.contains("=")) {
                String[] kv = pair.split("=", 2);
                ((TextView) find(activity, kv[0])).setText(kv[1]);
            }
        }
        // Taps run in the given order with a settle after each. Empty ids, from an unset property
        // or a trailing comma, are skipped.
        for (String id : System.getProperty("tap", "").split(",")) {
            if (!id.isEmpty()) {
                find(activity, id).performClick();
                settle();
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing, so one that was dismissed earlier does not
        // hide the activity.
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        System.out.println("=== screen of " + activity.getClass().getSimpleName()
                + (screen == activity.getWindow().getDecorView() ? "" : " (dialog on top)"));
        // The activity's texts are printed first and the dialog's after them.
        print(activity.getWindow().getDecorView());
        if (screen != activity.getWindow().getDecorView()) {
            System.out.println("--- dialog");
            print(screen);
        }
        // createBitmap rejects a width or height of zero, so an unmeasured view gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path is resolved against the working directory, and no directory is created
        // here.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static View find(Activity activity, String id) {
        // getIdentifier returns 0 when the name is not an id in the app's package.
        int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(resId) : null;
        return view != null ? view : activity.findViewById(resId);
    }

    /** Lets the app's background requests answer and their messages run. */
    private static void settle() throws InterruptedException {
        // The wait property defaults to 30 rounds, about three seconds. Each round runs everything
        // queued on the main looper, then sleeps so other threads can post their results.
        for (int i = 0; i < Integer.getInteger("wait", 30); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(View view) {
        // Hidden or gone subtrees are skipped whole, so texts inside them are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
