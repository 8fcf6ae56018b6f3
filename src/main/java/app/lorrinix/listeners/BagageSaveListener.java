/*
 * Saves a baggage record when its dialog button is clicked: a cancelable progress dialog is shown,
 * the form is POSTed to ApiConfig.urlCreateBaggage, and an "OK" JSON reply stores the baggage uid,
 * parses "data" into baggageData and prints the receipt built from it. Both the success and the
 * error callbacks dismiss the progress dialog first. The parameters, including ticketUid, which
 * BagageLookupResponseListener fills after a successful lookup, are read from the activity when
 * Volley builds the body, after onClick has returned.
 */
package app.lorrinix.listeners;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.welteno.wictransapp.activities.BagageCreerActivity;

import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;

public class BagageSaveListener implements DialogInterface.OnClickListener {
    public final BagageCreerActivity activity;

    public BagageSaveListener(final BagageCreerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Kept on the activity so the callbacks, which run later on the main thread, can reach it
        // to dismiss it.
        this.activity.progressDialog = new ProgressDialog(this.activity);
        this.activity.progressDialog.setMessage("Veuillez patienter, Enregistrement du Bagage en cours, Chargement en cours !");
        // Cancelling the dialog only hides it; the request is not tied to it and still completes.
        this.activity.progressDialog.setCancelable(true);
        this.activity.progressDialog.show();
        // An anonymous StringRequest subclass so getParams can read the activity's inputs; raw
        // listener types mean the response arrives as Object.
        final com.android.volley.Request request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, ApiConfig.urlCreateBaggage, new Response.Listener() {
            @Override
            public void onResponse(final Object response) {
                final String body = (String)response;
                // Dismissed before parsing, so it closes whatever the reply contains.
                BagageSaveListener.this.activity.progressDialog.dismiss();
                System.out.println("/////////////");
                System.out.println(body);
                System.out.println("------------");
                try {
                    final JSONObject json = new JSONObject(body);
                    if (json.getString("res").equals("OK")) {
                        BagageSaveListener.this.activity.baggageUid = json.getString("uid");
                        // The value is discarded, but getString still throws when "num" is absent,
                        // which sends the flow to the generic error toast.
                        json.getString("num");
                        final JSONObject data = json.getJSONObject("data");
                        // Parsing must come before buildReceipt, since the receipt text is built
                        // from the parsed baggage data.
                        BagageSaveListener.this.activity.baggageData.parseVoyage(data);
                        final BagageCreerActivity bagageCreerActivity = BagageSaveListener.this.activity;
                        BagageCreerActivity.printTicket(bagageCreerActivity, bagageCreerActivity.baggageData.buildReceipt());
                    }
                    else {
                        Toast.makeText(BagageSaveListener.this.activity.getApplicationContext(), json.getString("erreur"), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    System.out.println(e.getMessage());
                    Toast.makeText(BagageSaveListener.this.activity.getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Network failures and timeouts land here; the message shown is Volley's, which
                // may be empty.
                BagageSaveListener.this.activity.progressDialog.dismiss();
                Toast.makeText(BagageSaveListener.this.activity.getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                // Every value is read at send time from the inputs; amount and value go as typed
                // text, with no numeric check here.
                final Map<String, String> params = new HashMap<String, String>();
                params.put("token", SessionStore.token);
                params.put("numticket", BagageSaveListener.this.activity.ticketNumberInput.getText().toString());
                params.put("voyage", BagageSaveListener.this.activity.voyageId);
                params.put("uidticket", BagageSaveListener.this.activity.ticketUid);
                params.put("contenu", BagageSaveListener.this.activity.contentInput.getText().toString());
                params.put("montant", BagageSaveListener.this.activity.amountInput.getText().toString());
                params.put("nom", BagageSaveListener.this.activity.nameInput.getText().toString());
                params.put("itineraire", BagageSaveListener.this.activity.itineraryInput.getText().toString());
                params.put("valeur", BagageSaveListener.this.activity.valueInput.getText().toString());
                return params;
            }
        };
        // A fresh queue is created and started for each click.
        final RequestQueue queue = Volley.newRequestQueue(this.activity);
        // 10 s timeout, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        queue.add(request);
    }
}
