/*
 * Sells a ticket when its dialog button is clicked: a cancelable progress dialog is shown, the
 * passenger fields are POSTed to ApiConfig.urlSellTicket, and an "OK" JSON reply has its "data"
 * parsed into ticketData, whose print text is then printed. Both callbacks dismiss the progress
 * dialog before anything else. The itinerary sent is the "position-destination" string
 * TicketSpinnerListener stores on the activity, read with the other fields when Volley builds the
 * body.
 */
package app.lorrinix.listeners;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.welteno.wictransapp.activities.TicketCreerActivity;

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

public class TicketSaveListener implements DialogInterface.OnClickListener {
    public final TicketCreerActivity activity;

    public TicketSaveListener(final TicketCreerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Kept on the activity so the callbacks, which run later on the main thread, can reach and
        // dismiss it.
        this.activity.progressDialog = new ProgressDialog(this.activity);
        this.activity.progressDialog.setMessage("Veuillez patienter, Enregistrement du Ticket en cours, Chargement en cours !");
        // Cancelling the dialog only hides it; the request still runs to its end.
        this.activity.progressDialog.setCancelable(true);
        this.activity.progressDialog.show();
        // An anonymous StringRequest subclass so getParams can read the activity's fields when the
        // body is built.
        final com.android.volley.Request request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, ApiConfig.urlSellTicket, new Response.Listener() {
            @Override
            public void onResponse(final Object response) {
                final String body = (String)response;
                // Dismissed before parsing, so it closes whatever the reply contains.
                TicketSaveListener.this.activity.progressDialog.dismiss();
                System.out.println("/////////////");
                System.out.println(body);
                System.out.println("------------");
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getString("res").equals("OK")) {
                        // Both values are discarded, but getString throws when either key is
                        // absent, which leads to the generic error toast.
                        json.getString("uid");
                        json.getString("num");
                        JSONObject data = json.getJSONObject("data");
                        // Parsing must come before buildPrintText, which builds the text from the
                        // parsed ticket.
                        TicketSaveListener.this.activity.ticketData.parseTicket(data);
                        TicketCreerActivity.printText(TicketSaveListener.this.activity, TicketSaveListener.this.activity.ticketData.buildPrintText());
                    } else {
                        Toast.makeText(TicketSaveListener.this.activity.getApplicationContext(), json.getString("erreur"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    Toast.makeText(TicketSaveListener.this.activity.getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Timeouts and network failures end here with Volley's message, which may be
                // empty.
                TicketSaveListener.this.activity.progressDialog.dismiss();
                Toast.makeText(TicketSaveListener.this.activity.getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<String, String>();
                // Name fields and phone are sent as typed, with no check for empty text.
                params.put("token", SessionStore.token);
                params.put("voyage", TicketSaveListener.this.activity.voyageId);
                params.put("agence", TicketSaveListener.this.activity.nameField.getText().toString());
                params.put("nom", TicketSaveListener.this.activity.nameField.getText().toString());
                params.put("prenom", TicketSaveListener.this.activity.firstNameField.getText().toString());
                params.put("tel", TicketSaveListener.this.activity.phoneInputField.getText().toString());
                // itinerary is set by the spinner listener and stays empty if no choice was
                // made.
                params.put("itineraire", TicketSaveListener.this.activity.itinerary);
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
