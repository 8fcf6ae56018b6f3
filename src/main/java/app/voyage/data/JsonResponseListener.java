/*
 * Success listener for SessionContainer requests: prints the raw response between marker lines,
 * then parses it into ApiConfig.loginResponse, replacing the previous value; a parse failure
 * prints the message and keeps the old value.
 */
package app.voyage.data;

import com.android.volley.Response;

import org.json.JSONObject;

public class JsonResponseListener implements Response.Listener<String>{

    public JsonResponseListener(SessionContainer session) {
    }

    @Override
    public void onResponse(String response) {
        System.out.println("/////////////");
        System.out.println( response);
        System.out.println("------------");

        try {
            ApiConfig.loginResponse = new JSONObject(response);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
};
