/*
 * Hosts the ticket sale page, a bundled HTML asset loaded into a WebView with the session token,
 * login, point of sale and API base URL as query parameters, and prints what that page sends back.
 * The page calls JsBridge, exposed as "jsinterface", whose ImprimerTicket passes a JSON ticket to
 * handleTicketJson. In USB mode that method buffers the text and asks for USB permission;
 * otherwise it prints at once through TicketPrinter. usbPermissionReceiver then prints the
 * buffered text on the granted device and empties the buffers, with ticketText and
 * duplicateTicketText shared by both paths under a lock on the receiver.
 */
package com.welteno.wictransapp.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import com.welteno.wictransapp.R;

import app.print.ticket.util.TicketPrinter;
import app.voyage.data.ApiConfig;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import app.voyage.data.SessionStore;
import app.voyage.data.TicketReceipt;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketVenteActivity extends AppCompatActivity {


    public WebView webView;
    public String ticketUrl;
    {
        new SessionStore();
    }
    /**
     * Pending USB output: ticketText collects each ticket's print text and duplicateTicketText its
     * QR label text, until a granted permission prints and clears them.
     */
    public String ticketText = "", duplicateTicketText = "" ;


    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        requestWindowFeature(1);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_webview);
        webView = (WebView)findViewById(R.id.webview);
        new SessionStore();
        Intent i = getIntent();
        ticketUrl = "https://tickets.example/Ticket/ticket2.html?token=" + URLEncoder.encode(SessionStore.token) + "&login="+URLEncoder.encode(SessionStore.login)+"&agence="+URLEncoder.encode(SessionStore.position) ;
        WebViewAssetLoader.Builder landingPagePrefixesList = new WebViewAssetLoader.Builder().setDomain("appassets.androidplatform.net");
        WebViewAssetLoader.AssetsPathHandler assetDirHandler = new WebViewAssetLoader.AssetsPathHandler(this);
        landingPagePrefixesList.addPathHandler("/assets/", assetDirHandler);
        WebViewAssetLoader.ResourcesPathHandler resDirHandler = new WebViewAssetLoader.ResourcesPathHandler(this);
        landingPagePrefixesList.addPathHandler("/res/", resDirHandler).build();
        // URLEncoder.encode keeps characters such as & or = in the session values from being read
        // as query separators.
        ticketUrl = "file:///android_asset/ticket.html?token=" + URLEncoder.encode(SessionStore.token) + "&login="+URLEncoder.encode(SessionStore.login)+"&pos="+URLEncoder.encode(SessionStore.position)+"&api="+URLEncoder.encode(ApiConfig.baseUrl) ;
        webView.loadUrl(ticketUrl);
        android.webkit.WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The page comes from a file URL, and universal access lets its scripts reach other
        // origins, such as the API base URL passed in the query.
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.addJavascriptInterface(new JsBridge(),"jsinterface");
        // This subclass runs the base class checks for quit, asset pages and everything else, and
        // returns true in every case, so the WebView never loads a URL on its own.
        webView.setWebViewClient(new TicketWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                return true;
            }
        });



    }

    public class TicketWebViewClient extends WebViewClient {
        @JavascriptInterface
        public void ImprimerTicket(String result) {
            TicketPrinter.print(result);
            Log.i("Transportapp", "onSumResult result=" + result);

        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError webResourceError) {
            super.onReceivedError(webView, request, webResourceError);

            // Any load error replaces the page with the bundled error page.
            webView.loadUrl("file:///android_asset/erreur.html");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The page closes this screen by navigating to this pseudo URL.
            if (url.equals("http://quit")) {
                finish();
                return true;
            } else if (url.startsWith("file:///android_asset/") && !Uri.decode(url).contains("..")) {
                view.loadUrl(url);
                return true;
            } else {
                // other pages never get the print bridge nor the file access of the app's pages
                return true;
            }

        }

    }

    public class JsBridge {
        /**
         * The page's script calls this on a WebView background thread rather than the UI thread.
         * Parse and print failures are logged together with the raw result.
         */
        @JavascriptInterface
        public void ImprimerTicket(String result) {
            try {
                JSONObject ticketJSON = new JSONObject(result);
                handleTicketJson(TicketVenteActivity.this, ticketJSON);
            } catch (Exception e) {
                Log.i("Transportapp", e.getMessage());
                Log.i("Transportapp", "onSumResult result=" + result);
            }

        }
        @JavascriptInterface
        public void onSumResult(int result) {
            Log.i("Transportapp", "onSumResult result=" + result);
        }
        @JavascriptInterface
        public void toastMessage(String message) {

            Toast.makeText(getApplicationContext(), message, android.widget.Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The JSON must hold the ticket under the key "ticket", and TicketReceipt parses it into two
     * texts, the ticket and its QR label. In mode 2 both are appended to the pending buffers under
     * the receiver lock, followed by a permission request; in any other mode both go to
     * TicketPrinter in one call. A missing "ticket" key raises a JSONException that is shown to
     * the user as a message.
     */
    public static void handleTicketJson(TicketVenteActivity activity, JSONObject passedTicketJSON) {
        Log.e("TRANSPORTAPP", "Retour JSON: " + passedTicketJSON.toString());
        final String BEGIN_TAG = "ticket";
        try {
            // -------------   pointe sur le ticket -----------------------------------------------------------------
            System.out.println("@@////////////////////");
            JSONObject ticketElementJSON = passedTicketJSON.getJSONObject(BEGIN_TAG);
            ApiConfig ticketPrinter = new ApiConfig();
            System.out.println("@@////////////////////");
            // -------------------------------------------------------------------------------------------------------
            System.out.println("--////////////////////");
            TicketReceipt t = new TicketReceipt();
            t.parseTicket(ticketElementJSON);
            if (ApiConfig.copies == 2) {
                // The receiver's onReceive locks on itself, which is the same object as this
                // field, so appending here cannot interleave with its print-and-clear. For
                // example, two tickets sold before the permission answer both sit in ticketText
                // and print together.
                synchronized (activity.usbPermissionReceiver) {
                    activity.ticketText += t.buildPrintText();
                    activity.duplicateTicketText += t.buildQrLabelText();
                }
                activity.requestUsbPermission();
            } else {
                TicketPrinter.print(new String[]{t.buildPrintText(), t.buildQrLabelText()}, activity.getApplicationContext());
            }
        } catch (JSONException je) {
            Log.e("TRANSPORTAPP", "Json Exception: " + je.getMessage());
            TicketPrinter.showMessage(activity.getApplicationContext(), "Erreur JSON Exception " + je.getMessage());
        } catch (Exception e) {
            Log.e("TRANSPORTAPP", "Exception: " + e.getMessage());
            TicketPrinter.showMessage(activity.getApplicationContext(), "Erreur Exception " + e.getMessage());
        }
    }

    public boolean usbReceiverRegistered = false;

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which is why the flag is checked.
        if (usbReceiverRegistered) {
            unregisterReceiver(usbPermissionReceiver);
        }
        super.onDestroy();
    }

    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {
                synchronized (this) {
                    UsbManager usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // If permission is denied, nothing is printed or cleared, so the buffered
                    // tickets wait for the next granted answer.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // The buffers are emptied after this block even when printing threw, so a
                        // ticket whose printing failed is not printed again later.
                        if (usbManager != null && usbDevice != null && !ticketText.equals("")) {
                            try {
                                EscPosPrinter iPrinter = new EscPosPrinter(
                                        new UsbConnection(usbManager, usbDevice), 203, 48f, 32
                                );
                                iPrinter.printFormattedText(ticketText);
                                if (!duplicateTicketText.equals("")) {
                                    new EscPosPrinter(
                                            new UsbConnection(usbManager, usbDevice), 203, 48f, 32
                                    );
                                    // The label text goes out through the same printer object as
                                    // the ticket.
                                    iPrinter.printFormattedText(duplicateTicketText);
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            // printed once: a later answer prints only tickets sold after this one
                            ticketText = "";
                            duplicateTicketText = "";
                        }
                    }
                }
            }
        }
    };

    /**
     * Asks permission for the first connected USB printer. If none is found, nothing is requested
     * and the buffered text stays for a later sale. The receiver is registered only once, on the
     * first request, and the system's answer arrives as the USB_PERMISSION broadcast it listens
     * for.
     */
    public void requestUsbPermission() {
        UsbConnection usbConn = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) getSystemService(this.USB_SERVICE);
        if (usbConn != null && usbManager != null) {
// Getting permissions to USB custom device
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            if (!usbReceiverRegistered) {
                registerReceiver(usbPermissionReceiver, filter);
                usbReceiverRegistered = true;
            }
            usbManager.requestPermission(usbConn.getDevice(), pi);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Handle the back button
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            //Check if the key event was the Back button and if there's history
            if(webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            // After finish, the event still goes on to the default handler below.
            finish();
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }

}
