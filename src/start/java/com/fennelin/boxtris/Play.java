package com.fennelin.boxtris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric stands in for the phone. Starts MainActivity, taps the views named in
 * -Dtaps (comma-separated ids; "id=text" types text into that view), lets the main looper run
 * -Dwait ms after each, and writes a screenshot of the activity, with the top dialog over it, to
 * -Dshot. -Dscore.server points MainActivity.url at the score-server stand-in on this machine.
 * Run: mvn -B test -Dtest=Play -Dtaps=newGame,pause_button
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Play {

    @Test
    public void play() throws Exception {
        MainActivity activity = start().get();
        long wait = Long.parseLong(System.getProperty("wait", "1000"));
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            String[] idText = tap.split("=", 2);
            View view = find(activity, activity.getResources().getIdentifier(idText[0], "id", activity.getPackageName()));
            if (view == null) throw new IllegalArgumentException("no view " + idText[0] + " on screen");
            if (idText.length > 1) ((TextView) view).setText(idText[1]); else view.performClick();
            settle(wait);
        }
        settle(wait);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = topDialog(activity);
        if (dialog != null) { // drawn over the activity, centred as a dialog window is
            View top = dialog.getWindow().getDecorView();
            // laid out again as a phone's window manager would, at least 65% of the screen wide
            int width = Math.max(top.getWidth(), root.getWidth() * 65 / 100);
            top.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File shot = new File(System.getProperty("shot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot);
    }

    /** Starts MainActivity as the phone would, with MainActivity.url on this machine. */
    static ActivityController<MainActivity> start() {
        // The host's part: media info, so that MediaPlayer.create finds the sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().url = System.getProperty("score.server", "http://127.0.0.1:8765") + "/boxtris_app/setTop.php?version=1";
        return controller;
    }

    /** Lets the main looper run ms, then waits for the requests on AsyncTask's threads to end. */
    static void settle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        CountDownLatch done = new CountDownLatch(1); // execute() queues tasks in order: this runs after them
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog of the DialogFragment shown under tag. */
    static Dialog dialog(MainActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static View find(MainActivity activity, int id) {
        Dialog dialog = topDialog(activity);
        View view = dialog != null ? dialog.findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    private static Dialog topDialog(MainActivity activity) {
        if (MainActivity.progressDialog != null && MainActivity.progressDialog.isShowing()) return MainActivity.progressDialog;
        Dialog top = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                top = ((DialogFragment) f).getDialog();
            }
        }
        return top;
    }
}
