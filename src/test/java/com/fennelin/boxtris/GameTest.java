package com.fennelin.boxtris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private MainActivity a;

    @Before
    public void newGame() throws Exception {
        a = Play.start().get();
        a.findViewById(R.id.newGame).performClick();
    }

    private int cell(int row, int col) throws JSONException {
        return a.Game.table.getJSONArray(row).getInt(col);
    }

    private void set(int row, int col, int block) throws JSONException {
        a.Game.table.getJSONArray(row).put(col, block);
    }

    private int setting(String key) throws JSONException {
        return a.Game.settings.getInt(key);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void swipe(float dx, float dy) {
        View table = a.findViewById(R.id.game_table);
        long t = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    @Test
    public void newGameShowsBoardAndDropsTheBlockEachTick() throws Exception {
        assertEquals(View.VISIBLE, a.findViewById(R.id.game_layout).getVisibility());
        assertNotNull(a.findViewById(2002));
        TableLayout table = a.findViewById(R.id.game_table);
        assertEquals(11, table.getChildCount());
        assertEquals(7, ((TableRow) table.getChildAt(10)).getChildCount());
        assertNotNull(a.findViewById(1096));
        assertEquals("1", text(R.id.blocks));
        assertEquals("0", text(R.id.points));
        assertEquals("1", text(R.id.levels));
        // spawned on row 0, column 3; startNewGame's move() has dropped it a row
        int block = setting("next");
        assertEquals(block, cell(1, 3));
        assertEquals(3, setting("activeBlockX"));
        assertEquals(1, setting("activeBlockY"));
        Play.settle(1000);
        assertEquals(0, cell(1, 3));
        assertEquals(block, cell(2, 3));
        assertEquals(2, setting("activeBlockY"));
    }

    @Test
    public void swipesMoveTheFallingBlock() throws Exception {
        int block = cell(1, 3);
        swipe(200, 0);
        assertEquals(block, cell(1, 4));
        swipe(-200, 0);
        swipe(-200, 0);
        assertEquals(block, cell(1, 2));
        assertEquals(2, setting("activeBlockX"));
        swipe(0, 200);
        assertEquals(block, cell(2, 2));
        swipe(0, -200);
        assertEquals(block, cell(2, 2));
        assertEquals(2, setting("activeBlockY"));
    }
}
