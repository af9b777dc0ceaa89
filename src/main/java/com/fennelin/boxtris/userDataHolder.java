/*
 * Plain record for one score entry, filled from the score table by sqlClass.getAllUsers and
 * rendered by toString as one bracketed line of all fields.
 */
package com.fennelin.boxtris;

public class userDataHolder {

    int SQL_ID = 0;
    String gameID = "";
    String username = "";
    int points = 0;
    int blocks = 0;
    int level = 0;
    String date = "";
    /**
     * No initializer, so it starts at 0; getAllUsers does not set this or the country fields.
     */
    int dif_level;
    String country_code = "";
    String country_name = "";

    public String toString(){
        return "DATA [SQL_ID="+this.SQL_ID+", gameID="+this.gameID+", username="+this.username+
                ", level="+this.level+", date="+this.date+", blocks="+this.blocks+", points="+this.points+", dif_level="+this.dif_level+
                ", country_code="+this.country_code+", country_name="+this.country_name+"]";
    }
}
