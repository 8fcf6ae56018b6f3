/*
 * Volley error callback for a push-token registration: it writes the VolleyError to the error log
 * under the WICTRANSAPP tag and does nothing else, so a failed registration is not retried here.
 */
package app.voyage.client.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Logs a push-token registration that did not reach the server.
 */
public class RegistrationErrorListener implements Response.ErrorListener {
    public final Context context;

    public RegistrationErrorListener(Context context) {
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error's string form includes its class name and message.
        Log.e("WICTRANSAPP", "push token not registered: " + error);
    }
}
