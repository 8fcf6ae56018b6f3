/*
 * One trip parsed from JSON with upper-case keys. parseJson reads the keys in a fixed order inside
 * one try, so the first missing or mistyped key stops parsing and returns false. Fields set before
 * that key keep their new values.
 */
package app.voyage.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Voyage {
    public String uid;
    public String bus;
    public String label;

    public String time;
    public String dateFr;
    public String itinerary;

    public Boolean parseJson(JSONObject json){

        try {
            this.uid = json.getString("UID");
            String date = json.getString("DATE");
            this.bus = json.getString("BUS");
            // STATUS, CAP, NCHAUF and ID are discarded yet required. A missing "CAP" returns false
            // with uid and bus already set but label, time, dateFr and itinerary unchanged.
            json.getInt("STATUS");
            json.getInt("CAP");
            this.label = json.getString("LIB");
            json.getString("NCHAUF");
            json.getInt("ID");
            this.time = json.getString("HEURE");
            this.dateFr = json.getString("DATEFR");
            this.itinerary = json.getString("ITI");

        } catch (JSONException e) {
            System.out.println("Erreur JSON voyage" + e.getMessage());
            return false;
        }


        return true;
    }

}
