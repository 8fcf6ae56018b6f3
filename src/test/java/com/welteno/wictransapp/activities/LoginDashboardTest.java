/*
 * Covers the login screen and the dashboard it opens, against a server the driver creates before
 * each test and stops after it. loginScreen reaches the login screen the way the app does, through
 * the launcher, then fills the three fields and clicks connect. post talks to the server directly,
 * either to check a saved token or to create another agent's activity. The tests check the
 * validation messages, a server refusal against a network failure, what is saved to the "wicstock"
 * and "config" preferences, the dashboard's daily figures and drawer header, and the back button's
 * close, prompt and exit sequence.
 */
package com.welteno.wictransapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Process;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.welteno.wictransapp.AppDriver;
import com.welteno.wictransapp.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 2 and 3: the login screen and the dashboard it opens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginDashboardTest {
    private AppDriver driver;

    @Before
    public void startServer() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stopServer() {
        driver.server.stop();
    }

    /**
     * Returns right after the click. Callers wait for the asynchronous answer themselves.
     */
    private LoginActivity loginScreen(String user, String password, String company) throws Exception {
        LoginActivity login = AppDriver.follow(AppDriver.start(MainActivity.class, null), LoginActivity.class);
        login.usernameField.setText(user);
        login.passwordField.setText(password);
        login.societeField.setText(company);
        login.loginButton.performClick();
        return login;
    }

    private JSONObject post(String name, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(driver.server.baseUrl() + name).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static String text(Activity a, int id) { return text(a.findViewById(id)); }

    static String text(android.view.View v) { // French grouping uses no-break spaces
        // Both U+202F and U+00A0 become plain spaces, so expected values such as "3 000" can be
        // written with an ordinary space.
        return ((TextView) v).getText().toString().replace('\u202f', ' ').replace('\u00a0', ' ');
    }

    @Test
    public void emptyFieldsGiveAllThreeMessagesAndSendNothing() throws Exception {
        LoginActivity login = loginScreen("", "", "");
        AppDriver.idle();
        // All three messages appear together, each ending in a space and a newline.
        assertEquals("Veuillez saisir votre Identifiant \nVeuillez saisir votre mot de passe \n"
                + "Veuillez saisir le code de la société \n", login.errorText.getText().toString());
        assertNull(ShadowDialog.getLatestDialog()); // the wait dialog shows only when a request goes out
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusalShowsServerTextAndNetworkFailureTheGenericOne() throws Exception {
        LoginActivity login = loginScreen("awa", "wrong", "BUSLINE");
        // The error text fills only once the server's answer arrives.
        AppDriver.waitFor(() -> login.errorText.length() > 0);
        assertEquals("Identifiant ou mot de passe incorrect", login.errorText.getText().toString());
        assertFalse(login.progressDialog.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // After a refusal, no "id" key is saved to the session preferences.
        assertFalse(driver.app.getSharedPreferences("wicstock", 0).contains("id"));

        // With the server stopped, the next attempt fails at the network and shows the generic
        // message instead of a server text.
        driver.server.stop();
        login.passwordField.setText("awa2022");
        login.loginButton.performClick();
        AppDriver.waitFor(() -> !login.progressDialog.isShowing());
        assertEquals("Une erreur est survenue lors de l'operation", login.errorText.getText().toString());
    }

    @Test
    public void goodLoginSavesSessionAndOpensDashboard() throws Exception {
        MainActivity main = driver.login("awa", "awa2022");
        SharedPreferences session = driver.app.getSharedPreferences("wicstock", 0);
        assertEquals(1, session.getInt("id", 0));
        assertEquals("Busline Transports", session.getString("societe", null));
        // The saved token must be accepted by another endpoint, which proves it is the live
        // session token.
        assertEquals("OK", post("Tickets", "token=" + session.getString("token", "")).getString("res"));
        SharedPreferences config = driver.app.getSharedPreferences("config", 0);
        assertEquals("awa", config.getString("user", null));
        // The config preferences keep the company code as typed, while the session keeps the
        // company's display name.
        assertEquals("BUSLINE", config.getString("societe", null));
        assertEquals("BUSLINE TRANSPORTS - TICKET", config.getString("enteteti", null));
        assertEquals("Merci de votre confiance. Bon voyage !", config.getString("piedti", null));
        assertTrue(main.findViewById(R.id.zrecti).isShown());
        assertFalse(main.findViewById(R.id.empty_main).isShown()); // the empty-state image covers no card
    }

    @Test
    public void dashboardShowsTodaysFiguresHeaderAndOpensTrips() throws Exception {
        // Another agent (point of sale THS) sells a ticket and registers a bag today, before awa logs in.
        String token = post("Connexion", "id=moussa&passe=moussa2022&societe=BUSLINE").getString("token");
        JSONObject ticket = post("VendreTicket", "token=" + token
                + "&voyage=V1818E811&agence=THS&nom=Ndiaye&prenom=Ali&tel=770000000&itineraire=THS-MBOUR");
        assertEquals("OK", post("CreerBagage", "token=" + token + "&numticket=&voyage=V1818E811&uidticket="
                + ticket.getString("uid") + "&contenu=Valise&montant=1500&nom=Ndiaye&itineraire=THS-MBOUR&valeur=0")
                .getString("res"));

        MainActivity main = driver.login("awa", "awa2022");
        // Waits until each of the three breakdown fields holds a "point : amount" line before
        // reading any figure.
        AppDriver.waitFor(() -> text(main, R.id.zdetailsposti).contains(":") && text(main, R.id.zdetailsposbg).contains(":")
                && text(main, R.id.zdetailsposcc).contains(":"));
        assertEquals("3 000", text(main, R.id.zrecti));
        assertEquals("1 500", text(main, R.id.zrecbg));
        assertEquals("19 500", text(main, R.id.zreccc));
        assertEquals("THS : 3 000", text(main, R.id.zdetailsposti).trim());
        assertEquals("THS : 1 500", text(main, R.id.zdetailsposbg).trim());
        // Runs of newlines are collapsed before comparing, so blank lines between points do not
        // matter.
        assertEquals("DKR : 9 500\nTHS : 2 500\nSLO : 7 500", text(main, R.id.zdetailsposcc).replaceAll("\n+", "\n").trim());

        android.view.View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("awa", text(header.findViewById(R.id.zzzlogin)));
        assertEquals("Agent", text(header.findViewById(R.id.zzztypecompte)));
        assertEquals("Busline Transports", text(header.findViewById(R.id.zzzuserpos)));

        main.findViewById(R.id.bt_appel_num).performClick();
        AppDriver.follow(main, VoyagesActivity.class);
    }

    @Test
    public void backClosesDrawerThenAsksAgainThenExits() throws Exception {
        MainActivity main = driver.login("awa", "awa2022");
        // category_id is set to 4 so that the exit path can be seen resetting it to 0.
        driver.app.getSharedPreferences("category", 0).edit().putInt("category_id", 4).commit();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        org.robolectric.shadows.ShadowToast.reset();
        main.onBackPressed(); // only closes the drawer
        assertFalse(main.exitPending);
        assertNull(AppDriver.lastToast());
        drawer.closeDrawer(GravityCompat.START, false); // ends the slide, which needs frames drawn

        // With the drawer closed, the first press only shows the exit prompt.
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_exit), AppDriver.lastToast());
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS); // the window closes
        // The prompt window has passed, so this press asks again instead of exiting, and
        // category_id is kept.
        main.onBackPressed();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(4, driver.app.getSharedPreferences("category", 0).getInt("category_id", -1));

        // A second press inside the new window kills the process and resets category_id to 0.
        main.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, driver.app.getSharedPreferences("category", 0).getInt("category_id", -1));
    }
}
