/*
 * Pairs a Context with a SessionStore so requests can send the stored token. getCities POSTs a
 * TokenAuthRequest to the cities endpoint with JsonResponseListener and ErrorHandler, on a new
 * Volley queue each call.
 */
package app.voyage.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

public class SessionContainer {
    /**
     * Constructing the store also constructs ApiConfig, so urlCities is set before getCities reads
     * it.
     */
    public SessionStore session = new SessionStore();
    public Context context;
    public SessionContainer(Context context) {
        this.context = context;
    }

    /**
     * Queues the token request to ApiConfig.urlCities; its listener takes the answer.
     */
    public void getCities() {
        TokenAuthRequest request = new TokenAuthRequest(this, Request.Method.POST, ApiConfig.urlCities, new JsonResponseListener(this), new ErrorHandler(this));
        Volley.newRequestQueue(context).add(request);
    }
}
