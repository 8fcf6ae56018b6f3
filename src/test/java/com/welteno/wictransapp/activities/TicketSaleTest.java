/*
 * Covers ticket selling through two screens. The native form TicketCreerActivity validates its
 * fields, confirms in a dialog, sells the ticket, prints it over Bluetooth and shows the server's
 * refusal when a trip is full. The web sale page TicketVenteActivity loads a packaged HTML page
 * with the session in its URL, falls back to an error page and closes on a quit link or the back
 * key. Its JavaScript bridge prints the ticket and label over Bluetooth, or over USB once
 * permission is granted. Every test logs in and waits for the login response first, because sell()
 * posts VendreTicket with SessionStore.token to ApiConfig.baseUrl.
 */
package com.welteno.wictransapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;

import com.welteno.wictransapp.AppDriver;
import com.welteno.wictransapp.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: the native ticket form and the sale page with its bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.UsbRecorder.class)
public class TicketSaleTest {
    /**
     * Index 0 is the spinner's placeholder, so indexOf gives the spinner position: THIES is 1 and
     * MBOUR is 2.
     */
    private static final List<String> DESTINATIONS = Arrays.asList("Selectionner la destination", "THIES", "MBOUR", "KAOLACK");
    private AppDriver driver;

    /**
     * Waiting for loginResponse makes sure the token and base URL are set before any test opens a
     * screen or sells.
     */
    @Before
    public void logIn() throws Exception {
        driver = new AppDriver();
        driver.login("awa", "awa2022");
        AppDriver.waitFor(() -> ApiConfig.loginResponse != null);
    }

    @After
    public void stopServer() {
        driver.server.stop();
    }

    /**
     * With nothing entered, the form lists every missing field in a dialog. Filled in with
     * destination MBOUR, it sells and prints ticket T000001 with its route, the 3000 price and the
     * name followed by the first name. On the trip used for the second sale, the server refuses
     * and nothing more is printed.
     */
    @Test
    public void nativeFormChecksSellsAndPrints() throws Exception {
        ByteArrayOutputStream printer = AppDriver.pairBluetoothPrinter();
        TicketCreerActivity form = openForm("V1818E811");
        for (int i = 0; i < DESTINATIONS.size(); i++) {
            assertEquals(DESTINATIONS.get(i), form.destinationSpinner.getItemAtPosition(i));
        }

        // Copies is 2 in USB mode, as the settings test shows. With no USB device attached, the
        // form adds the missing-printer line to its errors. Copies is set back to 1 right after
        // the click, so the later sale prints over Bluetooth.
        ApiConfig.copies = 2;
        form.findViewById(R.id.bttienreg).performClick();
        ApiConfig.copies = 1;
        // Validation errors appear in an AlertDialog, not a toast, so the message is read from the
        // latest dialog.
        String errors = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("Veuillez saisir le numero de telephone du client \nVeuillez saisir le nom du client \n"
                + "Veuillez selectionner la destination \nAucune imprimante USB Connectée \n", errors);

        fillAndConfirm(form, "MBOUR");

        // Printing happens after the server answers, so the test waits until the amount line has
        // been written before checking the rest.
        AppDriver.waitFor(() -> AppDriver.text(printer).contains("Montant"));
        String printed = AppDriver.text(printer);
        assertTrue(printed, printed.contains("T000001"));
        assertTrue(printed, printed.contains("DKR-MBOUR"));
        assertTrue(printed, printed.contains("Montant : ") && printed.contains("3000 "));
        assertTrue(printed, printed.contains("Ndiaye Fatou"));

        // The minibus (2 seats) is full: the server's refusal is shown and nothing is printed.
        sell("VE8E25D94");
        // The second sale takes the second seat, so the form's sale that follows is refused.
        sell("VE8E25D94");
        // The byte count before the refused sale proves later that nothing more was written to the
        // printer.
        int before = printer.size();
        fillAndConfirm(openForm("VE8E25D94"), "THIES");
        AppDriver.waitFor(() -> "Bus complet".equals(AppDriver.lastToast()));
        assertEquals(before, printer.size());
    }

