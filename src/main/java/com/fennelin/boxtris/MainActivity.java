package com.fennelin.boxtris;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends FragmentActivity {
    private static final String iAD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private InterstitialAd interstitial;
    CountDownTimer game_timeOut;
    public static String http_result = "";
    private static final boolean ShowAd = true;
    settingsHolder sh;
    sqlClass db;
    public String url = "https://scores.example/boxtris_app/setTop.php?version=1";

    Game Game = new Game();
    int screenSize = 0;
    int blockSize = 0;
    /**
     * Holds the current page name and its params, so the page can be restored after a layout
     * change or after the name dialog.
     */
    private String[] myView = new String[]{"indexLayout", ""};
    MediaPlayer mp = new MediaPlayer();
    /**
     * Static so that the static hideWebProgressDialog can reach it.
     */
    static ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide app title and go full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the main view
        setContentView(R.layout.activity_main);

        // Start a new game
        Game.newGame();

        // Setup SQLite database connection and load settings
        db = new sqlClass(MainActivity.this);
        // Settings must be loaded before switchView, which reads sh.username and sh.sound_ON.
        sh = db.getSettings();

        // Show the category buttons (set text, etc)
        setView();
        // Set what page to display on start-up
        switchView("indexLayout", "");

        // Show the cookie policy window
        Cookie_policy cookiePol = new Cookie_policy();
        boolean firstRun = cookiePol.showDialog(MainActivity.this);

        if (firstRun) {
            cookiePol.show(getSupportFragmentManager(), "Cookie policy");
        }

        // The ad object is only created when a network is up at launch. Later code loads or shows
        // an ad only if it exists.
        if(ShowAd && isNetworkAvailable()) {
            this.interstitial = new InterstitialAd(this);
            this.interstitial.setAdUnitId(iAD_UNIT_ID);
        }
    }

    // Handles orientation changes without recreating the activity
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // A new content view replaces every widget, so the visible page, the pause text and the
        // game table all have to be rebuilt from the saved state.
        super.onConfigurationChanged(configuration);
        // Set the main view
        setContentView(R.layout.activity_main);

        // Show the category buttons (set text, etc)
        setView();
        // Switch back to current view
        switchView(myView[0], myView[1]);
        // Recreate the game table
        makeTable();
    }


    // Shows the pause button
    private void setView() {
        TextView tw = findViewById(R.id.pause_button);
        if (Game.pause) {
            tw.setText(getString(R.string.play));
        } else {
            tw.setText(getString(R.string.pause));
        }
    }


    // Hides all view and displays only wanted
    public void switchView(String viewToShow, String params) {
        String[] views = new String[]{"indexLayout","game_layout","usersTopLayout"};

        for (String view : views) {
            // Each name in views must match a LinearLayout id in the layout, because the id is
            // looked up by name.
            LinearLayout whichView = findViewById(getResources().getIdentifier(view, "id", getPackageName()));
            if (view.equals(viewToShow)) {
                whichView.setVisibility(View.VISIBLE);

            } else {
                whichView.setVisibility(View.GONE);
            }
        }

        switch (viewToShow) {
            case "indexLayout":
                Button usernameText = findViewById(R.id.usernameText);
                usernameText.setText(sh.username);
                ImageButton sound = findViewById(R.id.sound_btn);

                if (sh.sound_ON) {
                    sound.setImageResource(R.drawable.sound);
                } else {
                    sound.setImageResource(R.drawable.mute);
                }

                // Set background
                setMainBackgroundImage("index");

                // Show "continue" button only for a paused running game
                ImageButton continue_btn = findViewById(R.id.continue_btn);
                // Continue is offered only for a game that is paused and still running.
                if (Game.pause && Game.isGamePlaying()) {
                    continue_btn.setVisibility(View.VISIBLE);
                } else {
                    continue_btn.setVisibility(View.GONE);
                }
                break;
            case "game_layout":
                setMainBackgroundImage("game");
                // A fresh ad is requested each time the game page opens. It is shown when the
                // player backs out of the game.
                if(ShowAd && isNetworkAvailable() && this.interstitial != null) {
                    AdRequest adRequest = (new AdRequest.Builder()).build();
                    this.interstitial.loadAd(adRequest);
                }
                break;
            case "usersTopLayout":
                if(isNetworkAvailable()){
                    findViewById(R.id.top_web).setVisibility(View.VISIBLE);
                } else {findViewById(R.id.top_web).setVisibility(View.GONE); }

                // The web table is built only when the progress dialog is dismissed. A "web"
                // request made offline, or while one is loading (as after a rotation), leaves
                // the table as it was.
                if (params.equals("web"))  {
                    if(isNetworkAvailable() && progressDialog == null) {
                        // Show progress dialog while loading
                        showWebProgressDialog();
                        HttpConnection hC = new HttpConnection();
                        hC.setData(MainActivity.this, "GET", "");
                        hC.execute(this.url);
                    }
                } else {
                    makeUsersTop("local");
                }
                setMainBackgroundImage("score");
                break;
        }

        myView[0] = viewToShow;
        myView[1] = params;
    }


    // Displays background pictures
    private void setMainBackgroundImage(String mode) {

        String pic;

        switch (mode) {
            case "index": pic = "background1"; break;
            case "score": pic = "background2"; break;
            default: pic = "background"; break;
        }

        int id = getResources().getIdentifier(pic, "drawable", getApplicationContext().getPackageName());
        RelativeLayout ll = findViewById(R.id.activity_main);
        ll.setBackgroundResource(id);
    }


    // Resets boxes and scoreboard
    private void startNewGame(){
        // makeTable has to run before move(), since move() finds cell views by id and needs
        // blockSize to draw them.
        Game.newGame();
        Game.pause = false;
        setGamePause(false);

        try {
            // The first block goes straight onto the spawn cell (column 3, row 0). It has the same
            // id as the first preview.
            Game.settings.put("next",Game.getNextBlockId()); //1st "next"
            Game.settings.put("activeBlockX",3);
            Game.settings.put("activeBlockY",0);
            // Row 0, column 3 is the spawn cell that move() also uses to detect game over.
            Game.table.getJSONArray(0).put(3, Game.settings.getInt("next")); //1st "next"
            Game.settings.put("gameEnded", false);
            Log.i("next",""+ Game.settings.getInt("next"));
            Log.i("inTableNew",""+ Game.table.getJSONArray(0).getInt(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeTable();
        move();
        ImageButton continue_btn = findViewById(R.id.continue_btn);
        continue_btn.setVisibility(View.VISIBLE);
    }


    /*
     * Table making
     * It will make tables based on Game.table.
     * 0 is empty, other number is block
     *
     * TableLayout will contain another table and next block (block size is adaptive to screen size)
     *
     **/
    private void makeTable() {
        // Display scoreboard
        displayScoreboard();
        // screenSize (width)
        // blockSize (block size in px)

        // Find the size of the screen
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Get width or height depending on device orientation
        Configuration conf= getResources().getConfiguration();
        // The table fills the shorter screen side. Portrait uses the width split into 7 blocks,
        // landscape uses the height split into 11.
        int BoxTableWidth = 7; // portrait ( one string is width)
        if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenSize = size.x;
        } else {
            screenSize = size.y;
            BoxTableWidth = 11; // landscape
        }

        // Log screen size and height
        Log.i("width|height", size.x+"|"+size.y);

        TableLayout tl = findViewById(R.id.game_table);
        // The listener is set again on every rebuild. An upward swipe does nothing.
        tl.setOnTouchListener(new OnSwipeTouchListener(MainActivity.this) {
            public void onSwipeRight() { moveBlock("right"); }
            public void onSwipeLeft() { moveBlock("left"); }
            public void onSwipeBottom() { moveBlock("down"); }
            public void onSwipeTop() { }
        });


        // Remove all views from the TableLayout - if game view is being recreated
        tl.removeAllViews();

        // The preview row is added before the game rows, so the game rows follow it in the
        // TableLayout.
        int tableData_length = Game.table.length();

        try {

            // Width is determined by one of the strings
            int BoxTable_length = Game.table.getJSONArray(0).length();

            // Screen width is reduced by table padding
            Log.i("screenWidth",String.valueOf(screenSize));
            // 200 px is kept for padding. The division below is an integer one: for example, a
            // 1080 px wide portrait screen gives (1080 - 200) / 7 = 125 px blocks.
            int screenWidth = screenSize - 200;

            // Calculate the block size based on width/height and
            // width that is going to be used
            blockSize = screenWidth / BoxTableWidth;

            // Logging to see what is the block size / sum ant the table width
            Log.i("BlockInfo", String.valueOf(blockSize)+", "+String.valueOf(BoxTableWidth)+", "+String.valueOf(screenWidth));

            // Add next block first
            // Create new table row
            TableRow nextTr = new TableRow(this);
            nextTr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            // Add block to the row
            ImageView nextBlock = getBlockImageView(Game.settings.getInt("next"));
            // The preview view gets the fixed id 2002, which move() uses to redraw the next block.
            nextBlock.setId(2002); // Fixed id of the next block view
            nextTr.addView(nextBlock);

            // Set gravity to center
            nextTr.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            // Add row to table
            tl.addView(nextTr);

            for (int row = 0; row < tableData_length; row++) {
                // Create new table row
                TableRow tr = new TableRow(this);
                tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                // Each cell view's id is "10" followed by the row and column digits. Row 3, column
                // 5 gives 1035, and row 0, column 3 gives 1003. move(), moveBlock() and
                // handleBonus() find cells by rebuilding this id.
                for (int col = 0; col < BoxTable_length; col++) {

                    // Build cell id
                    String cellId = "10"+String.valueOf(row)+String.valueOf(col);

                    // Create cell element
                    ImageView iv = getBlockImageView(Game.table.getJSONArray(row).getInt(col));

                    // Set the cell id
                    iv.setId(Integer.parseInt(cellId));

                    // Add it to table row
                    tr.addView(iv);
                }

                // Append row to table
                tl.addView(tr);
            }
        } catch (JSONException e) {
            Log.e("JSON", "There was an error parsing the JSON", e);
        }
    }


    private ImageView getBlockImageView(int blockId) {
        final int boardColorSetCount = 8; // highest block image number
        // Any id outside 0..8 is drawn as block 0, the empty cell.
        if (blockId < 0 || blockId > boardColorSetCount) { // If number of blocks change, update this as well
            blockId = 0;
        }
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(getBitmap(blockId));
        iv.setPadding(2,2,2,2);
        iv.setLayoutParams(new TableRow.LayoutParams(3));
        return iv;
    }
    
    
    /**
     * blockSize must be set by makeTable first, because createScaledBitmap rejects a width or
     * height of 0.
     */
    private Bitmap getBitmap(int blockId) {
        // Get block name
        int id = getResources().getIdentifier("block_"+String.valueOf(blockId), "drawable", getApplicationContext().getPackageName());
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), id);
        // Get block size
        return Bitmap.createScaledBitmap(icon, blockSize, blockSize, true);
    }


    /*
     * Box moving
     * It goes from bottom line to top line
     * and only stops after hitting "0" or another box
     * top line is never moved, if top line has box, then game is over
     */
    private void move() {
        // boolean "block has landed"
        boolean hasLanded = false;
        boolean addAnotherBlock = false;
        // Rows are walked from the second-to-last one upward, so row + 1 always exists. A box
        // moved into row + 1 is never moved again in the same tick, because that row has already
        // been processed.
        int tableLength = Game.table.length() - 2; // Not the bottom line
        for (int row = tableLength; row >= 0; row--) { // Start from bottom line
            try {
                int box_length = Game.table.getJSONArray(row).length();
                for (int col = 0; col < box_length; col++) {
                    JSONArray ja = Game.table.getJSONArray(row);
                    if (ja.getInt(col) != 0) { // If box is not "0"
                        int nextRow = row+1;
                        // A box drops only one row per call, and only into a cell holding 0. On
                        // each tick every nonzero cell with an empty cell below it falls, not just
                        // the active block.
                        if (Game.table.getJSONArray(nextRow).getInt(col) == 0) { // Next box is empty
                            // Move current box down
                            int currentBox = Game.table.getJSONArray(row).getInt(col);
                            Game.table.getJSONArray(nextRow).put(col, currentBox); // to empty place
                            Game.table.getJSONArray(row).put(col, 0); // empty previous place

                            // Move Drawable
                            ImageView prevIv = findViewById(Integer.parseInt("10"+String.valueOf(row)+String.valueOf(col)));
                            prevIv.setImageBitmap(getBitmap(0));
                            ImageView newIv = findViewById(Integer.parseInt("10"+String.valueOf(nextRow)+String.valueOf(col)));
                            newIv.setImageBitmap(getBitmap(currentBox));

                            // Update Active box indicator
                            if (Game.settings.getInt("activeBlockX") == col && Game.settings.getInt("activeBlockY") == row) {
                                // The active block is tracked only by activeBlockX/activeBlockY,
                                // so the tracker has to follow the box here. Row 8 is handled
                                // apart from the rest: the box moving into row 9 counts as placed
                                // without reading nextRow + 1. Higher up, the block has landed
                                // when the cell two rows below is occupied.
                                Game.settings.put("activeBlockX", col);
                                Game.settings.put("activeBlockY", nextRow);

                                // Reached the last row -> add another block; next row not empty -> block has landed
                                if (row == 8) {
                                    addAnotherBlock = true;
                                    playSound(2); //sound.block-placed
                                } else if (Game.table.getJSONArray(nextRow + 1).getInt(col) != 0) {
                                    hasLanded = true;
                                    playSound(2); //sound.block-placed
                                }
                            }
                        }
                        else if (Game.settings.getInt("activeBlockX") == col && Game.settings.getInt("activeBlockY") == row) {
                            // Block hit top line -> game over
                            if(Game.settings.getInt("activeBlockX") == 3 && Game.settings.getInt("activeBlockY") == 0) {
                                // The active block could not fall and is still on the spawn cell
                                // (column 3, row 0), so the game is over.
                                Game.settings.put("gameEnded", true);
                                hasLanded = true;
                            } else {
                                // The active block is stuck somewhere below the spawn cell, so a
                                // new block is needed.
                                addAnotherBlock = true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("JSON", "There was an error parsing the JSON", e);
            }
        }

        // Does anything match
        if (hasLanded || addAnotherBlock) {
            // Matches are checked only on a tick where a block landed or a new one is due.
            checkBonus();
        }

        // Active cell was cleared -> game goes on with a new block
        try {
            // checkBonus may have cleared the active cell. If so, a new block is spawned and the
            // game-over flag set above is reset. That means a bonus that empties the spawn cell
            // keeps the game going.
            int activeCell = Game.table.getJSONArray(Game.settings.getInt("activeBlockY")).getInt(Game.settings.getInt("activeBlockX"));
            if (activeCell == 0) {
                addAnotherBlock = true;
                Game.settings.put("gameEnded",false);
            }

        } catch (JSONException e) {
            Log.e("JSON", "There was an error parsing the JSON", e);
        }

        // Add the next block to the top row and pick a new "next" block
        if (addAnotherBlock) {
            try {
                // The new block always appears at column 3 of row 0. The preview block becomes the
                // active one, and only then is a new preview drawn.
                Game.table.getJSONArray(0).put(3, Game.settings.getInt("next"));
                ImageView iv = findViewById(Integer.parseInt("10"+String.valueOf(0)+String.valueOf(3)));
                iv.setImageBitmap(getBitmap(Game.settings.getInt("next")));

                Game.settings.put("next",Game.getNextBlockId());
                Game.settings.put("activeBlockX",3);
                Game.settings.put("activeBlockY",0);

                // Add block count
                Game.settings.put("blocks", Game.settings.getInt("blocks") + 1);

                ImageView iv2 = findViewById(2002);
                iv2.setImageBitmap(getBitmap(Game.settings.getInt("next") ) );

                setScoreboard("blocks", Game.settings.getInt("blocks"));

                // Increase speed and level
                switch(Game.settings.getInt("blocks")) {
                    // Blocks grow by exactly 1 per spawn, so each case is hit once. Every 100
                    // blocks the tick shrinks by 100 ms and the level goes up by one, e.g. 300
                    // blocks gives 700 ms and level 4. Past 900 blocks (100 ms, level 10) nothing
                    // changes.
                    case 100:
                        Game.settings.put("speed",900); Game.settings.put("level",2);
                        setScoreboard("levels", Game.settings.getInt("level"));
                        break;
                    case 200:
                        Game.settings.put("speed",800); Game.settings.put("level",3);
                        setScoreboard("levels", Game.settings.getInt("level"));
                        break;
                    case 300:
                        Game.settings.put("speed",700); Game.settings.put("level",4);
                        setScoreboard("levels", Game.settings.getInt("level"));
                        break;
                    case 400:
                        Game.settings.put("speed",600); Game.settings.put("level",5);
                        setScoreboard("levels", Game.settings.getInt("level"));
                        break;
                    case 500:
                        Game.settings.put("speed",500); Game.settings.put("level",6);
                        setScoreboard("levels", Game.settings.getInt("level"));
                        break;
                    case 600:
                        Game.settings.put("speed",400); Game.settings.put("level",7);
                        setScoreboard("levels", Game.settings.getInt("level"));
                        break;
                    case 700:
                        Game.settings.put("speed",300); Game.settings.put("level",8);
                        setScoreboard("levels", Game.settings.getInt("level"));
                        break;
                    case 800:
                        Game.settings.put("speed",200); Game.settings.put("level",9);
                        setScoreboard("levels", Game.settings.getInt("level"));
                        break;
                    case 900:
                        Game.settings.put("speed",100); Game.settings.put("level",10);
                        setScoreboard("levels", Game.settings.getInt("level"));
                        break;
                }
            } catch (JSONException e) {
                Log.e("JSON", "There was an error parsing the JSON", e);
            }
        }

        // move() is also called by a swipe down and by setGamePause(false). Cancelling here keeps
        // at most one timer pending, so ticks never run in parallel.
        if (game_timeOut != null) {
            game_timeOut.cancel();
        }


        // Check was game ended
        try {
            if(Game.settings.getBoolean("gameEnded")) {
                // Show GameOverDialog
                final GameOverDialog gameOverDialog = new GameOverDialog();
                gameOverDialog.blocks = Game.settings.getInt("blocks");
                gameOverDialog.points = Game.settings.getInt("points");
                gameOverDialog.level = Game.settings.getInt("level");
                gameOverDialog.blockSize = this.blockSize;
                gameOverDialog.popularBlock = Game.getMostCountBlockInt();
                gameOverDialog.show(getSupportFragmentManager(), "game_over_dialog");
                ImageButton continue_btn = findViewById(R.id.continue_btn);
                continue_btn.setVisibility(View.GONE);

                gameOver();
            } else {
                // Continue game, set next timer
                game_timeOut = new CountDownTimer(Game.settings.getInt("speed"), 100) {
                    @Override
                    public void onTick(long millisUntilFinished) { } // not used
                    @Override
                    public void onFinish() { move(); } // Clock
                }.start();
            }
        } catch (JSONException e) {
            Log.e("JSON", "There was an error parsing the JSON", e);
        }
    }


    /*
     * Bonus calculating function
     */
    private void checkBonus() {
        try {
            // row (LINE) check
            for (int i = 0; i < Game.table.length(); i++) {
                // Bonus JSONArray - used temporarily
                JSONArray a = new JSONArray();
                // Index of the last cell. The loop compares cell j with cell j + 1, so j stops one
                // short of it.
                int ja_length = Game.table.getJSONArray(i).length() - 1;
                for (int j = 0; j < ja_length; j++) {
                    int nextBox = (j+1);
                    // A nonzero cell equal to its right neighbour starts or continues a run. Only
                    // the left cell of each pair is added, so a run of n equal cells adds n
                    // entries once its end is reached.
                    if (Game.table.getJSONArray(i).getInt(j) != 0 && Game.table.getJSONArray(i).getInt(j) == Game.table.getJSONArray(i).getInt(nextBox)) {
                        // Found horizontal matching box pair
                        JSONArray b = new JSONArray();
                        b.put(i);
                        b.put(j);
                        a.put(b);
                        // A run reaching the row's last cell never hits the else branch, so the
                        // last cell is added here. For example, four equal cells in columns 3..6
                        // of a 7-wide row give entries for columns 3, 4, 5 and 6.
                        if (nextBox == ja_length) { // Last position
                            JSONArray c = new JSONArray();
                            c.put(i);
                            c.put(nextBox);
                            a.put(c);
                        }
                    } else {
                        // The run has ended at cell j. Its last cell is added when it equals the
                        // cell to its left.
                        if (j != 0 && Game.table.getJSONArray(i).getInt(j) != 0 && Game.table.getJSONArray(i).getInt(j) == Game.table.getJSONArray(i).getInt(j-1)) {
                            // Found horizontal matching box pair
                            JSONArray b = new JSONArray();
                            b.put(i);
                            b.put(j);
                            a.put(b);
                        }

                        // Stop once four or more linked boxes are found, otherwise start over
                        if (a.length() >= 4) {
                            // Only the first run of four or more in a row is scored per call.
                            // Later runs in the same row wait for the next check.
                            break;
                        } else {
                            // A run of two or three cells is thrown away once it ends.
                            a = new JSONArray();
                        }
                    }
                }

                // Check was there enough boxes in line
                if (a.length() > 3) {
                    // if bonusExists -> handleBonus
                    handleBonus(a, false);
                    a = new JSONArray();
                }
            }

            // col (VERTICAL) check
            for (int j = 0; j < Game.table.getJSONArray(0).length(); j++) {
                // Bonus JSONArray - used temporarily
                JSONArray a = new JSONArray();
                // Same scan as above but down a column: entries are still [row, col], and the last
                // row is added in the same way.
                int ja_length = Game.table.length() - 1;
                for (int i = 0; i < ja_length; i++) {
                    int nextBox = (i+1);
                    // The horizontal pass has already cleared its matches before this runs. A cell
                    // shared by a horizontal and a vertical run counts only for the horizontal
                    // one, and the vertical run may come out shorter.
                    if (Game.table.getJSONArray(i).getInt(j) != 0 && Game.table.getJSONArray(i).getInt(j) == Game.table.getJSONArray(nextBox).getInt(j)) {
                        // Found vertical matching box pair
                        JSONArray b = new JSONArray();
                        b.put(i);
                        b.put(j);
                        a.put(b);
                        if (nextBox == ja_length) { // Last position
                            JSONArray c = new JSONArray();
                            c.put(nextBox);
                            c.put(j);
                            a.put(c);
                        }
                    } else {
                        if (i != 0 && Game.table.getJSONArray(i).getInt(j) != 0 && Game.table.getJSONArray(i).getInt(j) == Game.table.getJSONArray(i-1).getInt(j)) {
                            // Found vertical matching box pair
                            JSONArray b = new JSONArray();
                            b.put(i);
                            b.put(j);
                            a.put(b);
                        }

                        // Stop once four or more linked boxes are found, otherwise start over
                        if (a.length() >= 4) {
                            break;
                        } else {
                            a = new JSONArray();
                        }
                    }
                }

                // Check was there enough boxes in line
                if (a.length() > 3) {
                    // if bonusExists -> handleBonus
                    handleBonus(a,true);
                    a = new JSONArray();
                }
            }
        } catch (JSONException e) {
            Log.e("JSON", "There was an error parsing the JSON", e);
        }
    }


    /*
     * Bonus handler function
     */
    private void handleBonus(JSONArray scoreList, boolean vertical) {
        playSound(3); //sound.bonus
        try {
            // Contains points added
            int handleBonusPoints = 0;
            // Set points
            switch (scoreList.length()) {
                // Points by run length (vertical/horizontal): 4 gives 4/8, 5 gives 10/15, 6 gives
                // 25/30, 7 gives 40/50, and 8 gives 100 either way.
                case 4:
                    handleBonusPoints = (vertical) ? 4 : 8;
                    break;
                case 5:
                    handleBonusPoints = (vertical) ? 10 : 15;
                    break;
                case 6:
                    handleBonusPoints = (vertical) ? 25 : 30;
                    break;
                case 7:
                    handleBonusPoints = (vertical) ? 40 : 50;
                    break;
                case 8:
                    handleBonusPoints = 100;
                    break;
                default:
                    // A run longer than 8 scores nothing and none of its cells are cleared.
                    scoreList = new JSONArray(); // Empty list
                    break;
            }
            Game.settings.put("points",Game.settings.getInt("points") + handleBonusPoints);
            setScoreboard("points",Game.settings.getInt("points"));

            for (int i = 0; i < scoreList.length(); i++) {
                // Each entry is a [row, col] pair. The cell is set to 0 in the table and its view
                // is redrawn as empty, so the two stay in step.
                Game.table.getJSONArray(scoreList.getJSONArray(i).getInt(0)).put(scoreList.getJSONArray(i).getInt(1),0);
                ImageView iv = findViewById(Integer.parseInt("10"+String.valueOf(scoreList.getJSONArray(i).getInt(0))+String.valueOf(scoreList.getJSONArray(i).getInt(1))));
                iv.setImageBitmap(getBitmap(0));
            }
        } catch (JSONException e) {
            Log.e("JSON", "There was an error parsing the JSON", e);
        }
    }


    /*
     * Game over handler function
     */
    private void gameOver(){
        // Game over sound
        playSound(4);

        // Get country code
        Locale loc;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            loc = this.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            loc = this.getResources().getConfiguration().locale;
        }

        String country_iso_code = loc.getISO3Country();
        String country_name = loc.getDisplayCountry();

        // Save score to local database
        try {
            userDataHolder data = new userDataHolder();

            ////////////////////////////////// Local DB

            data.gameID = getGameID(); // Game id for local tagging
            data.username = sh.username;
            data.points = Game.settings.getInt("points"); // Gained points
            data.blocks = Game.settings.getInt("blocks"); // Blocks placed
            data.level = Game.settings.getInt("level"); // Skill level

            Log.d("new SQL row", data.toString());
            db.addNewResults(data);

            ////////////////////////////////// Send score to server
            if (isNetworkAvailable()) {
                // Make post parameters
                String params = "gameID="+data.gameID+"&username="+Uri.encode(data.username)+"&points="+ data.points+"&level="+ data.level+"&blocks="+ data.blocks+"&difficulty="+ data.dif_level+"&country_code="+country_iso_code+"&country_name="+Uri.encode(country_name);
                // Scope, method, parameters
                HttpConnection hc = new HttpConnection();
                hc.setData(MainActivity.this, "POST", params);
                hc.execute(this.url);
            }
        } catch (JSONException e) { Log.e("JSON", "There was an error parsing the JSON", e); }
    }


    /*
     * Moves block left, right or down
     */
    private void moveBlock(String direction){
        try {
            switch(direction) {
                case "left":
                    // The left move needs column > 0 and an empty target cell. The block is copied
                    // first, then the old cell is cleared, and only then is activeBlockX moved.
                    if (!Game.settings.getBoolean("gameEnded") && !Game.pause && Game.settings.getInt("activeBlockX") > 0) {
                        JSONArray currentRow = Game.table.getJSONArray(Game.settings.getInt("activeBlockY"));
                        if (currentRow.getInt(Game.settings.getInt("activeBlockX") - 1) == 0) { // Go left

                            // Update table
                            currentRow.put(Game.settings.getInt("activeBlockX") - 1, currentRow.getInt(Game.settings.getInt("activeBlockX")));
                            // Empty previous cell
                            currentRow.put(Game.settings.getInt("activeBlockX"), 0);

                            // Clean data on UI (previous ImageView)
                            ImageView emptyImg = findViewById(Integer.parseInt("10"+String.valueOf(Game.settings.getInt("activeBlockY"))+String.valueOf(Game.settings.getInt("activeBlockX"))));
                            emptyImg.setImageBitmap(getBitmap(0));

                            // Update active block indicator - move x (number)
                            Game.settings.put("activeBlockX", Game.settings.getInt("activeBlockX") - 1);

                            // Shows actual block on UI (activeIv <- currentBlockNumberImg)
                            ImageView activeIv = findViewById(Integer.parseInt("10"+String.valueOf(Game.settings.getInt("activeBlockY"))+String.valueOf(Game.settings.getInt("activeBlockX"))));
                            activeIv.setImageBitmap(getBitmap(currentRow.getInt(Game.settings.getInt("activeBlockX") ) ) );
                        }
                    }
                    break;
                case "right":
                    // The column < 6 check keeps the target within columns 0..6.
                    if (!Game.settings.getBoolean("gameEnded") && !Game.pause && Game.settings.getInt("activeBlockX") < 6) {
                        JSONArray currentRow = Game.table.getJSONArray(Game.settings.getInt("activeBlockY"));
                        if (currentRow.getInt(Game.settings.getInt("activeBlockX") + 1) == 0) {// Go right

                            // Update table
                            currentRow.put(Game.settings.getInt("activeBlockX") + 1, currentRow.getInt(Game.settings.getInt("activeBlockX")));
                            // Empty previous cell
                            currentRow.put(Game.settings.getInt("activeBlockX"), 0);

                            // Clean data on UI (previous ImageView)
                            ImageView emptyImg = findViewById(Integer.parseInt("10"+String.valueOf(Game.settings.getInt("activeBlockY"))+String.valueOf(Game.settings.getInt("activeBlockX"))));
                            emptyImg.setImageBitmap(getBitmap(0));

                            // Update active block indicator - move x (number)
                            Game.settings.put("activeBlockX", Game.settings.getInt("activeBlockX") + 1);

                            // Shows actual block on UI (activeIv <- currentBlockNumberImg)
                            ImageView activeIv = findViewById(Integer.parseInt("10" + String.valueOf(Game.settings.getInt("activeBlockY")) + String.valueOf(Game.settings.getInt("activeBlockX"))));
                            activeIv.setImageBitmap(getBitmap(currentRow.getInt(Game.settings.getInt("activeBlockX") ) ) );
                        }
                    }
                    break;
                case "down":
                    if (!Game.settings.getBoolean("gameEnded") && !Game.pause) {
                        move();
                    }
                    break;
            }
        } catch (JSONException e) { Log.e("JSON", "There was an error parsing the JSON", e); }
    }


    /*
     * Setup settings and scoreboard
     */
    private void displayScoreboard(){
        try {
            setScoreboard("blocks",Game.settings.getInt("blocks"));
            setScoreboard("points",Game.settings.getInt("points"));
            setScoreboard("levels",Game.settings.getInt("level"));
        } catch (JSONException e) {
            Log.e("JSON", "There was an error parsing the JSON", e);
        }
    }



    private void setScoreboard(String id, int count) {
        // id must be a view id in the layout ("blocks", "points" or "levels"). Note "levels" here
        // and the settings key "level".
        int resID = getResources().getIdentifier(id, "id", getPackageName());
        TextView ss = findViewById(resID);
        ss.setText(String.valueOf(count));
    }


    // Save settings to the database
    public void saveSettings() {
        db.setSettings(sh);
    }

    //
    // Handles index page input
    //
    public void indexButtonClick(View v) {
        switch (v.getId()) {
            case R.id.help_btn:
                playSound(1);
                showHelpDialog();
                break;
            case R.id.usernameText:
                playSound(1);
                inputNameDialog();
                break;
            case R.id.sound_btn:
                playSound(1); // Play sound if sound is ON

                // Toggle variable
                sh.sound_ON = !sh.sound_ON;

                // Store the sound flag as an integer
                sh.sound = (sh.sound_ON) ? 1 : 0;
                saveSettings();
                ImageButton sound = findViewById(R.id.sound_btn);
                if (sh.sound_ON) {
                    sound.setImageResource(R.drawable.sound);
                } else {
                    sound.setImageResource(R.drawable.mute);
                }
                break;
            case R.id.newGame:
                playSound(1);
                switchView("game_layout", "");
                // A name of at least 3 characters is required before a game starts. Otherwise the
                // name dialog opens, and inputNameExit starts the game.
                if(sh.username.length() >= 3) {
                    startNewGame();
                } else {
                    inputNameDialog();
                }
                break;
            case R.id.continue_btn:
                playSound(1);
                switchView("game_layout", "");
                setGamePause(false);
                break;
            case R.id.top_btn:
                playSound(1);
                switchView("usersTopLayout", "");
                break;
            case R.id.top_local:
                playSound(1);
                switchView("usersTopLayout", "local");
                break;
            case R.id.top_web:
                playSound(1);
                switchView("usersTopLayout", "web");
                break;
            case R.id.topBackBtn:
                playSound(1);
                switchView("indexLayout", "");
                break;
            case R.id.exit_btn:
                playSound(1);
                super.onBackPressed();
                break;
            case R.id.pause_button:
                playSound(1);
                if (Game.pause) {
                    setGamePause(false);
                } else {
                    setGamePause(true);
                }
                break;
            default:
                break;
        }
    }

    // Plays sounds after button is pressed
    public void playSound(int id) {
        if (sh.sound_ON) {
            // mp.release() before it gets called again (after previous mp finishes)
            if (mp.isPlaying()) {
                mp.stop();
            }

            // Clear previous mp
            mp.release();

            switch(id) {
                case 1:
                    try {
                        // This event plays every time when user clicks on button
                        mp = MediaPlayer.create(this, R.raw.button);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        // This event plays when box lands on ground
                        mp = MediaPlayer.create(this, R.raw.sound_block);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        // This event plays when user finds bonus
                        mp = MediaPlayer.create(this, R.raw.sound_bonus);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        // This event plays when game ends
                        mp = MediaPlayer.create(this, R.raw.game_over);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Dialog after pressing username
    */
    public void inputNameDialog() {
        inputName nameDialog = new inputName();
        nameDialog.show(getSupportFragmentManager(), "InputName");
    }

    /*
     * After exit dialog
     */
    public void inputNameExit() {
        // Save settings
        saveSettings();
        // Refresh the current view (shows the username)
        switchView(myView[0], myView[1]);

        // Dialog was opened from the game view
        if (myView[0].equals("game_layout")) {

            // Start new game if username exits
            if (sh.username.length() >= 3) {
                startNewGame();
            } else{
                switchView("indexLayout","");
            }
        }

        // Remove old Fragment
        final Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("InputName");
        if(oldFragment != null){
            getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
        }
    }

    
    /*
     * Dialog to show tutorial
     */
    public void showHelpDialog() {
        HelpDialog helpDialog = new HelpDialog();
        helpDialog.show(getSupportFragmentManager(), "Help");
    }

    /*
     * After exit dialog
     */
    public void onHelpDialogExit() {
        // Remove old Fragment
        final Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("Help");
        if(oldFragment != null){
            getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
        }
    }

    /*
     * Generate top table
     */
    private void makeUsersTop(String location) {

        List<userDataHolder> top_list;

        // Get user data (web)
        if (location.equals("web")) {
            top_list = webDataList();
        } else {
            // Get user data (local)
            top_list = db.getAllUsers();
        }

        // Check if list is not bigger than 10
        int list_count = top_list.size();
        boolean delete_rows = false;
        int lowest_points = 0;
        // At most 10 rows are shown. If there are more, the extra stored rows of the local list
        // are removed afterwards.
        if (list_count > 10) {
            list_count = 10;
            // Rows to delete from table later
            delete_rows = true;
        }

        // Insert data to the table
        TableLayout tl = findViewById(R.id.TopTable);

        // Remove all views when view is being recreated
        tl.removeAllViews();
        TableRow tr;

        // Set first line formatting
        tr = new TableRow(getApplicationContext());
        tr.addView(makeTextView("",2)/*right*/); // #
        TextView nameHeader = makeTextView(getString(R.string.topName),0)/*left*/;
        nameHeader.setMinWidth(160);
        tr.addView(nameHeader);
        tr.addView(makeTextView(getString(R.string.topPoints),1)/*center*/);
        tr.addView(makeTextView(getString(R.string.topDate),1)/*center*/);
        tr.addView(makeTextView("",2)/*right*/); // Language
        tl.addView(tr);

        for (int i = 0; i < list_count; i++) {
            tr = new TableRow(getApplicationContext());
            tr.addView(makeTextView((i + 1) + ".",2)/*right*/); // #
            tr.addView(makeTextView(top_list.get(i).username,0)/*left*/); // player
            tr.addView(makeTextView(String.valueOf(top_list.get(i).points),1)); // points
            tr.addView(makeTextView(String.valueOf(top_list.get(i).date),1)); // date
            tr.addView(makeTextView(top_list.get(i).country_code,2)/*right*/); // Language
            tl.addView(tr);
            // The points of the last row shown are what deleteHiddenUsers receives.
            lowest_points = top_list.get(i).points;
        }

        // Delete list row if there are more than 10
        if (delete_rows && location.equals("local")) { db.deleteHiddenUsers(lowest_points); }
    }


    /*
     * Makes a white table cell text (alignment: 1 center, 2 right, other left)
     */
    public TextView makeTextView(String text, int alignment) {
        Typeface tf = Typeface.createFromAsset(getAssets(),"Decalk.ttf");
        TextView name = new TextView(getApplicationContext());

        name.setText(text);
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        name.setPadding(5,0,5,0);
        name.setTypeface(tf);
        if (alignment == 1) {
            name.setGravity(Gravity.CENTER);
        } else if (alignment == 2) {
            name.setGravity(Gravity.RIGHT);
        } else {
            name.setGravity(Gravity.LEFT);
        }
        return name;
    }


    /*
     * Get user data from web
     */
    // This is needed to transform HttpConnection static variable "http_result" to list of users
    private List<userDataHolder> webDataList() {
        List<userDataHolder> webDataList = new LinkedList<>();

        // Split list to rows (| divider)
        String[] rows = http_result.split("\\|");
        Log.d("row[0]",""+rows[0].length());

        // 0 row must contain TOP word in case of right data that was sent from sever
        if (rows[0].contains("TOP")) {
            // Data rows
            int rows_count = rows.length;
            Log.d("----->","["+rows.length+"]");

            // Loop
            for(int i=1; i < rows_count; i++){
                Log.d("for","["+i+"]"+" "+rows[i]);
                // Each row needs eight "/"-separated fields, with numbers in fields 1, 2, 3 and 5.
                // Fewer fields or a non-number throws here, and nothing in this method catches it.
                String[] segment = rows[i].split("/");

                // Add collected data to list
                userDataHolder uD = new userDataHolder();
                uD.SQL_ID = 0;
                // uD.gameID (not used)
                // segment[0] = username
                // segment[1] = points
                // segment[2] = level
                // segment[3] = blocks
                // segment[4] = date
                // segment[5] = dif_level
                // segment[6] = country_code
                // segment[7] = country_name
                uD.gameID = "";
                uD.username = segment[0];
                uD.points = Integer.parseInt(segment[1]);
                uD.level = Integer.parseInt(segment[2]);
                uD.blocks = Integer.parseInt(segment[3]);
                uD.date = segment[4];
                uD.dif_level = Integer.parseInt(segment[5]);
                uD.country_code = segment[6];
                uD.country_name = segment[7];

                webDataList.add(uD);

            }

        } else {
            Log.d("WEB TABLE IS NOT 'TOP'","["+rows[0]+"]");
        }

        return webDataList;
    }


    /*
     * Dialog to DISPLAY WEB DATA
     */
    public void showWebProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.web_top_loading_message));
        progressDialog.setTitle(getString(R.string.web_top_loading_title));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Dismissing this dialog is what builds the web table from http_result.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                makeUsersTop("web");
            }
        });
    }

    /*
     * HIDE WEB PROGRESS DIALOG
     */
    public static void hideWebProgressDialog(){
        // The dismiss fires the listener set in showWebProgressDialog, and the listener then
        // builds the web table.
        progressDialog.dismiss();
        progressDialog = null;
    }


    /*
     * RETURN Network status
     */
    private boolean isNetworkAvailable() {

        // Returns network state true/false
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /*
     * RANDOM STRING GENERATOR
     */
    private String getGameID() {
        String[] chars = new String[] {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","x","y","z"};
        String gameIDs = "";
        Random rand = new Random();
        // 8 characters, each picked from the 35 entries of chars, giving 35^8 (about 2.25e12)
        // possible ids.
        for(int i=0; i < 8; i++) {
            gameIDs = gameIDs + chars[rand.nextInt(chars.length)];
        }
        return gameIDs;
    }


    public void setGamePause(boolean pause) {
        TextView tw = this.findViewById(R.id.pause_button);
        if (pause) {
            // Clearing the timer stops the tick chain. Nothing moves until move() is called again.
            if (game_timeOut != null) {
                game_timeOut.cancel();
                game_timeOut = null;
            }
            Game.pause = true;
            tw.setText(getString(R.string.play));
        } else {
            tw.setText(getString(R.string.pause));
            // Check if game is not ended
            try {
                // Resuming runs one move at once and restarts the timer. A game that has ended
                // stays paused.
                if (!Game.settings.getBoolean("gameEnded")) {
                    Game.pause = false;
                    move();
                }
            } catch (JSONException e) {
                Log.e("JSON", "There was an error parsing the JSON", e);
            }
        }
    }


    /*
     * After exit gameOverDialog
     */
    public void onGameOverDialogExit() {
        // Remove old Fragment
        final Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("game_over_dialog");
        if(oldFragment != null){
            getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
        }
    }

    /*
     * SHOW INTERSTITIAL AD
     */
    public void showInterstitialAd() {
        if (this.interstitial != null && this.interstitial.isLoaded())  {
            this.interstitial.show();
        }
    }


    @Override @SuppressWarnings("deprecation")
    public void onBackPressed() {
        switch (myView[0]) {
            case "indexLayout":
                    super.onBackPressed();
                break;
            case "game_layout":
                // Leaving the game page pauses the game, so Continue can resume it later.
                setGamePause(true);
                switchView("indexLayout", "");
                // SHOW ADV
                if (this.interstitial != null && this.interstitial.isLoaded())  {
                    this.interstitial.show();
                }
                break;
            default:
                switchView("indexLayout", "");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing here stops the timer from ticking while the activity is in the background.
        setGamePause(true);
        super.onPause();
    }

    // shut down the timer and mediaPlayer
    @Override
    public void onDestroy() {
        // Cancels any pending tick before the player is released and the activity goes away.
        setGamePause(true);
        mp.release();
        super.onDestroy();
    }

}
