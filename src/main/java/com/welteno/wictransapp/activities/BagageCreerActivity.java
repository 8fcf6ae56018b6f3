/*
 * Screen for registering a baggage against a ticket for the voyage named in the starting Intent. A
 * scan button launches ScannedBarcodeActivity, and onActivityResult puts the scanned text into the
 * ticket field. The refresh button, or the ticket field losing focus, runs refreshForm, which
 * clears the lookup fields and posts a Volley request whose listeners receive the activity itself.
 * Both register buttons go through confirmRegistration, which checks the printer setting in
 * ApiConfig and baggageUid before asking for confirmation. printTicket sends receipt text to one
 * of two printers chosen by ApiConfig.copies.
 */
package com.welteno.wictransapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welteno.wictransapp.R;

import app.lorrinix.listeners.BagageCancelListener;
import app.lorrinix.listeners.BagageErrorListener;
import app.lorrinix.listeners.BagageLookupResponseListener;
import app.lorrinix.listeners.BagageRequest;
import app.lorrinix.listeners.BagageSaveListener;
import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;
import app.voyage.data.VoyageReceipt;
import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import app.print.ticket.util.TicketPrinter;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.usb.UsbConnection;

public class BagageCreerActivity extends AppCompatActivity {
    public ImageButton qrCodeButton;
    public Button refreshButton;
    public Button registerButton;
    public Button registerButton2;
    public EditText ticketNumberInput;
    public EditText itineraryInput;
    public EditText nameInput;
    public EditText amountInput;
    public EditText valueInput;
    public EditText contentInput;
    /**
     * The scan button starts ScannedBarcodeActivity with barcodeRequestCode; onActivityResult
     * handles both codes the same way.
     */
    public int scanRequestCode = 123;
    public int barcodeRequestCode = 12345;
    public SessionStore session = new SessionStore();
    public ProgressDialog progressDialog;
    public String voyageId = "";
    public String baggageUid = "";
    public VoyageReceipt baggageData = new VoyageReceipt();
    /**
     * Cleared by refreshForm before each lookup.
     */
    public String ticketUid = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("**************************");
        System.out.println(requestCode);
        System.out.println(resultCode);
        System.out.println(data != null ? data.getStringExtra("SCAN_RESULT") : null);
        System.out.println("**************************");


