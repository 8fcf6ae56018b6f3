/*
 * Success listener for SessionHolder requests: prints the raw response between marker lines, then
 * parses it as a JSONObject that is not stored; a parse failure prints the message.
 */
package app.voyage.data;

import com.android.volley.Response;

import org.json.JSONObject;

public class StringResponseListener implements Response.Listener<String>{

    public StringResponseListener(SessionHolder session) {
    }

    @Override
    public void onResponse(String response) {
        System.out.println("/////////////");
        System.out.println( response);
        System.out.println("------------");
        try {
            new JSONObject(response);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
};
