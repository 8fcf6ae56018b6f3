/*
 * Volley string request for one voyage's sheet whose form parameters are read from the activity
 * when Volley asks for them.
 */
package app.lorrinix.listeners;

import com.welteno.wictransapp.activities.VoyageFicheActivity;

import app.voyage.data.SessionStore;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class VoyageFicheRequest extends com.android.volley.toolbox.StringRequest {
    public final VoyageFicheActivity activity;

    public VoyageFicheRequest(final VoyageFicheActivity activity, final int method, final String url, final Response.Listener listener, final Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    public Map<String, String> getParams() {
        final Map<String, String> params = new HashMap<String, String>();
        // The voyage id is sent under the key "uid", with the session token beside it.
        params.put("uid", this.activity.voyageId);
        params.put("token", SessionStore.token);
        return params;
    }
}