        // The ticket field is cleared only for a scan that brings a result; a cancelled scan
        // keeps what was typed.
        if (resultCode == Activity.RESULT_OK) this.ticketNumberInput.setText("");
        // The clear above runs before the request code is checked, so a RESULT_OK for any request
        // code empties the ticket field.
        if (requestCode == this.scanRequestCode) {
            System.out.println("111111");
            if (resultCode == Activity.RESULT_OK) {
                System.out.println("222222");
                // getStringExtra returns null when no SCAN_RESULT is supplied, and setText treats
                // null as empty.
                String contents = data.getStringExtra("SCAN_RESULT");
                System.out.println("+++++++++++++++++++++++++++++++++++++++++++++");
                this.ticketNumberInput.setText(contents);
                return;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                System.out.println("33333");
            } else {
                return;
            }


        } else if (requestCode == this.barcodeRequestCode) {
            System.out.println("44444");
            if (resultCode == Activity.RESULT_OK) {
                System.out.println("555555");
                String contents = data.getStringExtra("SCAN_RESULT");
                System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
                this.ticketNumberInput.setText(contents);
                return;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                System.out.println("666666");
            } else {
                return;
            }

        } else {
            // Unknown request codes are only logged.
            System.out.println("7777");
            return;
        }
        System.out.println("00000000000000000000000000000000000");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which comes two lines later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_bagage_creer);
        qrCodeButton = (ImageButton) findViewById(R.id.bgibqrcode);
        this.ticketNumberInput = (EditText) findViewById(R.id.bgznumticket);
        this.refreshButton = (Button) findViewById(R.id.btbgrechti);
        this.itineraryInput = (EditText) findViewById(R.id.bgziti);
        this.nameInput = (EditText) findViewById(R.id.bgznom);
        this.amountInput = (EditText) findViewById(R.id.bgzmontant);
        this.valueInput = (EditText) findViewById(R.id.bgzvaleur);
        this.contentInput = (EditText) findViewById(R.id.bgzcontenu);
        this.registerButton = (Button) findViewById(R.id.btbgenreg);
        this.registerButton2 = (Button) findViewById(R.id.btbgenreg2);
        this.session.load(getApplicationContext());
        // This is null when the starting Intent carries no VOYAGE extra.
        this.voyageId = getIntent().getStringExtra("VOYAGE");

        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ScannedBarcodeActivity.class);
                // The result returns to onActivityResult under barcodeRequestCode.
                intent.putExtra("SCAN_MODE", "SCAN_MODE");
                startActivityForResult(intent, barcodeRequestCode);


            }
        });

        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BagageCreerActivity.refreshForm(BagageCreerActivity.this);
            }
        });
        // Leaving the ticket field runs the same lookup as the refresh button.
        this.ticketNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    BagageCreerActivity.refreshForm(BagageCreerActivity.this);
            }
        });
        // Both register buttons lead to the same confirmation.
        this.registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BagageCreerActivity.confirmRegistration(BagageCreerActivity.this);
            }
        });
        this.registerButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BagageCreerActivity.confirmRegistration(BagageCreerActivity.this);
            }
        });
    }

    /**
     * ApiConfig.copies picks the print path: 1 calls TicketPrinter.print, and 2 uses the USB printer
     * only while loggedIn. Any other value prints nothing.
     */
    public static void printTicket(BagageCreerActivity activity, String data) {
        try {
            String errorMessage = null;

            if (ApiConfig.copies == 1) {
                TicketPrinter.print(data);

            } else if (ApiConfig.copies == 2) {
                if (ApiConfig.loggedIn) {
                    try {
                        // EscPosPrinter's arguments are the printer resolution in dpi (203), paper
                        // width in millimetres (48) and characters per line (32).
                        EscPosPrinter printer = new EscPosPrinter(new UsbConnection(ApiConfig.usbManager, ApiConfig.usbDevice), 203, 48, 32);
                        printer.printFormattedText(data);
                        // A successful print returns before the Toast below. Otherwise the Toast
                        // shows the exception message or the missing-printer message.
                        return;
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                    }
                } else {
                    errorMessage = "Aucune Imprimante USB connectée";

                }
                Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());

        }
    }


    public static void refreshForm(com.welteno.wictransapp.activities.BagageCreerActivity activity) {
        System.out.println(ApiConfig.debugTag);
        // These are cleared before the request is sent, so a failed lookup leaves them blank
        // rather than showing the previous ticket.
        activity.ticketUid = "";
        activity.itineraryInput.setText("");
        activity.nameInput.setText("");
        String urlFragment = ApiConfig.urlSearchTicket;

        // The POST runs asynchronously. Responses go to BagageLookupResponseListener and failures
        // to BagageErrorListener, both built with this activity. Each call creates a new request
        // queue.
        BagageRequest request = new BagageRequest(activity, Request.Method.POST, urlFragment,
                new BagageLookupResponseListener(activity),
                new BagageErrorListener(activity));
        Volley.newRequestQueue(activity).add(request);
    }

    public static void confirmRegistration(com.welteno.wictransapp.activities.BagageCreerActivity activity) {
        String errorMessage = "";

        // This mirrors printTicket's printer check. With copies 2 and loggedIn false, the user is
        // told no USB printer is connected. With any other copies value, no check applies.
        if (ApiConfig.copies == 1) {
            errorMessage = "";
        } else if (ApiConfig.copies == 2) {
            if (!ApiConfig.loggedIn) {
                errorMessage = "Aucune Imprimante USB connectée";
            }
        }

        if (errorMessage.equals("")) {
            // Registration is offered only while baggageUid is empty.
            if (activity.baggageUid.equals("")) {
                System.out.println(ApiConfig.debugTag);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                alertBuilder.setTitle("Confirmation d'enregistrement de Bagage");
                // The dialog repeats the amount and content for the user to confirm. OUI hands the
                // activity to BagageSaveListener and NON to BagageCancelListener.
                String fullMessage = "Montant: " + activity.amountInput.getText() + "\n" +
                        "Contenu: " + activity.contentInput.getText();
                alertBuilder.setMessage(fullMessage);
                alertBuilder.setPositiveButton("OUI", new BagageSaveListener(activity));
                alertBuilder.setNegativeButton("NON", new BagageCancelListener(activity));

                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            } else {
                // Shown when baggageUid is already set, so the same receipt is not registered
                // twice.
                Toast toast = Toast.makeText(activity.getApplicationContext(), "Ce reçu a déjà été imprimé", Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
