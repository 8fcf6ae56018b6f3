/*
 * Volley success callback for a push-token registration: it only logs the server's raw string
 * answer at info level under the WICTRANSAPP tag.
 */
package app.voyage.client.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

/**
 * Logs the server's answer to a push-token registration.
 */
public class RegistrationSuccessListener implements Response.Listener<String> {
    public final Context context;

    public RegistrationSuccessListener(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(String response) {
        Log.i("WICTRANSAPP", "push token registered: " + response);
    }
}
