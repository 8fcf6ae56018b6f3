/*
 * Hands Firebase messages straight to MyFirebaseMessagingService and checks the outcome. Ticket,
 * baggage and text data messages print on a paired Bluetooth printer. With copies at 2 they print
 * on an attached USB printer, but only after permission is granted. An "Info" message prints
 * nothing. In the background a data message becomes a notification that opens MainActivity. In the
 * foreground, data and notification payloads both go out as local "pushNotification" broadcasts. A
 * last test gives MyFirebaseInstanceIDService a new token and checks that it is stored, sent to
 * the server and broadcast. Each test builds its own AppDriver, which tearDown then needs.
 */
package com.welteno.wictransapp.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.voyage.data.ApiConfig;

import com.google.firebase.messaging.RemoteMessage;
import com.welteno.wictransapp.AppDriver;
import com.welteno.wictransapp.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 9: push messages (printing, notification, broadcast) and push-token registration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.UsbRecorder.class)
public class PushTest {
    private AppDriver driver;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects every local broadcast matching the filters that listen() registered, in the order
     * they arrive.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(driver.app).unregisterReceiver(receiver);
        driver.server.stop();
    }

    private void listen(String action) {
        // Each call registers the same receiver for one more action.
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(receiver, new IntentFilter(action));
    }

    /** Delivers a message to the service as the push host does. */
    private static void push(Bundle message) {
        // Each push builds a new service instance. idle() then runs the work the service posted,
        // such as printing or broadcasting.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        AppDriver.idle();
    }

    /** A data message: its "data" entry holds the JSON the server sends. */
    private static Bundle data(String action, String title, String message, JSONObject payload) throws Exception {
        // The message fields sit as a JSON string under "data". Only the optional payload differs
        // between action types.
        JSONObject data = new JSONObject().put("action", action).put("title", title).put("message", message)
                .put("timestamp", "2022-10-09 08:30:00");
        if (payload != null) {
            data.put("payload", payload);
        }
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/wictrans");
        bundle.putString("data", data.toString());
        return bundle;
    }

    private static JSONObject voyage() throws Exception {
        // This trip is shared by the ticket and baggage payloads. Its date, hour and label come
        // out joined, as "11/10/2022 09:00 DAKAR-THIES 09H".
        return new JSONObject().put("vdfr", "11/10/2022").put("vh", "09:00").put("vlib", "DAKAR-THIES 09H")
                .put("viti", "DKR-THS").put("vid", 1818).put("vd", "2022-10-11");
    }

    private static Bundle ticket() throws Exception {
        JSONObject t = new JSONObject().put("uid", "TQR7731X").put("agent", "Awa Ndiaye").put("prix", 2500)
                .put("num", "TK00042").put("datev", "10/10/2022").put("type", "Adulte").put("nom", "Modou Diop")
                .put("tel", "771234567").put("siege", "12").put("pos", "DKR").put("iti", "DAKAR - THIES")
                .put("voyage", voyage());
        return data("ImprimerTicket", "Ticket", "Ticket vendu", t);
    }

    private static int count(String text, String part) {
        int n = 0;
        // Restarting at i + 1 also counts overlapping matches. For example, "aa" is found twice in
        // "aaa".
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    private static void assertTicketAndLabel(String printed) {
        assertTrue(printed, printed.contains("TICKET DE VOYAGE"));
        assertEquals(printed, 1, count(printed, "TQR7731X")); // the QR code's data, on the label only
        // The remaining fields each appear twice, once on the ticket and once on the label, so
        // both were printed exactly once.
        assertEquals(2, count(printed, "TK00042"));
        assertEquals(2, count(printed, "11/10/2022 09:00 DAKAR-THIES 09H"));
        assertEquals(2, count(printed, "Modou Diop  771234567"));
        assertEquals(2, count(printed, "2500"));
    }

    @Test
    public void ticketPushPrintsTicketAndQrLabelOnBluetooth() throws Exception {
        driver = new AppDriver();
        ByteArrayOutputStream out = AppDriver.pairBluetoothPrinter();
        push(ticket());
        assertTicketAndLabel(AppDriver.text(out));
    }

    /**
     * Without a USB device nothing is asked. With one attached, a permission receiver is
     * registered and nothing is written until the grant. After it the ticket and label reach the
     * USB recorder, and the Bluetooth printer stays empty.
     */
    @Test
    public void ticketPushInUsbModeAsksPermissionAndPrintsOnGrant() throws Exception {
        driver = new AppDriver();
        ApiConfig.copies = 2;
        ByteArrayOutputStream bluetooth = AppDriver.pairBluetoothPrinter();
        push(ticket()); // no USB printer: nothing is asked, nothing printed
        assertTrue(shadowOf(driver.app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("com.android.example.USB_PERMISSION")));
        UsbDevice dev = driver.attachUsbPrinter();
        push(ticket());
        assertTrue(shadowOf(driver.app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("com.android.example.USB_PERMISSION")));
        assertEquals(0, AppDriver.UsbRecorder.received.size());
        driver.grantUsbPermission(dev);
        assertTicketAndLabel(AppDriver.text(AppDriver.UsbRecorder.received));
        assertEquals(0, bluetooth.size());
    }

    /**
     * Two tickets arrive before any grant, and each makes its own request. After the two grants,
     * each ticket number appears twice (ticket and label). Neither sale is lost or printed twice.
     */
    @Test
    public void twoTicketPushesBeforeTheGrantPrintEachTicketOnce() throws Exception {
        driver = new AppDriver();
        ApiConfig.copies = 2;
        UsbDevice dev = driver.attachUsbPrinter();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle second = ticket();
        // Changes only the ticket number inside the JSON string, so the two pushes can be told
        // apart in the output.
        second.putString("data", second.getString("data").replace("TK00042", "TK00043"));
        service.onMessageReceived(new RemoteMessage(ticket()));
        service.onMessageReceived(new RemoteMessage(second));
        driver.grantUsbPermission(dev);
        driver.grantUsbPermission(dev); // the second request's answer
        String printed = AppDriver.text(AppDriver.UsbRecorder.received);
        assertEquals(printed, 2, count(printed, "TK00042"));
        assertEquals(printed, 2, count(printed, "TK00043"));
    }

    /**
     * A baggage receipt includes its number, ticket number, amounts, contents, departure and
     * customer. An "Imprimer" message prints its own text, and an "Info" message prints nothing.
     * The buffer is reset between pushes, so each check sees one message only.
     */
    @Test
    public void baggageAndTextPushesPrintThem() throws Exception {
        driver = new AppDriver();
        ByteArrayOutputStream out = AppDriver.pairBluetoothPrinter();
        JSONObject bag = new JSONObject().put("uid", "BG9").put("num", "B00017").put("datefr", "10/10/2022 08:15")
                .put("agent", "Awa Ndiaye").put("pos", "DKR").put("contenu", "Sac de riz").put("montant", 1500)
                .put("valeur", 20000).put("iti", "DAKAR - THIES").put("numti", "TK00042").put("clienttel", "771234567")
                .put("clientnom", "Diop").put("clientpren", "Modou").put("voyage", voyage());
        push(data("ImprimerBagage", "Bagage", "Bagage enregistre", bag));
        String receipt = AppDriver.text(out);
        for (String part : new String[] {"RECU BAGAGE", "No B00017", "TK00042", "1500", "20000", "Sac de riz", "Depart: 11/10/2022 09:00 DAKAR-THIES 09H", "Diop Modou 771234567"}) {
            assertTrue(part + " in " + receipt, receipt.contains(part));
        }
        out.reset();
        push(data("Imprimer", "Texte", "Caisse fermee a 18h", null));
        assertTrue(AppDriver.text(out).contains("Caisse fermee a 18h"));
        out.reset();
        push(data("Info", "Info", "Rien a imprimer", null)); // other actions print nothing
        assertEquals(0, out.size());
    }

    @Test
    public void backgroundMessageIsNotifiedAndOpensMain() throws Exception {
        driver = new AppDriver();
        listen("pushNotification");
        // Reporting the app's process as cached makes it look backgrounded to any check that goes
        // through ActivityManager.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                driver.app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) driver.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        Bundle notice = new Bundle();
        notice.putString("gcm.notification.body", "Bonjour");
        push(notice); // a notification payload in the background is left to the system
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // The background data message gives one notification, with its title and text. Its content
        // intent opens MainActivity with the text as the "message" extra, and no local broadcast
        // is sent.
        push(data("Info", "Retard", "Le bus de 9h part a 10h", null));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Retard", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Le bus de 9h part a 10h", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Le bus de 9h part a 10h", open.getStringExtra("message"));
        assertTrue(broadcasts.isEmpty());

        JSONObject withImage = new JSONObject().put("title", "Promo").put("message", "Tarif reduit")
                .put("image", driver.server.baseUrl() + "absent.png");
        Bundle imaged = new Bundle();
        imaged.putString("data", withImage.toString());
        // The image URL is on the test server, but the test expects no file at it. A notification
        // is still posted with the message text.
        push(imaged); // an image that can't be had: the text is still notified
        n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tarif reduit", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * No process list is set here, and both messages are broadcast in arrival order. No
     * notification is posted.
     */
    @Test
    public void foregroundMessagesAreBroadcast() throws Exception {
        driver = new AppDriver();
        listen("pushNotification");
        push(data("Info", "Retard", "Le bus de 9h part a 10h", null));
        Bundle notice = new Bundle();
        notice.putString("gcm.notification.body", "Bonjour");
        push(notice);
        assertEquals(2, broadcasts.size());
        assertEquals("Le bus de 9h part a 10h", broadcasts.get(0).getStringExtra("message"));
        assertEquals("Bonjour", broadcasts.get(1).getStringExtra("message"));
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /**
     * A new token is saved as "regId" in the "ah_firebase" preferences and sent to the server for
     * the logged-in user. It is also broadcast once with a "token" extra. The server update is
     * asynchronous, so the test polls for it.
     */
    @Test
    public void newTokenIsSavedSentAndBroadcast() throws Exception {
        driver = new AppDriver();
        driver.login("awa", "awa2022");
        listen("registrationComplete");
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onNewToken("tok-123");
        assertEquals("tok-123", driver.app.getSharedPreferences("ah_firebase", 0).getString("regId", null));
        AppDriver.waitFor(() -> "tok-123".equals(driver.server.pushTokenOf("awa")));
        assertEquals(1, broadcasts.size());
        assertEquals("tok-123", broadcasts.get(0).getStringExtra("token"));
    }
}