    /**
     * The sale page loads ticket.html with the session in its query. A load error swaps it for
     * erreur.html without closing the screen. A foreign link is blocked, the quit link finishes
     * the activity, and the back key finishes a fresh page.
     */
    @Test
    public void salePageOpensWithTheSessionAndQuits() throws Exception {
        TicketVenteActivity sale = openSalePage();
        WebView web = sale.webView;
        // The token and the API address are URL-encoded because they can hold characters such as
        // ':' and '/'. The login and point of sale are put in as they are.
        assertEquals("file:///android_asset/ticket.html?token=" + URLEncoder.encode(SessionStore.token, "UTF-8")
                + "&login=awa&pos=DKR&api=" + URLEncoder.encode(driver.server.baseUrl(), "UTF-8"),
                shadowOf(web).getLastLoadedUrl());
        assertTrue(asset(sale, "ticket.html").contains("VendreTicket"));

        // Simulates a failed load of the page itself. mainFrame() makes the client treat the error
        // as the page's own.
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        assertEquals("file:///android_asset/erreur.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(asset(sale, "erreur.html").contains("http://quit"));
        assertFalse(sale.isFinishing());
        // a link elsewhere is not loaded beside the print bridge
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
        assertEquals("file:///android_asset/erreur.html", shadowOf(web).getLastLoadedUrl());

        // The error page's quit link is intercepted rather than loaded, and it finishes the
        // activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://quit"));
        assertTrue(sale.isFinishing());

        // With no page to go back to, the back key closes the screen too.
        TicketVenteActivity again = openSalePage();
        // Keys go straight to onKeyDown. A non-back key is passed on and leaves the screen open.
        again.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(again.isFinishing()); // other keys leave it open
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }

    /**
     * Given {"ticket": data}, the bridge prints the ticket header, its number and the label line
     * "1P0" followed by the uid. Given the raw server answer, which has no "ticket" key at its top
     * level, it shows a JSON error toast instead of printing.
     */
    @Test
    public void bridgePrintsTicketAndLabelOnBluetooth() throws Exception {
        ByteArrayOutputStream printer = AppDriver.pairBluetoothPrinter();
        TicketVenteActivity sale = openSalePage();
        JSONObject answer = sell("V1818E811");
        bridge(sale).ImprimerTicket(new JSONObject().put("ticket", answer.getJSONObject("data")).toString());
        String printed = AppDriver.text(printer);
        assertTrue(printed, printed.contains("TICKET DE VOYAGE") && printed.contains(answer.getString("num")));
        assertTrue(printed, printed.contains("1P0" + answer.getString("uid")));

        bridge(sale).ImprimerTicket(answer.toString());
        assertTrue(AppDriver.lastToast(), AppDriver.lastToast().startsWith("Erreur JSON Exception"));
    }

    /**
     * In USB mode the bridge call first registers the activity's own permission receiver and
     * writes nothing. Only after the grant do both the ticket and the label reach the USB
     * recorder.
     */
    @Test
    public void bridgeAsksUsbPermissionThenPrintsBoth() throws Exception {
        ApiConfig.copies = 2;
        UsbDevice device = driver.attachUsbPrinter();
        TicketVenteActivity sale = openSalePage();
        JSONObject answer = sell("V1818E811");
        bridge(sale).ImprimerTicket(new JSONObject().put("ticket", answer.getJSONObject("data")).toString());
        // Lets any immediate write run, so the zero-bytes check really shows that printing waits
        // for the grant.
        AppDriver.idle();
        assertEquals(0, AppDriver.UsbRecorder.received.size());
        assertTrue(shadowOf(driver.app).getReceiversForIntent(new Intent("com.android.example.USB_PERMISSION"))
                .contains(sale.usbPermissionReceiver));

        driver.grantUsbPermission(device);
        String printed = AppDriver.text(AppDriver.UsbRecorder.received);
        assertTrue(printed, printed.contains("TICKET DE VOYAGE") && printed.contains(answer.getString("num")));
        assertTrue(printed, printed.contains("1P0" + answer.getString("uid")));
    }

    /**
     * The VOYAGE extra tells the form which trip to sell on.
     */
    private TicketCreerActivity openForm(String voyage) {
        return AppDriver.start(TicketCreerActivity.class, new Intent(driver.app, TicketCreerActivity.class).putExtra("VOYAGE", voyage));
    }

    /**
     * Choosing a destination shows "DKR-" plus the destination as a toast once the looper runs.
     * The save click then opens a confirmation dialog naming the customer, and its positive button
     * sends the sale.
     */
    private static void fillAndConfirm(TicketCreerActivity form, String destination) {
        form.phoneInputField.setText("770001122");
        form.nameField.setText("Ndiaye");
        form.firstNameField.setText("Fatou");
        form.destinationSpinner.setSelection(DESTINATIONS.indexOf(destination));
        AppDriver.idle();
        assertEquals("DKR-" + destination, AppDriver.lastToast());
        form.findViewById(R.id.bttienreg).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Nom: Ndiaye"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the sale page as the trip sheet's "new ticket" button does. */
    private TicketVenteActivity openSalePage() throws Exception {
        VoyageFicheActivity sheet = AppDriver.start(VoyageFicheActivity.class,
                new Intent(driver.app, VoyageFicheActivity.class).putExtra("UID", "V1818E811"));
        sheet.findViewById(R.id.btenregticket).performClick();
        // Returns the activity that the sheet's button started.
        return AppDriver.follow(sheet, TicketVenteActivity.class);
    }

    /** The page's own request, as WebView reports it when the page cannot be loaded. */
    private static WebResourceRequest mainFrame() {
        // A dynamic proxy implements the interface. getUrl reports ticket.html, and every boolean
        // query, such as isForMainFrame, answers true.
        return (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUrl": return Uri.parse("file:///android_asset/ticket.html");
                        case "getMethod": return "GET";
                        case "getRequestHeaders": return java.util.Collections.emptyMap();
                        default: return method.getReturnType() == boolean.class;
                    }
                });
    }

    private static TicketVenteActivity.JsBridge bridge(TicketVenteActivity sale) {
        // Fetches the object the activity registered under "jsinterface", so its methods can be
        // called as the page's script would.
        return (TicketVenteActivity.JsBridge) shadowOf(sale.webView).getJavascriptInterface("jsinterface");
    }

    private static String asset(TicketVenteActivity sale, String name) throws Exception {
        // Reads the packaged asset through the activity's AssetManager, so the checks see the
        // files the WebView loads.
        try (InputStream in = sale.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sells a ticket as the sale page does (form POST VendreTicket) and returns the server's answer. */
    private static JSONObject sell(String voyage) throws Exception {
        // Only the trip varies. The customer, agency and route DKR-THIES are fixed, whatever trip
        // is passed.
        String form = "token=" + URLEncoder.encode(SessionStore.token, "UTF-8")
                + "&voyage=" + voyage + "&agence=DKR&nom=Sow&prenom=Ali&tel=771234567&itineraire=DKR-THIES";
        // The endpoint name is appended directly, so the base URL must end in '/'.
        HttpURLConnection http = (HttpURLConnection) new URL(ApiConfig.baseUrl + "VendreTicket").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A sale the server refuses fails the test here, so callers only ever receive a
            // successful answer.
            assertEquals("OK", answer.getString("res"));
            return answer;
        }
    }
}
