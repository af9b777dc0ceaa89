/*
 * Exercises MainActivity's game page under Robolectric. Before each test, Play.start builds the
 * activity and newGame is pressed. Tests then rewrite a.Game.table (ten JSON rows of seven block
 * ids, 0 for empty) and the falling block's coordinates in a.Game.settings, and let ticks run
 * through Play.settle. They check both the JSON state and the drawable each cell's ImageView
 * shows. Swipes are synthesised as touch events on the board, private methods are reached by
 * reflection, and the last test uses Game alone.
 */
package com.fennelin.boxtris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Kept so a test can put this very activity through a configuration change.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void newGame() {
        controller = Play.start();
        a = controller.get();
        a.findViewById(R.id.newGame).performClick();
    }

    private int cell(int row, int col) throws JSONException {
        // Row 0 is the top of the board and row 9 the bottom; org.json throws JSONException for an
        // index outside the arrays.
        return a.Game.table.getJSONArray(row).getInt(col);
    }

    /** Lays out the lowest rows of the board, e.g. board("1111000") fills row 9; the rest is emptied. */
    private void board(String... rows) throws JSONException {
        for (int row = 0; row < 10; row++) {
            // Given two rows, row 8 takes rows[0] and row 9 takes rows[1], while rows 0 to 7
            // become "0000000". The falling block's cell is overwritten like any other, and only
            // active chooses which cell falls.
            String line = row >= 10 - rows.length ? rows[row - 10 + rows.length] : "0000000";
            // Subtracting '0' turns each digit character into its block id, so every string needs
            // at least seven characters.
            for (int col = 0; col < 7; col++) a.Game.table.getJSONArray(row).put(col, line.charAt(col) - '0');
        }
    }

    /** Makes the cell at row, col the falling block. */
    private void active(int row, int col) throws JSONException {
        // Only the coordinates move: the block that falls is whatever id board left in that cell.
        a.Game.settings.put("activeBlockY", row);
        a.Game.settings.put("activeBlockX", col);
    }

    private String row(int row) throws JSONException {
        StringBuilder line = new StringBuilder();
        for (int col = 0; col < 7; col++) line.append(cell(row, col));
        return line.toString();
    }

    private int setting(String key) throws JSONException {
        return a.Game.settings.getInt(key);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The block that the view shows: a cell's id is "10" + row + col, the preview's 2002. */
    private int shown(int viewId) {
        ImageView view = a.findViewById(viewId);
        // Robolectric's shadow bitmap names the resource it was decoded from in its description.
        // The regex keeps the digit after drawable/block_, and (?s) lets .* cross line breaks. A
        // description without that name stays unchanged, and parseInt then throws.
        String image = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription();
        return Integer.parseInt(image.replaceAll("(?s).*drawable/block_(\\d).*", "$1"));
    }

    private int shown(int row, int col) {
        // Row 1, column 3 gives "1013", so id 1013; row 9, column 6 gives 1096.
        return shown(Integer.parseInt("10" + row + col));
    }

    private void call(String method) throws Exception {
        // getDeclaredMethod also finds private methods, but invoke refuses them until
        // setAccessible(true); anything they throw arrives wrapped in InvocationTargetException.
        Method m = MainActivity.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(a);
    }

    private void swipe(float dx, float dy) {
        View table = a.findViewById(R.id.game_table);
        long t = SystemClock.uptimeMillis();
        // The gesture covers dx, dy in 40 ms of event time. A 200 px swipe is twice
        // SWIPE_THRESHOLD at roughly 5000 px per second, far past the velocity limit. The middle
        // ACTION_MOVE gives the velocity tracker a sample between down and up.
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    @Test
    public void newGameShowsBoardAndDropsTheBlockEachTick() throws Exception {
        assertEquals(View.VISIBLE, a.findViewById(R.id.game_layout).getVisibility());
        TableLayout table = a.findViewById(R.id.game_table);
        assertEquals(11, table.getChildCount());
        assertEquals(7, ((TableRow) table.getChildAt(10)).getChildCount());
        assertNotNull(a.findViewById(1096));
        assertEquals("1", text(R.id.blocks));
        assertEquals("0", text(R.id.points));
        assertEquals("1", text(R.id.levels));
        // spawned on row 0, column 3, and the preview shows the same block; startNewGame's move()
        // has dropped it a row
        int block = setting("next");
        assertEquals(block, shown(2002));
        assertEquals(block, cell(1, 3));
        assertEquals(block, shown(1, 3));
        assertEquals(3, setting("activeBlockX"));
        assertEquals(1, setting("activeBlockY"));
        // One second of main-looper time is expected to give exactly one drop, from row 1 to row
        // 2, in both the JSON and the images.
        Play.settle(1000);
        assertEquals(0, cell(1, 3));
        assertEquals(0, shown(1, 3));
        assertEquals(block, cell(2, 3));
        assertEquals(block, shown(2, 3));
        assertEquals(2, setting("activeBlockY"));
    }

    @Test
    public void swipesMoveTheFallingBlock() throws Exception {
        // No settle runs between these swipes, so the looper clock stands still and no tick moves
        // the block while they act.
        int block = cell(1, 3);
        swipe(200, 0);
        assertEquals(block, cell(1, 4));
        assertEquals(block, shown(1, 4));
        assertEquals(0, shown(1, 3));
        swipe(-200, 0);
        swipe(-200, 0);
        assertEquals(block, cell(1, 2));
        assertEquals(2, setting("activeBlockX"));
        // A downward swipe moves the block one row at once; the upward swipe after it is expected
        // to change nothing.
        swipe(0, 200);
        assertEquals(block, cell(2, 2));
        swipe(0, -200);
        assertEquals(block, cell(2, 2));
        assertEquals(2, setting("activeBlockY"));
    }

    @Test
    public void movesStopAtTheEdgesAtBlocksAndInPause() throws Exception {
        // The 2 sits at column 0 on the left edge, so the left swipe must leave row 8 as it was.
        board("2000000", "1000001");
        active(8, 0);
        swipe(-200, 0);
        assertEquals("2000000", row(8));
        // Now the 2 is at column 6 with a 3 beside it at column 5: the edge stops the right swipe
        // and the 3 stops the left one.
        board("0000032", "1000001");
        active(8, 6);
        swipe(200, 0);
        swipe(-200, 0);
        assertEquals("0000032", row(8));
        // The block is still active at row 8, column 6 and column 5 is free, so only the pause can
        // keep the left swipe from moving it.
        board("0000002", "1000001");
        a.findViewById(R.id.pause_button).performClick();
        swipe(-200, 0);
        assertEquals("0000002", row(8));
    }

    @Test
    public void fourInARowAndInAColumnAreClearedAndScored() throws Exception {
        board("0003000", "3330000");
        active(8, 3);
        // The 3 drops to row 9 beside three 3s in columns 0 to 2. All four are cleared, row 9's
        // cells and images go to 0, and 8 points are scored.
        Play.settle(1000); // lands on row 9, beside three of its colour
        assertEquals("0000000", row(9));
        assertEquals(0, shown(9, 0));
        assertEquals("8", text(R.id.points));
        // Column 0 holds 5 in rows 6 to 9, and the falling block at row 6 cannot fall. The tick
        // lands it, the vertical four are cleared, and the total rises from 8 to 12.
        board("5000000", "5000000", "5000000", "5000000");
        active(6, 0);
        Play.settle(1000); // has landed on column 0: four of a colour
        assertEquals("0000000", row(6));
        assertEquals("0000000", row(9));
        assertEquals("12", text(R.id.points));
    }

    @Test
    public void runsAreFoundUpToTheBoardsEdgesAndScoredByLength() throws Exception {
        board("0001111");
        // checkBonus runs straight away, without a tick. Row 9's four 1s reach the right edge and
        // are still found.
        call("checkBonus");
        assertEquals("0000000", row(9));
        assertEquals(8, setting("points"));
        board("1110222");
        // Two runs of three score nothing and stay on the board.
        call("checkBonus");
        assertEquals("1110222", row(9));
        // The expected scores by run length are: five across 15, seven across 50, five down 10,
        // eight down 100.
        board("0011111");
        call("checkBonus");
        assertEquals(8 + 15, setting("points"));
        board("4444444");
        call("checkBonus");
        assertEquals(8 + 15 + 50, setting("points"));
        board("1000000", "1000000", "1000000", "1000000", "1000000");
        call("checkBonus");
        assertEquals("0000000", row(5));
        assertEquals(8 + 15 + 50 + 10, setting("points"));
        board("1000000", "1000000", "1000000", "1000000", "1000000", "1000000", "1000000", "1000000");
        call("checkBonus");
        assertEquals(8 + 15 + 50 + 10 + 100, setting("points"));
        board("1000000", "1000000", "1000000", "1000000", "1000000", "1000000", "1000000", "1000000", "1000000");
        call("checkBonus"); // longer than 8: nothing scored, nothing cleared
        assertEquals(8 + 15 + 50 + 10 + 100, setting("points"));
        assertEquals("1000000", row(1));
    }

    @Test
    public void aBlockOnTheFloorSpawnsTheNextAtOnceOneOnABlockAfterATick() throws Exception {
        // The 1 at row 7 falls onto the 2 in row 9 without a new block being counted. The next
        // tick finds it unable to fall and spawns the next block at row 0, column 3, without
        // dropping it.
        board("0001000", "0000000", "0002000");
        active(7, 3);
        Play.settle(1000); // falls onto the block: landed
        assertEquals("0001000", row(8));
        assertEquals(1, setting("blocks"));
        int next = setting("next");
        Play.settle(1000); // can't fall: the next block comes
        assertEquals(2, setting("blocks"));
        assertEquals(0, setting("activeBlockY"));
        assertEquals(next, cell(0, 3));
        // This 4 reaches the floor at row 9, and blocks goes from 2 to 3 within that same tick.
        board("0004000", "0000000");
        active(8, 3);
        Play.settle(1000); // reaches the floor: the next block comes in the same tick
        assertEquals("0004000", row(9));
        assertEquals(3, setting("blocks"));
        assertEquals("3", text(R.id.blocks));
    }

    @Test
    public void everyHundredthBlockRaisesSpeedAndLevel() throws Exception {
        // Starting from 99, the landing block is the hundredth, and speed 900 with level 2 are
        // expected from it.
        a.Game.settings.put("blocks", 99);
        board("0002000", "0000000");
        active(8, 3);
        Play.settle(1000);
        assertEquals(100, setting("blocks"));
        assertEquals(900, setting("speed"));
        assertEquals(2, setting("level"));
        assertEquals("2", text(R.id.levels));
    }

    @Test
    public void pauseStopsTheTicksAndBackLeavesAGameToContinue() throws Exception {
        TextView pause = a.findViewById(R.id.pause_button);
        // While paused, five seconds pass with the block still on row 1; unpausing brings it to
        // row 2 before any time passes.
        pause.performClick();
        assertEquals(a.getString(R.string.play), pause.getText().toString());
        Play.settle(5000);
        assertEquals(1, setting("activeBlockY"));
        pause.performClick();
        assertEquals(a.getString(R.string.pause), pause.getText().toString());
        assertEquals(2, setting("activeBlockY"));
        // Back shows the menu with continue offered, and again no drop comes in five seconds.
        // After continue and one second, the block is expected two rows lower, at row 4.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.indexLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.continue_btn).getVisibility());
        Play.settle(5000);
        assertEquals(2, setting("activeBlockY"));
        a.findViewById(R.id.continue_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.game_layout).getVisibility());
        Play.settle(1000);
        assertEquals(4, setting("activeBlockY"));
    }

    @Test
    public void rotationKeepsPagePauseAndBoard() throws Exception {
        // Pausing first keeps ticks from changing the board during the check.
        // setQualifiers("+land") adds landscape to the current qualifiers, and assertSame shows
        // the activity handles the change itself rather than being recreated.
        a.findViewById(R.id.pause_button).performClick();
        board("0000000", "0120000");
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(a, controller.get());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, a.getResources().getConfiguration().orientation);
        assertEquals(View.VISIBLE, a.findViewById(R.id.game_layout).getVisibility());
        assertEquals(a.getString(R.string.play), ((TextView) a.findViewById(R.id.pause_button)).getText().toString());
        assertEquals(1, shown(9, 1));
        assertEquals(2, shown(9, 2));
        assertEquals("0120000", row(9));
    }

    @Test
    public void anAdIsRequestedOnTheGamePageAndShownWhenLeavingIt() throws Exception {
        Field field = MainActivity.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(a);
        // The ad is expected loaded on the game page and no longer loaded once back has shown it.
        assertTrue(ad.isLoaded());
        a.onBackPressed();
        assertFalse(ad.isLoaded());
    }

    @Test
    public void blockIdsRunFromOneToEightAndTheMostCountedIsTheLowestOnATie() {
        // A fresh Game with all counts at 0 reports 0 as the most counted id; 500 draws must stay
        // within 1 to 8, leaving slots 0 and 9 at 0.
        Game game = new Game();
        assertEquals(0, game.getMostCountBlockInt());
        for (int i = 0; i < 500; i++) {
            int id = game.getNextBlockId();
            assertTrue(id >= 1 && id <= 8);
        }
        assertEquals(0, game.block_count[0]);
        assertEquals(0, game.block_count[9]);
        // Ids 2 and 4 both count 4, and the lower id, 2, is expected.
        game.block_count = new int[]{0, 0, 4, 1, 4, 0, 0, 0, 0, 0};
        assertEquals(2, game.getMostCountBlockInt());
    }
}
