/*
 * Exercises the three daily report screens, for baggage, tickets and couriers, each reached from a
 * dashboard card. setUp posts a sale and a bag directly to the server under a second account, so
 * the reports include another till's figures. Each report test logs in through the app, opens its
 * screen and checks the total, the two HTML lists shown in the web view, the two printouts sent to
 * the paired Bluetooth printer, and a reload for yesterday's date. The remaining checks cover
 * print mode 2 without USB, loss of the server, and the web view's three sources: HTML, a URL, or
 * the session's Bilan page.
 */
package com.welteno.wictransapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;

import com.welteno.wictransapp.AppDriver;
import com.welteno.wictransapp.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the day reports of baggage, tickets and couriers, and the web view they open. */
@RunWith(RobolectricTestRunner.class)
public class DayReportsTest {
    /**
     * Matches whichever grouping character the number format produces, so "1 250,5" passes with a
     * no-break, narrow no-break or ordinary space.
     */
    private static final String SEP = "[\u00a0\u202f ]"; // French grouping separator
    /**
     * The trip label with today's date as dd/MM/yyyy. open() compares the date field with its
     * tail, and reloadYesterday checks that its last 10 characters, the date, are absent from the
     * printouts.
     */
    private static final String TRIP = "DKR-KLK 09:00 du " + new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    private AppDriver driver;
    private ByteArrayOutputStream printer;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // A sale and a bag of today, made at the server as another till would.
        String token = post("Connexion", "id=moussa&passe=moussa2022&societe=BUSLINE").getString("token");
        JSONObject sold = post("VendreTicket", "token=" + token + "&voyage=V1818E811&itineraire=THS-THIES&nom="
                + URLEncoder.encode("Diop & Fils", "UTF-8") + "&tel=771234567");
        // A fractional amount shows up in three forms: 1250.5 in the lists, "1 250,5" as the
        // screen total and "1251 " once rounded on the printouts.
        post("CreerBagage", "token=" + token + "&voyage=V1818E811&uidticket=" + sold.getString("uid")
                + "&contenu=Valise&montant=1250.5");
        // The printer is paired before any screen opens, so every printout the tests trigger lands
        // in this buffer.
        printer = AppDriver.pairBluetoothPrinter();
    }

    @After
    public void stopServer() {
        driver.server.stop();
    }

    @Test
    public void baggageReportShowsListsPrintsAndOpensTrips() throws Exception {
        BagageGererActivity screen = open(R.id.bt_gererbg, BagageGererActivity.class);
        assertTotal(screen, "1" + SEP + "250,5");
        checkLists(screen, new String[] {"Liste des bagages", "T000001", "1250.5"},
                new String[] {"Depart", TRIP, "<td>1</td>", "1250.5"});
        checkPrints(screen, new String[] {"ETAT BAGAGES", "B000001", "Valise", "1250.5", "Total : ", "1251 "},
                new String[] {TRIP, "1250.5", "1251 "});
        // Nothing was recorded yesterday, so the total must read "0".
        reloadYesterday(screen, "0", "Total : ");
        printer.reset();

        // Print mode 2 without a USB printer: both printouts are refused, nothing goes out.
        ApiConfig.copies = 2;
        for (int button : new int[] {R.id.btprintetat, R.id.btprintetat2}) {
            org.robolectric.shadows.ShadowToast.reset();
            screen.findViewById(button).performClick();
            assertEquals("Aucune Imprimante USB connectée", AppDriver.lastToast());
        }
        // Summing the Bluetooth buffer and the USB recorder proves that neither path sent
        // anything.
        assertEquals(0, printer.size() + AppDriver.UsbRecorder.received.size());

        screen.findViewById(R.id.newventeticket).performClick();
        AppDriver.follow(screen, VoyagesActivity.class);
    }

    @Test
    public void ticketReportListsEncodedRowsAndOpensTheSaleUnlessUsbIsMissing() throws Exception {
        TicketsGererActivity screen = open(R.id.bt_gererti, TicketsGererActivity.class);
        assertTotal(screen, "2" + SEP + "500");
        // "&amp;" shows that the ticket list escapes the customer name, while the printout below
        // keeps the raw "&".
        checkLists(screen, new String[] {"Liste des Tickets", "T000001", "2500", "THS-THIES", "Diop &amp; Fils 771234567"},
                new String[] {TRIP, "<td>1</td>", "2500"});
        checkPrints(screen, new String[] {"LISTE TICKETS", "T000001", "THS-THIES", "Diop & Fils", "Total : ", "2500 "},
                new String[] {TRIP, "2500 "});
        reloadYesterday(screen, "0", "Total : ");
        printer.reset();

        screen.findViewById(R.id.newventeticket).performClick();
        AppDriver.follow(screen, TicketVenteActivity.class);

        ApiConfig.copies = 2;
        screen.findViewById(R.id.btprintetat).performClick();
        assertEquals("Aucune Imprimante USB connectée", AppDriver.lastToast());
        screen.findViewById(R.id.newventeticket).performClick();
        AppDriver.idle();
        // The sale screen's refusal uses a lowercase "imprimante", unlike the print buttons'
        // message, and no activity is started.
        assertEquals("Aucune imprimante USB connectée", AppDriver.lastToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, printer.size() + AppDriver.UsbRecorder.received.size());
    }

    @Test
    public void courierReportReloadsTheDateInTheField() throws Exception {
        CourriersGererActivity screen = open(R.id.bt_gerercc, CourriersGererActivity.class);
        // These courier figures were not created in setUp, so they come from data the server
        // already holds.
        assertTotal(screen, "19" + SEP + "500");
        checkLists(screen, new String[] {"Liste des Courriers", "CT-50104", "7500", "19500"},
                new String[] {TRIP, "<td>2</td>", "8000"});
        checkPrints(screen, new String[] {"C000106", "Telephone portable", "7500", "19500 "},
                new String[] {TRIP, "8000", "19500 "});

        reloadYesterday(screen, "5" + SEP + "500", "5500 ");
        screen.findViewById(R.id.btaffliste).performClick();
        assertTrue(html(AppDriver.follow(screen, WebviewActivity.class)).contains("CT-50101"));

        // Server out of reach: the blocking dialog closes and Volley's message shows.
        driver.server.stop();
        screen.findViewById(R.id.btbgbilan).performClick();
        AppDriver.waitFor(() -> !screen.progressDialog.isShowing());
        // Only "onnect" is checked, so the message passes whether it writes "Connect" or
        // "connect".
        assertTrue(String.valueOf(AppDriver.lastToast()), String.valueOf(AppDriver.lastToast()).contains("onnect"));
    }

    @Test
    public void webViewShowsHtmlOrUrlOrTheSessionsBilan() throws Exception {
        driver.login("awa", "awa2022");
        Intent intent = new Intent(driver.app, WebviewActivity.class);
        // With a CONTENU extra, the page loads that HTML as data.
        assertEquals("<p>x</p>", html(AppDriver.start(WebviewActivity.class, new Intent(intent).putExtra("CONTENU", "<p>x</p>"))));
        WebviewActivity page = AppDriver.start(WebviewActivity.class, new Intent(intent).putExtra("URL", driver.server.baseUrl() + "x"));
        assertEquals(driver.server.baseUrl() + "x", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        String token = SessionStore.token;
        SessionStore.token = null; // a new process: the page reads the saved session
        SessionStore.login = SessionStore.company = "";
        String bilan = shadowOf(AppDriver.start(WebviewActivity.class, intent).webView).getLastLoadedUrl();
        // With neither extra, the page builds the Bilan URL. The login and company in it cannot
        // come from the cleared fields in memory, so they must be read back from the saved
        // session.
        assertTrue(bilan, bilan.endsWith("/Bilan?token=" + token + "&societe=Busline Transports&login=awa"));
    }

    /** Picks yesterday in the date field and reloads: both printouts carry that day and its figures. */
    private void reloadYesterday(Activity screen, String totalRegex, String printedTotal) throws Exception {
        // Uses d/M/yyyy without zero padding, the form typed into the date field. 86400000 ms is
        // 24 hours before now.
        String yesterday = new SimpleDateFormat("d/M/yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
        ((TextView) screen.findViewById(R.id.zgbgdate)).setText(yesterday);
        screen.findViewById(R.id.btbgbilan).performClick();
        AppDriver.waitFor(() -> ((TextView) screen.findViewById(R.id.zgbgrecette)).getText().toString().matches(totalRegex));
        for (int button : new int[] {R.id.btprintetat, R.id.btprintetat2}) {
            printer.reset();
            screen.findViewById(button).performClick();
            String text = AppDriver.text(printer);
            // Each printout must carry yesterday's total, yesterday's date followed by a space,
            // and not today's date.
            assertTrue(text, text.contains(printedTotal) && text.contains(yesterday + " ") && !text.contains(TRIP.substring(TRIP.length() - 10)));
        }
    }

    private <T extends Activity> T open(int card, Class<T> type) throws Exception {
        Activity main = driver.login("awa", "awa2022");
        main.findViewById(card).performClick();
        T screen = AppDriver.follow(main, type);
        // The date field starts on today, in the same dd/MM/yyyy form as the end of TRIP.
        assertTrue(TRIP.endsWith(" du " + ((TextView) screen.findViewById(R.id.zgbgdate)).getText()));
        return screen;
    }

    private static void assertTotal(Activity screen, String regex) throws Exception {
        TextView total = screen.findViewById(R.id.zgbgrecette);
        AppDriver.waitFor(() -> total.getText().length() > 0);
        assertTrue(total.getText().toString(), total.getText().toString().matches(regex));
    }

    /**
     * Index 0 pairs the row list button with its expected rows, and index 1 pairs the per-trip
     * button with its expected parts. Both pages must end up with a Total cell.
     */
    private static void checkLists(Activity screen, String[] rows, String[] perTrip) throws Exception {
        int[] buttons = {R.id.btaffliste, R.id.btaffliste2};
        String[][] expected = {rows, perTrip};
        for (int i = 0; i < 2; i++) {
            screen.findViewById(buttons[i]).performClick();
            String html = html(AppDriver.follow(screen, WebviewActivity.class));
            for (String part : expected[i]) {
                assertTrue(part + " in " + html, html.contains(part));
            }
            assertTrue(html.contains(">Total</td>"));
        }
    }

    /**
     * The buffer is reset before each click, so each text belongs to one button. The final reset
     * leaves the buffer empty for the next checks.
     */
    private void checkPrints(Activity screen, String[] rows, String[] perTrip) throws Exception {
        int[] buttons = {R.id.btprintetat, R.id.btprintetat2};
        String[][] expected = {rows, perTrip};
        for (int i = 0; i < 2; i++) {
            printer.reset();
            screen.findViewById(buttons[i]).performClick();
            String text = AppDriver.text(printer);
            for (String part : expected[i]) {
                assertTrue(part + " in " + text, text.contains(part));
            }
        }
        printer.reset();
    }

    private static String html(WebviewActivity page) {
        return shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Unlike the sale helper in the baggage test, this fails with the whole answer as the message
     * whenever res is not OK.
     */
    private JSONObject post(String name, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(driver.server.baseUrl() + name).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(answer.toString(), "OK", answer.getString("res"));
        return answer;
    }
}
