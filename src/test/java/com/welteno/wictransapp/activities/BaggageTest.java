/*
 * Drives the baggage form against the test server with a logged-in session. Each test first sells
 * a ticket directly through the server's VendreTicket endpoint, so the form has a real ticket
 * number to look up. One test registers a bag, reads the receipt the paired Bluetooth printer
 * receives, and checks that a second registration is refused. Another covers a server refusal, an
 * unknown ticket and USB print mode with no printer. The scanner tests either feed a synthetic
 * camera frame holding a QR code and check that the number comes back to the form, or check that
 * the camera permission is requested.
 */
package com.welteno.wictransapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.SurfaceHolder;

import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welteno.wictransapp.AppDriver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: baggage registration against a sold ticket, its receipt, and the barcode scanner. */
@RunWith(RobolectricTestRunner.class)
public class BaggageTest {
    /**
     * Trip id used both for the sale and as the form's VOYAGE extra, so the sold ticket belongs to
     * the trip the form is opened on.
     */
    private static final String TRIP = "V1818E811";
    private AppDriver driver;
    private String ticket;

    @Before
    public void setUp() throws Exception {
        // Login must come before sell(), because sell reads SessionStore.token, which the login
        // fills.
        driver = new AppDriver();
        driver.login("awa", "awa2022");
        ticket = sell();
    }

    @After
    public void stopServer() {
        driver.server.stop();
    }

    /** Sells a ticket on the trip through the server's API, with the app's session token. */
    private String sell() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(driver.server.baseUrl() + "VendreTicket").openConnection();
        c.setDoOutput(true);
        // Only the token is URL-encoded. The other values contain no characters reserved in a form
        // body, so they are sent as they are.
        String form = "token=" + URLEncoder.encode(SessionStore.token, "UTF-8") + "&voyage=" + TRIP
                + "&agence=DKR&nom=Ndiaye&prenom=Fatou&tel=770001122&itineraire=DKR-THIES";
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("OK", answer.getString("res"));
        // The "num" field is the ticket number that the form looks up and that the receipt must
        // repeat.
        return answer.getString("num");
    }

    /** Opens the form as VoyageFicheActivity's btenregbagages does. */
    private BagageCreerActivity open() {
        return AppDriver.start(BagageCreerActivity.class,
                new Intent(driver.app, BagageCreerActivity.class).putExtra("VOYAGE", TRIP));
    }

    @Test
    public void registersBaggageAndPrintsReceiptOnce() throws Exception {
        ByteArrayOutputStream printer = AppDriver.pairBluetoothPrinter();
        BagageCreerActivity form = open();
        form.ticketNumberInput.requestFocus();
        form.ticketNumberInput.setText(ticket);
        form.amountInput.requestFocus(); // leaving the ticket field looks the ticket up
        // The lookup answer arrives asynchronously, and a filled name field is the sign that it
        // has landed.
        AppDriver.waitFor(() -> form.nameInput.getText().length() > 0);
        assertEquals("DKR-THIES", form.itineraryInput.getText().toString());
        assertEquals("Ndiaye Fatou", form.nameInput.getText().toString());

        form.amountInput.setText("1500.6");
        form.contentInput.setText("Valise bleue");
        form.registerButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation shows the amount exactly as typed, 1500.6, before anything is sent.
        assertEquals("Montant: 1500.6\nContenu: Valise bleue", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> AppDriver.text(printer).contains("Valise bleue"));
        String receipt = AppDriver.text(printer);
        // B000001 is expected because this is the first bag the fresh server records.
        assertTrue(receipt, receipt.contains("No B000001"));
        assertTrue(receipt, receipt.contains(ticket));
        // The receipt prints the amount as a whole number: 1500.6 becomes "1501 ". The trailing
        // space keeps this check from matching a longer number that starts with 1501.
        assertTrue(receipt, receipt.contains("1501 "));

        // the same screen refuses a second registration, from either button
        ShadowAlertDialog.reset();
        form.registerButton2.performClick();
        assertEquals("Ce reçu a déjà été imprimé", AppDriver.lastToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusals() throws Exception {
        BagageCreerActivity form = open();
        form.ticketNumberInput.setText(ticket);
        // The refresh button triggers the lookup directly, with no focus change needed.
        form.refreshButton.performClick();
        AppDriver.waitFor(() -> form.nameInput.getText().length() > 0);
        // the server refuses an unreadable amount: its text shows, nothing is saved, a retry is offered
        form.amountInput.setText("abc");
        form.registerButton.performClick();
        // Toasts are reset after the click but before confirming, so the count can only rise on
        // the server's answer.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Montant invalide", AppDriver.lastToast());
        assertFalse(form.progressDialog.isShowing());
        ShadowAlertDialog.reset();
        // After a refusal the form is not locked the way it is after printing: the other button
        // still opens a confirmation.
        form.registerButton2.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // an unknown number clears the last ticket's fields and shows the server's text
        form.ticketNumberInput.setText("T999999");
        ShadowToast.reset();
        form.refreshButton.performClick();
        // This is asserted right after the click, without waiting, so the old ticket's fields must
        // be cleared before the server answers.
        assertEquals("", form.nameInput.getText().toString());
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Ticket introuvable", AppDriver.lastToast());
        assertEquals("", form.itineraryInput.getText().toString());

        ApiConfig.copies = 2; // USB print mode, no USB printer attached
        ApiConfig.loggedIn = false;
        ShadowAlertDialog.reset();
        form.registerButton.performClick();
        // The USB check runs before any confirmation, so no dialog appears.
        assertEquals("Aucune Imprimante USB connectée", AppDriver.lastToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The scanner the QR button opens, with its surface created. */
    private ScannedBarcodeActivity scanner(BagageCreerActivity form) {
        form.qrCodeButton.performClick();
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertEquals(ScannedBarcodeActivity.class.getName(), request.getComponent().getClassName());
        ScannedBarcodeActivity scan = AppDriver.start(ScannedBarcodeActivity.class, request);
        for (SurfaceHolder.Callback callback : shadowOf(scan.cameraSurface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(scan.cameraSurface.getHolder());
        }
        return scan;
    }

    @Test
    public void scannerReturnsTheTicketNumber() throws Exception {
        BagageCreerActivity form = open();
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        ScannedBarcodeActivity scan = scanner(form);
        // 640*480*3/2 = 460800 bytes is a YUV 4:2:0 frame: a 307200-byte luma plane, set to white
        // (255), followed by chroma at the neutral value 128.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, 640 * 480, (byte) 255);
        BitMatrix qr = new QRCodeWriter().encode(ticket, BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // The 400x400 code is placed at x offset 120 and y offset 40, so it ends at 520 of
                // 640 and 440 of 480 and fits inside the frame. Dark modules get luma 0.
                frame[(y + 40) * 640 + x + 120] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(scan.cameraSource.getCamera()).invokePreviewCallback(frame);
        AppDriver.waitFor(scan::isFinishing); // the frame is read on the camera source's own thread
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(ticket, result.getStringExtra("SCAN_RESULT"));

        // This consumes the intent that was only peeked earlier and hands the scanner's result to
        // the form's result handling.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertEquals(ticket, form.ticketNumberInput.getText().toString());
    }

    @Test
    public void scannerAsksForTheCameraPermission() {
        ScannedBarcodeActivity scan = scanner(open());
        // Without a granted permission, the scanner requests CAMERA and opens no camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(scan.cameraSource.getCamera());
    }
}
