/*
 * Volley string request that sends the SessionContainer store's token as the single form parameter
 * "token". Volley calls getParams when it builds the request body.
 */
package app.voyage.data;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class TokenAuthRequest extends StringRequest {

    public final SessionContainer session;
    public TokenAuthRequest(SessionContainer session, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.session = session;
    }


    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // token is static, so this sends whatever the last SessionStore load stored, or null if
        // none ran.
        params.put("token", this.session.session.token);
        return params;
    }
}
