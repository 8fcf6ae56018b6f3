/*
 * Test helper that runs the app end to end under Robolectric. The constructor clears static
 * session and config state, starts a loopback ApiServer and saves its root as the server setting;
 * login then walks dashboard, login screen, dashboard by following the intents each activity
 * starts. Volley answers arrive on the main looper, so waitFor idles it repeatedly until a
 * condition holds. Printer helpers stand in for a paired Bluetooth printer and an attached USB
 * printer and collect the bytes the app sends.
 */
package com.welteno.wictransapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;

import com.busline.api.ApiServer;
import com.welteno.wictransapp.activities.LoginActivity;
import com.welteno.wictransapp.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Drives the app as a person would: the replacement server runs on loopback, the "serveur"
 * setting points at it, activities start from the intents the app itself sends.
 */
public final class AppDriver {
    /**
     * Loopback server started by the constructor; its baseUrl is what the app reads from the
     * serveur setting.
     */
    public final ApiServer server;
    public final Application app;

    public AppDriver() throws Exception {
        // Static fields survive between tests in one JVM, so each driver clears the base URL, copy
        // count, login flags, session id and token, and the USB recording before starting.
        ApiConfig.baseUrl = "";
        ApiConfig.copies = 1;
        ApiConfig.loggedIn = false;
        ApiConfig.loginResponse = null;
        SessionStore.userId = 0;
        SessionStore.token = null;
        UsbRecorder.received.reset();
        // Port 0 picks a free port.
        server = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // commit saves synchronously, so the setting is in place before any activity starts.
        app.getSharedPreferences("serveur", Context.MODE_PRIVATE).edit().putString("serveur", server.baseUrl()).commit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (Volley answers arrive through it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 15 seconds, then fails with an AssertionError.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first delivers pending main-looper work, Volley responses included, before
            // the condition is checked.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            // Sleeping lets Volley's background threads make progress between polls.
            Thread.sleep(10);
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, and the idle runs the work
        // they posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for, with the intent it sent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws InterruptedException {
        // peek leaves the intent queued; the next line takes it off, so a later follow sees only
        // newer starts.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // An intent for another activity fails at once, naming the class that was started.
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        return start(expected, next);
    }

    /** Starts the app, logs in through the login screen and returns the dashboard it opens. */
    public MainActivity login(String user, String password) throws InterruptedException {
        // Started with no intent; the dashboard is expected to open the login screen first,
        // otherwise follow fails.
        MainActivity first = start(MainActivity.class, null);
        LoginActivity login = follow(first, LoginActivity.class);
        login.usernameField.setText(user);
        login.passwordField.setText(password);
        // The company field always gets the same value; only user and password vary.
        login.societeField.setText("BUSLINE");
        login.loginButton.performClick();
        // After the click the login answer arrives through the looper, and the dashboard the login
        // screen then starts is returned.
        return follow(login, MainActivity.class);
    }

    public static String lastToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Null when no toast has been shown.
        return toast == null ? null : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Pairs a Bluetooth printer (print mode 1); the returned stream collects what it receives. */
    public static ByteArrayOutputStream pairBluetoothPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and the device reported as bonded so the app finds it as the
        // first paired printer.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // The recording stream is set on the shadow of a socket for this device and service UUID.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // This PipedOutputStream is never connected; both write methods are overridden to copy
        // bytes into received instead.
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                received.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                received.write(b, off, len);
            }
        });
        return received;
    }

    public static String text(ByteArrayOutputStream printed) {
        // Printed bytes are decoded as windows-1252 so the output can be searched with plain
        // string checks.
        return new String(printed.toByteArray(), java.nio.charset.Charset.forName("windows-1252"));
    }

    /** Stands for a USB printer's end of the line: records the bulk transfers it receives. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbRecorder extends ShadowUsbDeviceConnection {
        /**
         * Static and shared by every connection; the driver's constructor resets it so each test
         * starts empty.
         */
        public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // Every bulk transfer is recorded and reported as fully sent by returning the
            // requested length.
            received.write(buffer, offset, length);
            return length;
        }
    }

    /** Attaches a USB printer (interface class 7 with a bulk OUT endpoint); needs UsbRecorder as a shadow. */
    public UsbDevice attachUsbPrinter() {
        // Interface 0 of the printer class with one bulk endpoint at address 0x01, whose cleared
        // direction bit makes it OUT, with 64-byte packets.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "maker", "printer", "1",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0";
                    }
                });
        // Passing true registers the device with permission already granted.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Answers the app's USB permission request as the system does when the user grants it. */
    public void grantUsbPermission(UsbDevice device) {
        // The action string must match the one the app's receiver listens for; the extras name the
        // device and a granted answer.
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Idling delivers the broadcast to registered receivers.
        idle();
    }
}
