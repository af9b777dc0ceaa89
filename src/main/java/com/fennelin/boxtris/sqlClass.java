/*
 * SQLite helper for the local Boxtris database with three tables: a score table, a settings table
 * used as a single row, and a saved-games table. Settings live in the row with setID 1:
 * getSettings reads it into a settingsHolder, keeping constructor defaults when the row is absent,
 * and setSettings updates or inserts it. Scores are appended by addNewResults, read back highest
 * points first by getAllUsers, and pruned by deleteHiddenUsers. Each method opens the database and
 * closes it before returning.
 */
package com.fennelin.boxtris;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class sqlClass extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Boxtris"; //DATABASE NAME
    private static final String TABLE_NAME = "usersTop"; //TABLE NAME

    public sqlClass(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // addNewResults fills neither date nor difficulty, so new rows take the current timestamp
        // and difficulty 0 from these defaults.
        String CREATE_TABLE = "CREATE TABLE usersTop ( gameID TEXT, username TEXT, points INTEGER, blocks INTEGER, level INTEGER, date datetime default current_timestamp, difficulty INTEGER DEFAULT 0)";
        String CREATE_TABLE_SETTINGS = "CREATE TABLE settings ( setID INTEGER, username TEXT, difficulty INTEGER, flag INTEGER, sound INTEGER)";
        String CREATE_TABLE_SAVED_GAMES = "CREATE TABLE saved_games ( gameID INTEGER, settings TEXT, game TEXT, date datetime default current_timestamp)";

        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_TABLE_SETTINGS);
        db.execSQL(CREATE_TABLE_SAVED_GAMES);
    }

    /**
     * Dropping and recreating all three tables on a version change discards every stored score,
     * setting and saved game.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS saved_games");
        // Create tables again
        onCreate(db);
    }

    public settingsHolder getSettings(){
        Log.i("getSettings", "loaded");
        settingsHolder sh = new settingsHolder();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM settings WHERE setID=1", null);
        // Columns are read by position (1 username, 2 difficulty, 3 flag, 4 sound) as strings and
        // parsed; if several rows had setID 1, the last one read would win.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    sh.username = cursor.getString(1);
                    sh.difficulty =  Integer.parseInt( cursor.getString(2));
                    sh.flag = Integer.parseInt( cursor.getString(3));
                    sh.sound = Integer.parseInt( cursor.getString(4));
                } while (cursor.moveToNext());
            }
        }
        // Recomputed from sound so sound_ON follows the stored value; with no row, sound keeps the
        // constructor value and the flag matches it.
        sh.sound_ON = sh.sound == 1;
        cursor.close();
        db.close();
        return sh;
    }

    public void setSettings(settingsHolder sh){
        Log.i("setSettings", "saved");
        ContentValues values = new ContentValues();
        values.put("setID", 1);
        values.put("username", sh.username);
        values.put("difficulty", sh.difficulty);
        values.put("flag", sh.flag);
        values.put("sound", sh.sound);

        SQLiteDatabase db = this.getWritableDatabase();
        // The existence check picks update or insert, so repeated saves keep a single setID 1 row.
        Cursor cursor = db.rawQuery("SELECT * FROM settings WHERE setID=1", null);
        if (cursor.getCount() > 0) {
            db.update("settings", values, "setID=1", null);
            Log.d("SQL_action", "UPDATE_SETTINGS");
        } else {
            db.insert("settings", null, values);
            Log.d("SQL_action", "Insert_SETTINGS");
        }
        cursor.close();
        db.close();
    }

    public void addNewResults(userDataHolder uData) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("gameID", uData.gameID );
        values.put("username", uData.username );
        values.put("points", uData.points);
        values.put("blocks", uData.blocks);
        values.put("level", uData.level);

        db.insert(TABLE_NAME, null, values);
        Log.d("SQL_action", "Insert");
        db.close();
    }

    public List<userDataHolder> getAllUsers() {
        List<userDataHolder> list = new LinkedList<userDataHolder>();
        SQLiteDatabase db = this.getWritableDatabase();
        // rowid becomes SQL_ID, and strftime formats the stored timestamp as day.month.year for
        // display; rows come back highest points first.
        Cursor cursor = db.rawQuery("SELECT rowid,gameID,username,points,blocks,level,strftime('%d.%m.%Y',date) AS date2 FROM "+TABLE_NAME+" ORDER BY points DESC", null);
        if (cursor.moveToFirst()) {
            do {
                userDataHolder uH = new userDataHolder();
                uH.SQL_ID =     Integer.parseInt( cursor.getString(0));
                uH.gameID =     cursor.getString(1);
                uH.username =   cursor.getString(2);
                uH.points =     Integer.parseInt( cursor.getString(3));
                uH.blocks =     Integer.parseInt( cursor.getString(4));
                uH.level =      Integer.parseInt( cursor.getString(5));
                uH.date = cursor.getString(6);
                list.add( uH );
            } while (cursor.moveToNext());
        }
        db.close();
        cursor.close();
        return list;
    }

    /**
     * The limit is concatenated into the WHERE clause and compared with strict less-than, so with
     * limit 100 a score of 100 stays and 99 is deleted.
     */
    public void deleteHiddenUsers(int limit){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "points < "+limit, null);
        db.close();
    }

}
