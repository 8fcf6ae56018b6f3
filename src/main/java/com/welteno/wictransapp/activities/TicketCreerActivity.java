/*
 * Lets the user enter a ticket's customer phone, name, first name and destination before a sale is
 * confirmed. onCreate fills the destination spinner from the "data" array of
 * ApiConfig.loginResponse, binds the fields and wires the QR button to ScannedBarcodeActivity.
 * onActivityResult writes that activity's SCAN_RESULT into the phone field. The save button
 * validates the form, which includes a connected USB printer when ApiConfig.copies is 2, and then
 * asks for confirmation with TicketSaveListener and TicketCancelListener. printText sends text to
 * the Bluetooth or USB printer according to the same mode value.
 */
package com.welteno.wictransapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welteno.wictransapp.R;

import app.lorrinix.listeners.TicketCancelListener;
import app.lorrinix.listeners.TicketSaveListener;
import app.lorrinix.listeners.TicketSpinnerListener;
import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;
import app.voyage.data.TicketReceipt;

import java.util.ArrayList;

import org.json.JSONArray;
import app.print.ticket.util.TicketPrinter;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.usb.UsbConnection;

public class TicketCreerActivity extends AppCompatActivity {

    /**
     * onActivityResult handles both request codes alike; the QR button starts the scanner with
     * qrRequestCode.
     */
    public int scanRequestCode = 123;
    public int qrRequestCode = 12345;
    public static final int defaultFlag;
    public Button returnButton, saveButton;
    public EditText nameField, firstNameField, phoneInputField, phoneField;
    public SessionStore session = new SessionStore();
    public ProgressDialog progressDialog;
    public String voyageId = "", itinerary = "";
    public ImageButton qrCodeButton;
    public Spinner destinationSpinner;
    public TicketReceipt ticketData = new TicketReceipt();
    public ArrayList<String> destinations = new ArrayList<>();

    static {
        defaultFlag = 0;
    }

    public TicketCreerActivity() {
        new ArrayList<>();
    }

