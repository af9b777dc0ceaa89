package com.fennelin.boxtris;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void startShowsTheMenu() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.indexLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.game_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.usersTopLayout).getVisibility());
        assertEquals("Player", ((Button) a.findViewById(R.id.usernameText)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.continue_btn).getVisibility());
    }
}
