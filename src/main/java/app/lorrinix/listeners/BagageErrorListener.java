/*
 * Volley error callback for BagageCreerActivity requests; it only shows the error's message as a
 * long toast through the application context, and closes no progress dialog.
 */
package app.lorrinix.listeners;

import android.widget.Toast;

import com.welteno.wictransapp.activities.BagageCreerActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class BagageErrorListener implements Response.ErrorListener {
    public final BagageCreerActivity activity;

    public BagageErrorListener(final BagageCreerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        Toast.makeText(this.activity.getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
