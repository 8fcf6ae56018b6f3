/*
 * Pairs a Context with a SessionStore so requests can send its token. getAgencies POSTs a
 * TokenRequest to the agencies endpoint with StringResponseListener and ErrorLogger, on a new
 * Volley queue each call.
 */
package app.voyage.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

public class SessionHolder {
    /**
     * Constructing the store also constructs ApiConfig, so urlAgencies is set before getAgencies
     * reads it.
     */
    public SessionStore session = new SessionStore();
    public Context context;
    public SessionHolder(Context context) {
        this.context = context;
    }

    /**
     * Queues the token request to ApiConfig.urlAgencies; its listener takes the answer.
     */
    public void getAgencies() {
        TokenRequest request = new TokenRequest(this, Request.Method.POST, ApiConfig.urlAgencies, new StringResponseListener(this), new ErrorLogger(this));
        Volley.newRequestQueue(context).add(request);
    }
}
