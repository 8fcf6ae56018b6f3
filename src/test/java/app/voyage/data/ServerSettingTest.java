/*
 * Robolectric checks of the server address setting, the saved login and the destinations call. The
 * first test shows each endpoint URL rebuilt from ApiConfig.baseUrl when ApiConfig is constructed;
 * the last runs a loopback ApiServer, saves a real token and waits for the Volley answer through
 * the main looper.
 */
package app.voyage.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.busline.api.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** The server setting (ApiConfig.baseUrl), the saved session and the destinations list. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {
    /**
     * Expected root when baseUrl is empty at construction.
     */
    private static final String DEFAULT_ROOT = "https://app.busline.example/online/api/";

    /**
     * ApiConfig keeps static fields, so they are reset after each test to keep runs independent.
     */
    @After
    public void resetRoot() {
        ApiConfig.baseUrl = "";
        ApiConfig.loginResponse = null;
    }

    @Test
    public void urlsFollowBaseUrlAndFallBackToDefault() {
        ApiConfig.baseUrl = "";
        // Construction replaces an empty baseUrl with the default root and derives each URL as
        // root plus endpoint name.
        new ApiConfig();
        assertEquals(DEFAULT_ROOT, ApiConfig.baseUrl);
        assertEquals(DEFAULT_ROOT + "Connexion", ApiConfig.urlLogin);
        // With a set baseUrl the URLs follow it: Voyages and ListeAgences are appended to the
        // loopback root.
        ApiConfig.baseUrl = "http://127.0.0.1:9/";
        new ApiConfig();
        assertEquals("http://127.0.0.1:9/Voyages", ApiConfig.urlVoyages);
        assertEquals("http://127.0.0.1:9/ListeAgences", ApiConfig.urlAgencies);
    }

    @Test
    public void isLoggedOnlyWithASavedPositiveUserId() {
        Context context = RuntimeEnvironment.getApplication();
        SessionStore store = new SessionStore();
        assertFalse(store.isLogged(context));
        // commit writes synchronously, so isLogged sees the id 2 at once; with no saved id it
        // reported false.
        context.getSharedPreferences("wicstock", Context.MODE_PRIVATE).edit().putInt("id", 2).commit();
        assertTrue(store.isLogged(context));
    }

    @Test
    public void getCitiesLeavesTheServersDestinations() throws Exception {
        // Port 0 lets the server take any free port; baseUrl returns the matching root.
        ApiServer server = ApiServer.start(0);
        try {
            ApiConfig.baseUrl = server.baseUrl();
            // The login is posted directly to obtain a token the server accepts.
            JSONObject login = new JSONObject(post(server.baseUrl() + "Connexion", "id=awa&passe=awa2022&societe=BUSLINE"));
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("wicstock", Context.MODE_PRIVATE).edit()
                    .putInt("id", 1).putString("token", login.getString("token")).commit();
            SessionContainer container = new SessionContainer(context);
            container.session.load(context);
            // getCities is answered asynchronously and the answer is stored in
            // ApiConfig.loginResponse, so the loop idles the main looper until it appears or 10
            // seconds pass.
            container.getCities();
            long deadline = System.currentTimeMillis() + 10000;
            while (ApiConfig.loginResponse == null && System.currentTimeMillis() < deadline) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            JSONArray cities = ApiConfig.loginResponse.getJSONArray("data");
            // The server returns six destinations, THIES first.
            assertEquals(6, cities.length());
            assertEquals("THIES", cities.getJSONObject(0).getString("CODE"));
        } finally {
            server.stop();
        }
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output turns the request into a POST with the form as its body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes next return the whole response body as one token.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.next();
        }
    }
}
