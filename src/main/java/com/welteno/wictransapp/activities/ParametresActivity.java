/*
 * Lets the user set a server address and choose one of three print modes. These are stored in the
 * private SharedPreferences file "serveur" under "serveur" and "modeimp", plus "impreseauip" and
 * "impreseauport" for the network mode. onCreate reads these keys back into the form. The save
 * button's listener writes them and mirrors the chosen mode into the static ApiConfig.copies,
 * where the printing code reads it: 1 for the Bluetooth radio, 2 for USB and 3 for network.
 */
package com.welteno.wictransapp.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.welteno.wictransapp.R;

import app.voyage.data.ApiConfig;

public class ParametresActivity extends AppCompatActivity {
    public EditText serverField, portField, ipAddressField;
    public RadioButton usbModeRadio, bluetoothModeRadio, networkModeRadio;
    public Button saveButton;
    public ApiConfig printerSettings = new ApiConfig();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setContentView(R.layout.parametres_cos);
       saveButton = (Button)findViewById(R.id.btnEnreg);
       serverField = (EditText)findViewById(R.id.zserveur);
       usbModeRadio = (RadioButton)findViewById(R.id.radiomodeimpusb);
       bluetoothModeRadio = (RadioButton)findViewById(R.id.radiomodeimpbt);
       networkModeRadio = (RadioButton)findViewById(R.id.radiomodeimpreseau);
       ipAddressField = (EditText)findViewById(R.id.impadresse);
       portField = (EditText)findViewById(R.id.impport);
        SharedPreferences settings =getSharedPreferences("serveur", 0);
        // The null default tells a missing key apart from a stored value, so with nothing saved
        // the field keeps the layout's text.
        if (settings.getString("serveur", null) != null) {
            String serverAddress = settings.getString("serveur", "");
            serverField.setText(serverAddress);
        }
       int printMode = 1;
        // getInt throws if the key holds a value that is not an int; the catch then keeps mode 1.
        try {
            printMode = settings.getInt("modeimp", 1);
        } catch(Exception e) {

        }
        // Any mode other than 2 or 3 falls to Bluetooth, so a stored 1, or a missing key read as
        // 1, checks the Bluetooth radio.
        if (printMode == 2) {
            usbModeRadio.setChecked(true);
        } else if (printMode == 3) {
            networkModeRadio.setChecked(true);
            try {
                String ipAddress = settings.getString("impreseauip", "");
                ipAddressField.setText(ipAddress);
                int port = settings.getInt("impreseauport", 0);
                // A stored port of 0, which is also the default when the key is absent, leaves the
                // port field empty.
                if (port > 0) portField.setText(String.valueOf(port));
            } catch(Exception e) {
            }
        } else {
            bluetoothModeRadio.setChecked(true);
        }
         saveButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 int length = serverField.getText().length();
                 SharedPreferences settings = getSharedPreferences("serveur", 0);
                 SharedPreferences.Editor editor = settings.edit();
                 // The server is only put into the editor here and reaches storage only through
                 // one of the commits below. A network save rejected for a blank address or port
                 // therefore keeps the old server as well.
                 editor.putString("serveur", serverField.getText().toString());
                  if (bluetoothModeRadio.isChecked()) {
                      editor.putInt("modeimp", 1);
                      editor.commit();
                      ApiConfig.copies = 1;
                  }
                  if (usbModeRadio.isChecked()) {
                      editor.putInt("modeimp", 2);
                      editor.commit();
                      ApiConfig.copies = 2;
                  }
                 // Saving the network mode needs both an address and a port, and each blank one
                 // adds a line to the message. For example, with both blank the toast shows two
                 // lines and nothing is stored.
                 if (networkModeRadio.isChecked()) {
                      String errorMessage = "";
                     if (ipAddressField.getText() == null || ipAddressField.getText().toString().isEmpty()) {
                         errorMessage = "Veuillez saisir l'adresse Reseau \n";
                     }
                     if (portField.getText() == null || portField.getText().toString().isEmpty()) {
                         errorMessage += "Veuillez saisir le port Reseau \n";
                     }
                     if (!errorMessage.equals("")) {
                         android.widget.Toast.makeText(getApplicationContext(), errorMessage, android.widget.Toast.LENGTH_LONG).show();
                     } else {
                         editor.putInt("modeimp", 3);
                         editor.putString("impreseauip", ipAddressField.getText().toString());
                         editor.putInt("impreseauport", Integer.valueOf(portField.getText().toString()));
                         editor.commit();
                         ApiConfig.copies = 3;
                         ipAddressField.getText().toString();
                         Integer.valueOf(portField.getText().toString()).intValue();
                     }
                  }

             }
         });

    }
}
