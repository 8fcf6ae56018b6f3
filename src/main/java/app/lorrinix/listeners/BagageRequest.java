/*
 * Volley string request for baggage lookups whose form parameters are read from the activity only
 * when Volley asks for them, not when the request is built.
 */
package app.lorrinix.listeners;

import com.welteno.wictransapp.activities.BagageCreerActivity;

import app.voyage.data.SessionStore;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class BagageRequest extends com.android.volley.toolbox.StringRequest {
    public final BagageCreerActivity activity;

    public BagageRequest(final BagageCreerActivity activity, final int method, final String url, final Response.Listener listener, final Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    public Map<String, String> getParams() {
        // The ticket number is whatever the input holds at that moment; voyageId and the session
        // token are passed as they are, with no check for empty values.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("num", this.activity.ticketNumberInput.getText().toString());
        params.put("voyage", this.activity.voyageId);
        params.put("token", SessionStore.token);
        return params;
    }
}