    /**
     * The phone field is cleared on any result, then refilled only by an OK result for either
     * request code. A cancel leaves it empty, and the early returns skip the final trace. If data
     * is null, the first getStringExtra throws before the clearing and the catch logs the message,
     * so the field keeps its text.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            System.out.println("**************************");
            System.out.println(requestCode);
            System.out.println(resultCode);
            System.out.println(data.getStringExtra("SCAN_RESULT"));
            System.out.println("**************************");
            phoneField.setText("");
            if (requestCode == scanRequestCode) {
                System.out.println("111111");
                if (resultCode == Activity.RESULT_OK) {
                    System.out.println("222222");
                    String contents = data.getStringExtra("SCAN_RESULT");
                    System.out.println("+++++++++++++++++++++++++++++++++++++++++++++");
                    phoneField.setText(contents);
                    return;
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    return;
                } else {
                    System.out.println("33333");
                }
            } else if (requestCode != qrRequestCode) {
                System.out.println("7777");
                return;
            } else {
                System.out.println("44444");
                if (resultCode == Activity.RESULT_OK) {
                    System.out.println("555555");
                    String contents = data.getStringExtra("SCAN_RESULT");
                    System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
                    phoneField.setText(contents);
                    return;
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    return;
                } else {
                    System.out.println("666666");
                }
            }
            System.out.println("00000000000000000000000000000000000");
        } catch (Exception e) {
            Log.e("TRANSPORTAPP", "erreur scan QR : " + e.getMessage());
        }
    }
    /**
     * Picks the printer from ApiConfig.copies. A value of 1 prints through TicketPrinter. A value
     * of 2 builds an EscPosPrinter on the USB device held in ApiConfig (203 dpi, 48 mm wide, 32
     * characters per line), but only while ApiConfig.loggedIn is true. Any other value prints
     * nothing, and a USB failure is shown as a toast with the exception message.
     */
    public static void printText(TicketCreerActivity ticketActivity, String text) {
        int copies = ApiConfig.copies;

        // Handle Bluetooth printing
        if (copies == 1) {
            TicketPrinter.print(text);
        } else if (copies == 2) {
            // Handle USB printing
            if (ApiConfig.loggedIn) {
                try {
                    new EscPosPrinter(new UsbConnection(ApiConfig.usbManager, ApiConfig.usbDevice), 203, 48.0f, 32).printFormattedText(text);
                } catch (Exception exception) {
                    Toast.makeText(ticketActivity.getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ticketActivity.getApplicationContext(), "Aucune Imprimante USB connectée", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestWindowFeature has to come before setContentView, because it throws once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_ticket_creer);
        this.destinationSpinner = (Spinner) findViewById(R.id.spinnerctivilles);
        // Holds the trip id from the starting intent, or null when the extra is absent.
        this.voyageId = getIntent().getStringExtra("VOYAGE");
        try {
            JSONArray jSONArray = ApiConfig.loginResponse.getJSONArray("data");
            // This placeholder at position 0 is why validation demands a position of at least 1.
            // With three entries in "data", the spinner shows four items and only positions 1 to 3
            // are valid choices.
            this.destinations.add("Selectionner la destination");
            for (int i = 0; i < jSONArray.length(); i++) {
                this.destinations.add(jSONArray.getJSONObject(i).getString("CODE"));
            }
            ArrayAdapter arrayAdapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, this.destinations);
            this.destinationSpinner.setAdapter(arrayAdapter);
            this.destinationSpinner.setOnItemSelectedListener(new TicketSpinnerListener(this));
        } catch (Exception e) {
            // A missing or malformed response leaves the spinner without an adapter.
            // getSelectedItemPosition then gives -1, so saving is refused with the destination
            // message, while the bindings below still run because they sit outside this try.
            System.out.println(e.getMessage());
        }
        this.qrCodeButton = (ImageButton) findViewById(R.id.tiibqrcode);
        this.phoneField = (EditText) findViewById(R.id.tiztel);
        this.returnButton = (Button) findViewById(R.id.bttirechti);
        this.nameField = (EditText) findViewById(R.id.tiznom);
        this.firstNameField = (EditText) findViewById(R.id.tizpren);
        // phoneInputField and phoneField are bound to the same view, so a scanned value put into
        // phoneField is what the save check reads.
        this.phoneInputField = (EditText) findViewById(R.id.tiztel);
        this.saveButton = (Button) findViewById(R.id.bttienreg);
        this.qrCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(TicketCreerActivity.this.getApplicationContext(), ScannedBarcodeActivity.class);
                intent.putExtra("SCAN_MODE", "SCAN_MODE");
                TicketCreerActivity.this.startActivityForResult(intent, qrRequestCode);


            };

        });
        this.returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        this.phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });
        // Each failed check appends one line to str, and an empty str means the form is valid. For
        // example, a blank name with the destination still at the placeholder gives two lines in
        // the error dialog and no confirmation.
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String str = "";
                if (TicketCreerActivity.this.phoneInputField.getText() == null || TicketCreerActivity.this.phoneInputField.getText().toString().isEmpty()) {
                    str = str + "Veuillez saisir le numero de telephone du client \n";
                }
                if (TicketCreerActivity.this.nameField.getText() == null || TicketCreerActivity.this.nameField.getText().toString().isEmpty()) {
                    str = str + "Veuillez saisir le nom du client \n";
                }
                try {
                    if (TicketCreerActivity.this.destinationSpinner.getSelectedItemPosition() < 1) {
                        str = str + "Veuillez selectionner la destination \n";
                    }
                } catch (Exception unused) {
                }
                int copies = ApiConfig.copies;
                 // In USB mode a sale is refused while ApiConfig.loggedIn is false, the same flag
                 // printText checks before printing over USB.
                 if (copies == 2) {
                    if (!ApiConfig.loggedIn) str = str + "Aucune imprimante USB Connectée \n";
                }

                if (str.equals("")) {
                    System.out.println(ApiConfig.urlSellTicket);
                    AlertDialog.Builder builder = new AlertDialog.Builder(TicketCreerActivity.this);
                    builder.setTitle("Confirmation d'enregistrement de Ticket");
                    StringBuilder sb = new StringBuilder();
                    sb.append("Tel: ");
                    sb.append(TicketCreerActivity.this.phoneInputField.getText());
                    sb.append("\nNom: ");
                    sb.append(TicketCreerActivity.this.nameField.getText());
                    sb.append("\nPrenom: ");
                    sb.append(TicketCreerActivity.this.firstNameField.getText());
                    sb.append("\n");
                    builder.setMessage(sb.toString());
                    builder.setPositiveButton("OUI", new TicketSaveListener(TicketCreerActivity.this));
                    builder.setNegativeButton("NON", new TicketCancelListener(TicketCreerActivity.this));
                    builder.create().show();
                    // Returning here limits the error dialog below to the invalid case.
                    return;
                }
                new AlertDialog.Builder(TicketCreerActivity.this).setTitle("Erreur").setMessage(str).setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }
}
