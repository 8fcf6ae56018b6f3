package app.voyage.data;

import android.content.Context;

/**
 * Pairs a Context with a fresh SessionStore; the store's fields are static and shared.
 */
public class SessionHolder {
    public SessionStore session = new SessionStore();
    public Context context;
    public SessionHolder(Context context) {
        this.context = context;
    }


}
