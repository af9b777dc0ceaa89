/*
 * Covers the end of a game and the local and web top lists. Before each test a ScoreServer is made
 * with 0 as its port, a.url is pointed at the port it reports (replacing the one Play.start set),
 * and the server is stopped afterwards. playToGameOver builds a board whose next tick ends the
 * game. Tests then check the game-over dialog, the results in a.db, what a GET of a.url returns,
 * and the TopTable rows, whose row 0 is a header.
 */
package com.fennelin.boxtris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

    private ScoreServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void startWithServer() throws Exception {
        server = new ScoreServer(0);
        controller = Play.start();
        a = controller.get();
        a.url = "http://127.0.0.1:" + server.port() + "/boxtris_app/setTop.php?version=1";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Plays a game to its end: the spawn cell's block can't fall onto the full column 3. */
    private void playToGameOver(int points) throws Exception {
        a.findViewById(R.id.newGame).performClick();
        // Column 3 alternates 2 on odd rows and 1 on even rows, so no four of a colour line up.
        // The 3 at row 0 also differs from the 2 below it, so the spawn cell's block has nothing
        // to clear.
        for (int row = 1; row < 10; row++) a.Game.table.getJSONArray(row).put(3, row % 2 + 1);
        a.Game.table.getJSONArray(0).put(3, 3);
        // JSONObject.put returns the same object, so the calls chain; points sets the score the
        // dialog must show.
        a.Game.settings.put("activeBlockX", 3).put("activeBlockY", 0).put("points", points);
        Play.settle(1000);
    }

    private static String image(Dialog dialog, int id) {
        // Robolectric's shadow bitmap description names the resource the image was decoded from.
        return shadowOf(((BitmapDrawable) ((ImageView) dialog.findViewById(id)).getDrawable()).getBitmap()).getDescription();
    }

    private String cellText(int row, int col) {
        TableRow tr = (TableRow) ((TableLayout) a.findViewById(R.id.TopTable)).getChildAt(row);
        return ((TextView) tr.getChildAt(col)).getText().toString();
    }

    private int topRows() {
        return ((TableLayout) a.findViewById(R.id.TopTable)).getChildCount();
    }

    private void closeGameOver() throws Exception {
        Play.dialog(a, "game_over_dialog").findViewById(R.id.closeInputButton).performClick();
        Play.settle(0);
    }

    private Object interstitial() throws Exception {
        Field ad = MainActivity.class.getDeclaredField("interstitial");
        ad.setAccessible(true);
        return ad.get(a);
    }

    @Test
    public void gameOverShowsTheResultStoresItAndSendsIt() throws Exception {
        playToGameOver(12);
        Dialog dialog = Play.dialog(a, "game_over_dialog");
        TextView points = dialog.findViewById(R.id.g_o_points_text);
        // Blocks and level both read 1, and the values use the game's font.
        assertEquals("12", points.getText().toString());
        assertEquals("seaside.ttf", shadowOf(points.getTypeface()).getFontDescription().getFamilyName());
        assertEquals("1", ((TextView) dialog.findViewById(R.id.g_o_blocks_text)).getText().toString());
        assertEquals("1", ((TextView) dialog.findViewById(R.id.g_o_level_text)).getText().toString());
        assertTrue(image(dialog, R.id.g_o_points_img).contains("drawable/points"));
        assertTrue(image(dialog, R.id.g_o_level_img).contains("drawable/level"));
        // the only block counted is the game's first
        assertTrue(image(dialog, R.id.g_o_blocks_img).contains("drawable/block_" + a.Game.settings.getInt("next")));
        // Exactly one result is stored, under the default name Player.
        List<userDataHolder> stored = a.db.getAllUsers();
        assertEquals(1, stored.size());
        assertEquals(12, stored.get(0).points);
        assertEquals("Player", stored.get(0).username);
        // A GET of a.url returns TOP, a bar, then the entry's fields split by '/': the name, the
        // points and two 1s. The body is the assertion's message, so a failure prints it.
        String top = new String(new URL(a.url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(top, top.startsWith("TOP|Player/12/1/1/"));
        closeGameOver();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("game_over_dialog"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.indexLayout).getVisibility());
        // The game is over, so continue is hidden again.
        assertEquals(View.GONE, a.findViewById(R.id.continue_btn).getVisibility());
        assertFalse(((InterstitialAd) interstitial()).isLoaded()); // shown
    }

    @Test
    public void localTopShowsTheBestTenAndDeletesTheRest() {
        // Twelve results score 1 to 12. The list is expected to show the ten best under a header,
        // P12 first and 3 tenth, and a.db keeps only those ten.
        for (int points = 1; points <= 12; points++) {
            userDataHolder result = new userDataHolder();
            result.username = "P" + points;
            result.points = points;
            a.db.addNewResults(result);
        }
        a.findViewById(R.id.top_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.usersTopLayout).getVisibility());
        assertEquals(11, topRows());
        assertEquals("P12", cellText(1, 1));
        assertEquals("12", cellText(1, 2));
        // The date column is expected as two digits, a dot, two digits, a dot and four digits.
        assertTrue(cellText(1, 3).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        assertEquals("3", cellText(10, 2));
        assertEquals(10, a.db.getAllUsers().size());
    }

    @Test
    public void webTopShowsTheServersScoresBestFirst() throws Exception {
        // Two finished games send 12 and 40 to the server.
        playToGameOver(12);
        closeGameOver();
        playToGameOver(40);
        closeGameOver();
        a.findViewById(R.id.top_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.top_web).getVisibility());
        ProgressDialog loading;
        synchronized (server) { // the stand-in answers once this lets go of it
            a.findViewById(R.id.top_web).performClick();
            // progressDialog is static, so it outlives the configuration change; assertSame shows
            // the rotated activity made no second dialog.
            loading = MainActivity.progressDialog;
            assertTrue(loading.isShowing());
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange(); // while loading: still one dialog and one request
            assertSame(loading, MainActivity.progressDialog);
        }
        // Once the block is left the server answers. settle waits for the queued request and runs
        // its result on the main looper, which closes and clears the dialog.
        Play.settle(0);
        assertFalse(loading.isShowing());
        assertNull(MainActivity.progressDialog);
        // The header plus two scores, 40 first; USA is expected in the country column.
        assertEquals(3, topRows());
        assertEquals("Player", cellText(1, 1));
        assertEquals("40", cellText(1, 2));
        assertEquals("USA", cellText(1, 4));
        assertEquals("12", cellText(2, 2));
        for (int points = 50; points < 59; points++) { // 11 on the server: the local scores stay
            // Each post goes through HttpConnection.execute like the app's own requests, so the
            // settle after the loop waits for all of them.
            HttpConnection post = new HttpConnection();
            post.setData(a, "POST", "username=W&points=" + points + "&level=1&blocks=1&difficulty=0&country_code=DEU&country_name=Germany");
            post.execute(a.url);
        }
        Play.settle(0);
        a.findViewById(R.id.top_web).performClick();
        Play.settle(0);
        // The list is cut to ten rows under the header.
        assertEquals(11, topRows());
        assertEquals(2, a.db.getAllUsers().size());
        server.stop(); // an answer without TOP: the header row alone
        a.findViewById(R.id.top_web).performClick();
        Play.settle(0);
        assertEquals(1, topRows());
    }

    @Test
    public void withoutNetworkThereIsNoWebTopNoAdAndNoUpload() throws Exception {
        // From here on there is no active network. A new activity is started so it sees this from
        // its start, and url is copied over because Play.start sets its own.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String url = a.url;
        a = Play.start().get();
        a.url = url;
        // No interstitial is made without a network, and the web top button stays hidden.
        assertNull(interstitial());
        a.findViewById(R.id.top_btn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.top_web).getVisibility());
        playToGameOver(12);
        // The result is still stored locally, but the server's body is TOP alone, so nothing was
        // sent.
        assertEquals(1, a.db.getAllUsers().size());
        assertEquals("TOP", new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void settingsStayOneRowAndDeletionKeepsTheBound() {
        // Two setSettings calls leave one row holding the second call's name, and sound 0 reads
        // back as sound_ON false.
        settingsHolder settings = new settingsHolder();
        settings.username = "Ann";
        a.db.setSettings(settings);
        settings.username = "Bob";
        settings.sound = 0;
        a.db.setSettings(settings);
        Cursor rows = a.db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM settings", null);
        rows.moveToFirst();
        assertEquals(1, rows.getInt(0));
        rows.close();
        settingsHolder read = a.db.getSettings();
        assertEquals("Bob", read.username);
        assertFalse(read.sound_ON);
        for (int points : new int[]{1, 3, 3, 4}) {
            userDataHolder result = new userDataHolder();
            result.points = points;
            a.db.addNewResults(result);
        }
        // With points 1, 3, 3 and 4 stored, deleteHiddenUsers(3) is expected to leave three
        // results.
        a.db.deleteHiddenUsers(3);
        assertEquals(3, a.db.getAllUsers().size());
    }
}
