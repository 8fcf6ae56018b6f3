package app.voyage.data;

import android.content.Context;

/**
 * Pairs a Context with a SessionStore whose fields are static and shared.
 */
public class SessionContainer {
    public SessionStore session = new SessionStore();
    public Context context;
    public SessionContainer(Context context) {
        this.context = context;
    }


}
