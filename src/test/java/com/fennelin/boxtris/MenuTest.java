/*
 * Checks MainActivity's menu page and its dialogs under Robolectric. Each test starts its own
 * activity through Play.start and reaches a dialog through the DialogFragment tag it is shown
 * under. Play.settle(0) runs pending main-looper work, so a dismissed fragment is gone before it
 * is checked. Starting a second activity shows whether a choice was kept, since Robolectric gives
 * each test fresh app storage.
 */
package com.fennelin.boxtris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Play.dialog throws NullPointerException when nothing is shown under tag; a dialog without
     * the id gives null.
     */
    private static View dialogView(MainActivity a, String tag, int id) {
        return Play.dialog(a, tag).findViewById(id);
    }

    @Test
    public void startShowsTheMenu() {
        MainActivity a = Play.start().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.indexLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.game_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.usersTopLayout).getVisibility());
        // With no name entered the button reads Player, and continue stays hidden because no game
        // has begun.
        assertEquals("Player", ((Button) a.findViewById(R.id.usernameText)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.continue_btn).getVisibility());
    }

    @Test
    public void cookieNoticeShowsOnFirstStartOnly() throws Exception {
        MainActivity a = Play.start().get();
        // The cookie notice is up at once because the test's fresh preferences hold no isFirstRun
        // flag.
        dialogView(a, "Cookie policy", R.id.cookie_button).performClick();
        Play.settle(0);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Cookie policy"));
        // isFirstRun reads true when unset, so false proves the button stored the flag.
        assertFalse(a.getSharedPreferences("com.fennelin.boxtris.cookie", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));
        assertNull(Play.start().get().getSupportFragmentManager().findFragmentByTag("Cookie policy"));
    }

    @Test
    public void cookieNoticeClosedWithBackStaysClosedUntilTheNextStart() throws Exception {
        ActivityController<MainActivity> controller = Play.start();
        MainActivity a = controller.get();
        // Cancelling, as the back key would, keeps the notice away for the rest of this activity's
        // life, through a full stop and restart. It stores nothing, though, so a new start shows
        // it again.
        Play.dialog(a, "Cookie policy").cancel();
        Play.settle(0);
        controller.pause().stop().restart().start().resume();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Cookie policy"));
        assertNotNull(Play.start().get().getSupportFragmentManager().findFragmentByTag("Cookie policy"));
    }

    @Test
    public void cookieMoreOpensThePolicyAndStoresTheChoice() throws Exception {
        MainActivity a = Play.start().get();
        dialogView(a, "Cookie policy", R.id.cookie_more).performClick();
        Play.settle(0);
        // Robolectric records the intents an activity starts; getNextStartedActivity hands one
        // back, or null if none was started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(a.getString(R.string.cookie_policy_link), intent.getDataString());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Cookie policy"));
        assertNull(Play.start().get().getSupportFragmentManager().findFragmentByTag("Cookie policy"));
    }

    @Test
    public void helpShowsItsTextAndCloses() throws Exception {
        MainActivity a = Play.start().get();
        a.findViewById(R.id.help_btn).performClick();
        Play.settle(0);
        View close = dialogView(a, "Help", R.id.exitHelp);
        assertNotNull(close);
        close.performClick();
        Play.settle(0);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Help"));
    }

    @Test
    public void aPlayerNameIsCheckedShownAndKept() throws Exception {
        MainActivity a = Play.start().get();
        a.findViewById(R.id.usernameText).performClick();
        Play.settle(0);
        TextView name = (TextView) dialogView(a, "InputName", R.id.nameEditText);
        TextView error = (TextView) dialogView(a, "InputName", R.id.user_error);
        View enter = dialogView(a, "InputName", R.id.nameInputButton);
        // A two-character name gets nameError, and one with a space and '!' gets stringError1.
        // Ann_2.x is accepted, closes the dialog, shows on the button and is there again after a
        // new start.
        name.setText("ab");
        enter.performClick();
        assertEquals(a.getString(R.string.nameError), error.getText().toString());
        name.setText("a b!");
        enter.performClick();
        assertEquals(a.getString(R.string.stringError1), error.getText().toString());
        name.setText("Ann_2.x");
        enter.performClick();
        Play.settle(0);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("InputName"));
        assertEquals("Ann_2.x", ((Button) a.findViewById(R.id.usernameText)).getText().toString());
        assertEquals("Ann_2.x", ((Button) Play.start().get().findViewById(R.id.usernameText)).getText().toString());
    }

    @Test
    public void soundSwitchesPlaysAndIsKept() throws Exception {
        MainActivity a = Play.start().get();
        ImageButton sound = a.findViewById(R.id.sound_btn);
        // getCreatedFromResId gives the drawable resource the image was made from.
        assertEquals(R.drawable.sound, shadowOf(sound.getDrawable()).getCreatedFromResId());
        MediaPlayer before = a.mp;
        sound.performClick(); // the click still sounds, then sound is off
        // The click creates a new player, which is already playing.
        assertNotSame(before, a.mp);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mp).getState());
        assertEquals(R.drawable.mute, shadowOf(sound.getDrawable()).getCreatedFromResId());
        // Play.start gives every sound a 100 ms duration, so one second lets this one complete.
        Play.settle(1000);
        MediaPlayer last = a.mp;
        a.findViewById(R.id.help_btn).performClick();
        // With sound off, the help click starts no new player, and the last one stays completed.
        assertSame(last, a.mp);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(a.mp).getState());
        MainActivity again = Play.start().get();
        // A new start reads sound_ON as false and shows the mute image.
        assertFalse(again.sh.sound_ON);
        ImageButton soundAgain = again.findViewById(R.id.sound_btn);
        assertEquals(R.drawable.mute, shadowOf(soundAgain.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void exitAndBackOnTheMenuFinish() {
        MainActivity a = Play.start().get();
        // Both the exit button and back on the menu finish the activity.
        a.findViewById(R.id.exit_btn).performClick();
        assertTrue(a.isFinishing());
        MainActivity b = Play.start().get();
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }
}
