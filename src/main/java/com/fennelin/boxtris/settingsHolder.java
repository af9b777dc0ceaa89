/*
 * Holds the player name, difficulty, flag and sound options in memory; sqlClass loads and saves
 * them.
 */
package com.fennelin.boxtris;

import android.os.Build;

public class settingsHolder {
    String username = "Player";
    int difficulty = 0;
    int flag = 0;
    int sound = 1;
    /**
     * Kept equal to sound == 1 by sqlClass.getSettings.
     */
    boolean sound_ON = true;
    public settingsHolder(){
        // sound starts off on API level 23
        if( Build.VERSION.SDK_INT == 23 ) {
            this.sound = 0;
            this.sound_ON = false;
        }
    }
}
