/*
 * Volley error listener for SessionHolder requests; it ignores the session argument and discards
 * errors.
 */
package app.voyage.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorLogger implements Response.ErrorListener{

    public ErrorLogger(SessionHolder session) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
};
