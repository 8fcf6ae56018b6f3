/*
 * Handles Firebase push messages: a notification body is relayed to the open UI as a local
 * "pushNotification" broadcast, and a data payload is parsed and passed to handlePushData. There
 * the action field picks a print job: ticket, baggage receipt or raw text. Afterwards the message
 * is broadcast to the UI when the app is in the foreground, or shown as a system notification that
 * opens MainActivity otherwise. When two copies are configured, ticket texts are queued in two
 * shared strings and printed by usbPermissionReceiver once the USB permission request is answered,
 * with the receiver's lock guarding the queue.
 */
package com.welteno.wictransapp.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.welteno.wictransapp.activities.MainActivity;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.google.firebase.messaging.RemoteMessage;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.print.ticket.util.TicketPrinter;

import app.voyage.data.ApiConfig;
import app.voyage.data.TicketReceipt;
import app.voyage.data.VoyageReceipt;
import app.voyage.client.notification.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * A new helper is created for each notification shown; only handlePushData sets it.
     */
    public NotificationHelper notificationHelper;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            String message = remoteMessage.getNotification().getBody();

            // In the background this body is only logged; no system notification is built for it
            // here.
            if (!NotificationHelper.isAppInBackground(getApplicationContext())) {

                    Intent push_notification = new Intent("pushNotification");
                push_notification.putExtra("message", message);


                    // Notify the UI of the incoming message
                    LocalBroadcastManager.getInstance(this).sendBroadcast(push_notification);
            }
        }

        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
            try {
                // The data map is turned into its string form and parsed as JSON. handlePushData
                // then needs a nested "data" object, and any parse failure is logged and the
                // message dropped.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                System.out.println(remoteMessage.getData().toString());
                handlePushData(json);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

    }

    /**
     * Texts waiting for the USB permission callback, which prints them asynchronously; each push
     * adds to them, under the receiver's lock, and the callback empties them once printed.
     */
    public String ticketPrimary = "";
    public String ticketSecondary = "";

    /**
     * Every field except "data" is optional, and a missing one keeps its default, so a push
     * without "action" prints nothing and only notifies. Actions are matched exactly and
     * case-sensitively.
     */
    public final void handlePushData(JSONObject json) {
        Log.e(TAG, "push json: " + json.toString());



        try {
            System.out.println("@@////////////////////");
            JSONObject data = json.getJSONObject("data");
            ApiConfig api = new ApiConfig();
            JSONObject payload = new JSONObject();

            System.out.println("@@////////////////////");

            String action = "";
            try {action = data.getString("action");} catch (Exception e) { }


            String title = "";
            try {title = data.getString("title");} catch (Exception e) { }


            System.out.println("--////////////////////");
            String message = "";
            try {message = data.getString("message");} catch (Exception e) { }

            // Only logged below; whether the app is in the background is decided by
            // NotificationHelper instead.
            boolean isBackground = true ;
            try {isBackground = data.getBoolean("is_background");} catch (Exception e) { }

            String imageUrl = "";
            try {imageUrl = data.getString("image");} catch (Exception e) { }

            String timestamp = "";
            try {timestamp = data.getString("timestamp");} catch (Exception e) { }


            System.out.println("--////////////////////");
            try {
                // Left as an empty object when missing, so the parsers below receive {} rather
                // than null.
                payload = data.getJSONObject("payload");
            } catch (Exception e) { }

            // This particular pushNotification is for tickets
            if (action.equals("ImprimerTicket")) {
                // Call printer manager to Print the ticket

                // Summon ticketReceipt constructor
                TicketReceipt tickerPrimary = new TicketReceipt();
                tickerPrimary.parseTicket(payload);

                // With two copies the texts are appended, not replaced, so tickets pushed before
                // permission arrives are printed together in one print.
                if (api.copies == 2) {
                    synchronized (usbPermissionReceiver) {
                        this.ticketPrimary += tickerPrimary.buildPrintText();
                        this.ticketSecondary += tickerPrimary.buildQrLabelText();
                    }
                    // Printing happens later in usbPermissionReceiver; if no USB printer is found,
                    // the texts stay queued until a later push.
                    requestUsbPermission();

                } else {
                    //First ticket and second ticket, the qr coad ticket
                    TicketPrinter.print(new String[]{tickerPrimary.buildPrintText(), tickerPrimary.buildQrLabelText()});


                }
            }

            if (action.equals("ImprimerBagage")) {
                // This particular pushNotification is for bagage

                // Summon the voyageReceipt
                VoyageReceipt voyageReceipt = new VoyageReceipt();
                voyageReceipt.parseVoyage(payload);
                TicketPrinter.print(voyageReceipt.buildReceipt());
            }

            // Prints the message field as it is; the same text is also used for the broadcast or
            // notification below.
            if (action.equals("Imprimer")) {
                // Imprimer text brute

                TicketPrinter.print(message);
            }

            System.out.println("////////////////////");

            Log.e(TAG, "title: " + title);
            Log.e(TAG, "message: " + message);
            Log.e(TAG, "isBackground: " + isBackground);
            Log.e(TAG, "payload: " + payload.toString());
            Log.e(TAG, "imageUrl: " + imageUrl);
            Log.e(TAG, "timestamp: " + timestamp);
            System.out.println("////////////////////");


            // Reached after any printing; in the foreground the UI gets the message by broadcast
            // and no system notification is shown.
            if (!NotificationHelper.isAppInBackground(getApplicationContext())) {

                Intent push_notification = new Intent("pushNotification");

                push_notification.putExtra("message", message);

                // Notify the UI of the incoming message
                LocalBroadcastManager.getInstance(this).sendBroadcast(push_notification);

                return;
            }


            Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
            resultIntent.putExtra("message", message);

            // check for image attachment
            if (TextUtils.isEmpty(imageUrl)) {
                // The two branches differ only in passing the image URL or null to
                // showNotificationMessage; the flags start MainActivity in a fresh task.
                notificationHelper = new NotificationHelper(getApplicationContext());
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                notificationHelper.showNotificationMessage(title, message, timestamp, resultIntent, null);
            } else {
                notificationHelper = new NotificationHelper(getApplicationContext());
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                notificationHelper.showNotificationMessage(title, message, timestamp, resultIntent, imageUrl);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }


    }



    /**
     * Asks for permission on the USB device found by UsbPrintersConnections.selectFirstConnected; nothing happens if no device is found
     * or USB is unavailable.
     */
    public void requestUsbPermission() {
        // Only the first connected USB printer is asked for; the permission broadcast later
        // carries this device back in EXTRA_DEVICE.
        UsbConnection usb = UsbPrintersConnections.selectFirstConnected(this);

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usb != null && usbManager != null) {

            // The system sends this broadcast with EXTRA_PERMISSION_GRANTED once permission is
            // decided; request code 0 and no flags mean every request reuses the same
            // PendingIntent.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast
                            (
                                    this, 0,
                                    new Intent("com.android.example.USB_PERMISSION"),
                                    0
                            );
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            // The receiver is registered once, and unregistered when the service is destroyed.
            if (!usbReceiverRegistered) {
                registerReceiver(usbPermissionReceiver, filter);
                usbReceiverRegistered = true;
            }
            usbManager.requestPermission(usb.getDevice(), pendingIntent);
        }

    }

    /**
     * Set on first registration; onDestroy checks it so unregisterReceiver is only called for a
     * registered receiver.
     */
    public boolean usbReceiverRegistered = false;

    @Override
    public void onDestroy() {
        if (usbReceiverRegistered) {
            unregisterReceiver(usbPermissionReceiver);
        }
        super.onDestroy();
    }

    /**
     * Prints the queued texts after a permission answer. A denied answer or a missing device
     * leaves the queue untouched, so the texts wait for the next granted answer.
     */
    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                // Locks on the receiver instance, so two permission results cannot print at the
                // same time, nor a push add texts while they print.
                synchronized (this) {

                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // An empty primary text means nothing is queued, as with a second answer
                        // after the queue was printed, so nothing is printed.
                        if (usbManager != null && usbDevice != null && !ticketPrimary.equals("")){
                            // Open printer address.

                            try {
                                // First print
                                EscPosPrinter printer = new EscPosPrinter(new UsbConnection(usbManager, usbDevice), 203, 48f, 32);



                                //Call method to print for Printer
                                printer.printFormattedText(ticketPrimary);

                                // second copy
                                if (!ticketSecondary.equals("")) {

                                    new EscPosPrinter(new UsbConnection(usbManager, usbDevice), 203, 48f, 32);
                                    printer.printFormattedText(ticketSecondary);
                                }


                            } catch (Exception e) {
                                // A print failure is only shown as a toast; the queue is still
                                // cleared below, so the failed texts are not retried.
                                Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();

                            }
                            // printed once: a later answer prints only the tickets pushed since
                            ticketPrimary = "";
                            ticketSecondary = "";


                        }
                    }

                }
            }
        }
    };

}
