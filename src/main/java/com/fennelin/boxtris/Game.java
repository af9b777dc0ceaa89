/*
 * Holds the state of one game: a settings JSON object with score, block counters, active block
 * position, speed and level, and a 10-row by 7-column JSON board filled with zeros. newGame must
 * run before displayTable or isGamePlaying, since both read the fields it fills in. getNextBlockId
 * draws block ids and tallies each draw in block_count, which getMostCountBlockInt reads back to
 * find the most frequent block.
 */
package com.fennelin.boxtris;

import android.util.Log;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game {

    public JSONObject settings;     //  GAME SETTINGS
    public JSONArray table;         //  GAME BOARD  [10][7]
    public int[] block_count = {0,0,0,0,0,0,0,0,0,0};
    public boolean pause = false;

    public void newGame(){
        this.settings = new JSONObject();
        try {
            this.settings.put("points", 0);
            this.settings.put("blocks", 1);
            this.settings.put("next", 0);
            this.settings.put("activeBlockX", 0);
            this.settings.put("activeBlockY", 0);
            this.settings.put("speed", 1000);
            this.settings.put("level", 1);
            // gameEnded starts true, so isGamePlaying reports false right after newGame until
            // something clears it.
            this.settings.put("gameEnded", true);
        } catch (JSONException e) { e.printStackTrace(); }

        this.table = new JSONArray();
        for(int i = 0; i<10; i++){
            JSONArray jArr = new JSONArray();
            for(int j = 0; j<7; j++)
                jArr.put(0);
            this.table.put(jArr);
        }
    }

    public int getNextBlockId(){
        Random r = new Random();
        // nextInt(8) yields 0 to 7 and the +1 shifts it to 1 to 8, so slots 0 and 9 of block_count
        // are never incremented here.
        int i = r.nextInt(9-1) + 1; // RETURN RANDOM NUMBER 1  - 8
        block_count[i] += 1;  //++ ADD TO STATS TOOO
        return i;
    }

    /**
     * Uses a strict greater-than, so ties go to the lower index; with all counts zero it returns
     * 0.
     */
    public int getMostCountBlockInt(){
        int max = 0;
        int index= 0;
        for(int i=0; i<block_count.length; i++){
            if(block_count[i] > max){
                max=block_count[i];
                index=i;
            }
        }
        return index;
    }

    public void displayTable(){
        for (int i=0; i<this.table.length(); i++) {
            try {
                int s1 = table.getJSONArray(i).length();
                JSONArray arr = this.table.getJSONArray(i);
                String text = "";
                for (int j=0; j<s1; j++) {
                    text += String.valueOf(arr.getInt(j)) + " ";
                }
                Log.i( "->", text);
            } catch (JSONException e) {
                Log.e("JSON", "There was an error parsing the JSON", e);
            }
        }
    }

    public boolean isGamePlaying(){
        try {
            return !this.settings.getBoolean("gameEnded");
        } catch (JSONException e) { Log.e("JSON", "There was an error parsing the JSON", e); }
        // Reached only when gameEnded is missing or not a boolean, in which case the game counts
        // as not playing.
        return false;
    }

}
