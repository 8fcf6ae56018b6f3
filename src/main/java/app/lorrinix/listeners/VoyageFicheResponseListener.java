/*
 * Fills the voyage sheet from the JSON reply: the loading dialog closes, then itinerary, French
 * date, hour, label, id, bus and driver views are set in turn from their keys. Unlike the baggage
 * and ticket listeners, it checks no "res" field, so an error reply without these keys ends in the
 * generic toast.
 */
package app.lorrinix.listeners;

import android.widget.Toast;

import com.welteno.wictransapp.activities.VoyageFicheActivity;

import com.android.volley.Response;

import org.json.JSONObject;

public class VoyageFicheResponseListener implements Response.Listener {
    public final VoyageFicheActivity activity;

    public VoyageFicheResponseListener(final VoyageFicheActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(final Object response) {
        final String body = (String)response;
        // Closed first, so it goes away even when the body does not parse.
        this.activity.loadingDialog.dismiss();
        System.out.println("/////////////");
        System.out.println(body);
        System.out.println("------------");
        try {
            // A missing key stops the remaining views from being filled; an error message shows.
            final JSONObject json = new JSONObject(body);
            this.activity.itineraryView.setText(json.getString("iti"));
            this.activity.dateView.setText(json.getString("datefr"));
            this.activity.hourView.setText(json.getString("heure"));
            this.activity.labelView.setText(json.getString("lib"));
            this.activity.idView.setText(json.getString("id"));
            this.activity.busView.setText(json.getString("bus"));
            this.activity.driverView.setText(json.getString("nchauf"));
        }
        catch (Exception e) {
            // Views set before the failing key keep their new text; the rest keep what they had.
            System.out.println(e.getMessage());
            Toast.makeText(this.activity.getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
        }
    }
}
