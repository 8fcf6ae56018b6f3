/*
 * Keeps the logged-in user's session in static fields shared by all instances, loaded from the
 * private "wicstock" preferences. Constructing one also constructs ApiConfig, which rebuilds the
 * endpoint URLs. isLogged reloads from preferences first, so its answer follows the saved state,
 * not values set in memory.
 */
package app.voyage.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {

    /**
     * Static, so a load through any instance overwrites the values every other instance reads.
     */
    public static Integer userId        = 0;
    public static String token;
    public static String login          = "";
    public static String userType       = "";
    public static String position       = "";
    public static String company        = "";

    public SessionStore() {
        new ApiConfig();
    }

    public void load(Context context){
        // Keys absent from preferences give 0 for the id and null for the strings, replacing the
        // "" defaults with null.
        SharedPreferences sharedPref = context.getSharedPreferences("wicstock", Context.MODE_PRIVATE );
        this.userId     = sharedPref.getInt("id", 0);
        this.position   = sharedPref.getString("pos", null);
        this.login      = sharedPref.getString("login", null);
        this.userType   = sharedPref.getString("type", null);
        this.company    = sharedPref.getString("societe", null);
        this.token      = sharedPref.getString("token", null);
    }

    /**
     * Loads the saved session; a positive user id means that someone is logged in.
     */
    public boolean isLogged(Context context) {
        load(context);
        // With no saved "id" the value is 0, so the result is false.
        return userId > 0;
    }
}
