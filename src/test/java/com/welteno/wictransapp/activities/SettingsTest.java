/*
 * Checks the settings screen and the dashboard's USB printer handling, under Robolectric with the
 * USB shadow. The settings screen is reached from the dashboard drawer. It shows the current
 * server and print mode. Saving it either refuses with a list of missing fields or writes the
 * server, print mode and port to the "serveur" preferences. A later MainActivity start then copies
 * these into ApiConfig. The USB test attaches a printer, counts the pending permission requests,
 * grants one and detaches the device, checking ApiConfig after each step. Each test builds its own
 * AppDriver and stops that driver's server afterwards.
 */
package com.welteno.wictransapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.voyage.data.ApiConfig;

import com.google.android.material.navigation.NavigationView;
import com.welteno.wictransapp.AppDriver;
import com.welteno.wictransapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 4 (settings, opened from the drawer) and the dashboard's USB printer permission, attach and detach. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.UsbRecorder.class)
public class SettingsTest {
    /**
     * Rebuilt before every test. The tests read its app context, its server's base URL and its USB
     * helpers.
     */
    private AppDriver driver;

    /**
     * The server must be running before any login, because the first test compares the settings
     * field to its baseUrl.
     */
    @Before
    public void startServer() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stopServer() {
        driver.server.stop();
    }

    /**
     * The settings screen starts out with the driver's server address and Bluetooth mode. A saved
     * change to the address only takes effect on the next MainActivity start, which rebuilds every
     * ApiConfig URL from it.
     */
    @Test
    public void drawerOpensSettingsWhoseServerTheNextStartUses() throws Exception {
        MainActivity main = driver.login("awa", "awa2022");
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Runs the drawer item's action directly, as a tap would, without opening the drawer
        // first.
        nav.getMenu().performIdentifierAction(R.id.nav_parametres, 0);
        ParametresActivity settings = AppDriver.follow(main, ParametresActivity.class);
        assertEquals(driver.server.baseUrl(), settings.serverField.getText().toString());
        assertTrue(settings.bluetoothModeRadio.isChecked());

        String moved = driver.server.baseUrl() + "v2/";
        settings.serverField.setText(moved);
        settings.saveButton.performClick();
        // The start, not the save, is what refreshes ApiConfig, so the asserts are made after it.
        MainActivity next = AppDriver.start(MainActivity.class, null);
        assertEquals(moved, ApiConfig.baseUrl);
        assertEquals(moved + "Connexion", ApiConfig.urlLogin);
        // Dashboard figures arrive asynchronously, so the test polls until the field shows the
        // value served through the new address.
        AppDriver.waitFor(() -> LoginDashboardTest.text(next, R.id.zreccc).equals("19 500"));
    }

    /**
     * In network mode a save needs both an IP address and a port. Each missing one adds its own
     * line to the toast, and a refused save writes nothing to the preferences. A valid network
     * save stores mode 3 and the port as an int. A USB save stores mode 2 and sets
     * ApiConfig.copies to 2.
     */
    @Test
    public void networkModeNeedsAddressAndPortUsbModeSavesTwo() throws Exception {
        SharedPreferences prefs = driver.app.getSharedPreferences("serveur", 0);
        ParametresActivity settings = AppDriver.start(ParametresActivity.class, null);
        settings.networkModeRadio.performClick();
        settings.serverField.setText("http://127.0.0.1:9/other/");
        settings.saveButton.performClick();
        // One message per missing field, each ending in " \n": here both the address and the port
        // are missing.
        assertEquals("Veuillez saisir l'adresse Reseau \nVeuillez saisir le port Reseau \n", AppDriver.lastToast());
        settings.portField.setText("9100");
        settings.saveButton.performClick();
        assertEquals("Veuillez saisir l'adresse Reseau \n", AppDriver.lastToast());
        // The refused saves wrote nothing. The stored server is still the driver's, even though
        // the field already holds the other address, and copies keeps its value of 1.
        assertFalse(prefs.contains("modeimp"));
        assertEquals(driver.server.baseUrl(), prefs.getString("serveur", null));
        assertEquals(1, ApiConfig.copies);

        settings.ipAddressField.setText("127.0.0.1");
        settings.saveButton.performClick();
        assertEquals(3, prefs.getInt("modeimp", 0));
        assertEquals(9100, prefs.getInt("impreseauport", 0));
        assertEquals("http://127.0.0.1:9/other/", prefs.getString("serveur", null));

        settings.usbModeRadio.performClick();
        settings.saveButton.performClick();
        assertEquals(2, prefs.getInt("modeimp", 0));
        assertEquals(2, ApiConfig.copies);
        // A fresh settings screen reads the stored mode back and checks the USB radio.
        assertTrue(AppDriver.start(ParametresActivity.class, null).usbModeRadio.isChecked());
    }

    /**
     * Counts the receivers registered for the USB permission action. The test reads each one as
     * one permission request still waiting for an answer.
     */
    private int permissionListeners() {
        return shadowOf(driver.app).getReceiversForIntent(new Intent("com.android.example.USB_PERMISSION")).size();
    }

    /**
     * Nothing is asked without a device attached. An attach broadcast makes the open dashboard
     * ask, and a new MainActivity start asks again. A grant sets ApiConfig.loggedIn and
     * ApiConfig.usbDevice and shows a toast. A detach broadcast clears loggedIn.
     */
    @Test
    public void usbPrinterAskedGrantedAndDetached() throws Exception {
        driver.login("awa", "awa2022");
        assertEquals(0, permissionListeners()); // no USB printer: nothing asked

        UsbDevice printer = driver.attachUsbPrinter();
        // idle() runs the looper, so the attach broadcast reaches its receivers before the count
        // is read.
        driver.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        AppDriver.idle();
        assertEquals(1, permissionListeners()); // only the dashboard asks, not the start that forwarded to login
        AppDriver.start(MainActivity.class, null); // a start with the printer plugged in asks too
        assertEquals(2, permissionListeners());

        // Answers the pending request. After it, ApiConfig holds the same device, matched by
        // device name.
        driver.grantUsbPermission(printer);
        assertTrue(ApiConfig.loggedIn);
        assertEquals(printer.getDeviceName(), ApiConfig.usbDevice.getDeviceName());
        assertEquals("Imprimante OK", AppDriver.lastToast());

        // The detach carries the same device in EXTRA_DEVICE, and loggedIn drops back to false.
        driver.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        AppDriver.idle();
        assertFalse(ApiConfig.loggedIn);
    }
}
