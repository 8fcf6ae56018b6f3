package app.lorrinix.listeners;

import com.welteno.wictransapp.activities.BagageCreerActivity;

import app.voyage.data.SessionStore;
import d.a.b.p;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookup request whose form parameters are read from the activity's fields when u() is called.
 */
public class BagageRequest extends d.a.b.w.i {
    public final BagageCreerActivity activity;

    public BagageRequest(final BagageCreerActivity activity, final int method, final String url, final p.b_2 listener, final p.a_2 errorListener) {
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    public Map<String, String> u() {
        final Map<String, String> params = new HashMap<String, String>();
        // The number is read from the field when the request builds its body, not when the request
        // is created.
        params.put("num", this.activity.numberField.getText().toString());
        params.put("voyage", this.activity.voyageId);
        final String s = "token";
        params.put(s, SessionStore.token);
        return params;
    }
}
