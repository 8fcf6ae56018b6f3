package app.voyage.data;

import d.a.b.Response;
import d.a.b.VolleyError;

/**
 * Errors passed to this listener are dropped without any action.
 */
public class ErrorLogger implements Response.ErrorListener{

    public ErrorLogger(SessionHolder session) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
};
