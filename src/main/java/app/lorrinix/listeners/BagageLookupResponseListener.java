/*
 * Handles the reply to a baggage ticket lookup: the string body is parsed as JSON, and when "res"
 * is "OK" the ticket uid is stored on the activity and the itinerary and name inputs are filled
 * from "iti" and "nom"; any other "res" shows the server's "erreur" text.
 */
package app.lorrinix.listeners;

import android.widget.Toast;

import com.welteno.wictransapp.activities.BagageCreerActivity;

import com.android.volley.Response;

import org.json.JSONObject;

public class BagageLookupResponseListener implements Response.Listener {
    public final BagageCreerActivity activity;

    public BagageLookupResponseListener(final BagageCreerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(final Object response) {
        // The cast relies on the request delivering a String, as a Volley StringRequest does.
        final String body = (String)response;
        System.out.println("/////////////");
        System.out.println(body);
        System.out.println("------------");
        try {
            // A parse failure or a missing key jumps to the catch; values set before it stay, so a
            // reply lacking "nom" still leaves ticketUid and the itinerary filled.
            final JSONObject json = new JSONObject(body);
            if (json.getString("res").equals("OK")) {
                this.activity.ticketUid = json.getString("uid");
                this.activity.itineraryInput.setText(json.getString("iti"));
                this.activity.nameInput.setText(json.getString("nom"));
            }
            else {
                Toast.makeText(this.activity.getApplicationContext(), json.getString("erreur"), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            Toast.makeText(this.activity.getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
        }
    }
}
