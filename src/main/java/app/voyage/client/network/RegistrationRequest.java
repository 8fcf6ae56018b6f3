/*
 * Builds the Volley string request that sends the device's push token with the session token, both
 * as form parameters produced when Volley asks for the body. The constructor loads the saved
 * session first so the token is in place by then.
 */
package app.voyage.client.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.voyage.data.SessionStore;

/**
 * Posts the saved session's token with the device's new push token to the API root.
 */
public class RegistrationRequest extends StringRequest {
    public final String registrationId;
    public final SessionStore session;

    public RegistrationRequest(Context context, int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener, String registrationId, SessionStore session) {
        super(method, url, listener, errorListener);
        this.registrationId = registrationId;
        this.session = session;
        // Loading here fills the static SessionStore.token that getParams reads later, when the
        // request is sent.
        session.load(context);
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // Read from the static field, not from the stored session instance, so a later load
        // elsewhere changes what is sent.
        params.put("token", SessionStore.token);
        params.put("gcmtoken", registrationId);
        return params;
    }
}
