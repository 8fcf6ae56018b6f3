/*
 * Loads a daily summary of entries for the session's agent and lets the user view or print it.
 * loadCourriers posts the date shown in the read-only date field, plus the session token, to the
 * courier endpoint. It stores the parsed JSON reply and writes its total into a label using French
 * number formatting. Four buttons reuse that stored reply: two build HTML tables from its data or
 * recapvoy arrays and open them in WebviewActivity, and two build ticket markup from the same
 * arrays for TicketPrinter.print. A fifth button reloads.
 */
package com.welteno.wictransapp.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welteno.wictransapp.R;

import app.print.ticket.util.TicketPrinter;
import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.toolbox.Volley;

/**
 * Screen state lives in public fields shared by the click listeners created in onCreate and by the
 * Volley callbacks in loadCourriers, and both run on the main thread.
 */
public class CourriersGererActivity extends AppCompatActivity {

    /**
     * Supplies login, position, company and token, each read at the moment a line uses it.
     */
    public SessionStore settings = new SessionStore();

    /**
     * loadCourriers replaces this with a new dialog on each call, and whichever Volley callback
     * fires dismisses it.
     */
    public ProgressDialog progressDialog;

    public EditText dateField;
    public DatePickerDialog datePicker;
    /**
     * Date printed on tickets. onCreate sets it to today in dd/MM/yyyy form, and each successfully
     * parsed reply overwrites it with the field's text, so a date picked but not yet loaded never
     * reaches a ticket.
     */
    public String date;
    public TextView agentView;
    public TextView totalView;
    /**
     * Used only for the total label, giving French digit grouping, e.g. 12500 is shown as 12 500
     * with a space-like separator.
     */
    public NumberFormat amountFormat;
    public static final int  DEFAULT_INDEX=  0;
    /**
     * Last successfully parsed reply; the handlers read its total, data and recapvoy keys.
     */
    public JSONObject response;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_courrier_gerer);

        amountFormat = NumberFormat.getNumberInstance(Locale.FRENCH);

        // init views
        agentView = findViewById(R.id.zgbgagent);
        totalView = findViewById(R.id.zgbgrecette);

        dateField = findViewById(R.id.zgbgdate);

        // The agent label comes straight from the session and does not wait for the reply.
        agentView.setText(settings.login);


        try {
            String position = settings.position;
            // always throws; the screen setup runs in the catch block
            throw null;
        } catch (Exception e) {
            System.out.println("**************");
            System.out.println(settings.login);
            System.out.println(settings.position);
            System.out.println("**************");
            // This pattern pads day and month to two digits, but text later set by the picker is
            // not padded.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

            try {
                date =   dateFormat.format(new Date());
            } catch (Exception e1) {
                date = "";
            }

            dateField.setText(date );
            // TYPE_NULL keeps the soft keyboard away, so the text changes only through the picker
            // set up below.
            dateField.setInputType(InputType.TYPE_NULL);

            dateField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Obtenir la date actuelle
                    final Calendar c = Calendar.getInstance();
                    int jour = c.get(Calendar.DAY_OF_MONTH);
                    int mois = c.get(Calendar.MONTH);
                    int annee = c.get(Calendar.YEAR);

                    // Afficher le DatePicker
                    datePicker = new DatePickerDialog(CourriersGererActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Formatter la date sélectionnée
                                    String dateSelectionnee = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                                    // Mettre à jour le texte de l'EditText
                                    dateField.setText(dateSelectionnee);
                                }
                            }, annee, mois, jour);
                    datePicker.show();
                }
            });



            // Called before the buttons are wired, which is harmless because Volley delivers the
            // reply on the main thread only after onCreate has returned.
            loadCourriers();


            // Liste des courriers
            Button btaffliste = findViewById(R.id.btaffliste);
            btaffliste.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONArray jdata;
                    try {
                        // A reply without a data array, or a null response before any load has
                        // parsed, ends in the catch below with only a toast.
                        jdata = response.getJSONArray("data");
                        String contenu = "";
                        contenu += "<h1>Liste des Courriers</h1>";
                        contenu += "<table width='100%' border=1>";
                        contenu += "<tr>";
                        contenu += "<td>Date</td>";
                        contenu += "<td>No </td>";
                        contenu += "<td>Montant</td>";
                        contenu += "</tr>";
                        for (int i = 0; i < jdata.length(); i++) {
                            JSONObject cinfo = jdata.getJSONObject(i);
                            contenu += "<tr>";
                            // Every field of every entry must be present, because getString throws
                            // on a missing key. When that happens, the whole list is dropped with
                            // an error message and nothing opens.
                            contenu += "<td>"+cinfo.getString("DATEFR")+"</td>";
                            contenu += "<td>"+cinfo.getString("NTIC")+"</td>";
                            contenu += "<td>"+cinfo.getString("MT")+"</td>";
                            contenu += "</tr>";
                        }
                        contenu += "<tr>";
                        contenu += "<td colspan=2>Total</td>";
                        // The total row uses the reply's raw total text, not the French-formatted
                        // value shown in the label.
                        contenu +="<td>"+response.getString("total")+"</td>";
                        contenu += "</table>";
                        contenu += "</table>";

                        System.out.println(contenu);

                        // The finished HTML string travels whole in the CONTENU extra, alongside
                        // TYPE set to local.
                        Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
                        intent.putExtra("TYPE", "local");
                        intent.putExtra("CONTENU", contenu);
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                    }

                }
            });


            // Imprimer liste des courriers
            Button btprintetat = findViewById(R.id.btprintetat);
            btprintetat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String ticket = "";
                    String nens = "";
                    // This header uses the company, the date of the last successful load, and the
                    // agency and agent from the session. The per-trip print below builds the same
                    // header.
                    ticket += "[L]\n";
                    nens = "ETAT BAGAGES ";
                    ticket += "[C]<u><font size='big'>" + settings.company + "</font></u>\n";
                    ticket += "[C]****\n";
                    ticket += "[L]\n";
                    ticket += "[C]================================\n";
                    ticket += "[C]<u><font size='big'>" + nens + "</font></u>\n";
                    ticket += "[L]<font size='small'>Date : " + "[L]<b>" + date + " </b></font>\n";
                    ticket += "[L]<font size='small'>Agence : " + "[L]<b>" + settings.position + " </b></font>\n";
                    ticket += "[L]<font size='small'>Agent : " + "[L]<b>" + settings.login + " </b></font>\n";
                    ticket += "[C]================================\n";

                    JSONArray jdata;
                    try {

                        jdata = response.getJSONArray("data");
                        for (int i = 0; i < jdata.length(); i++) {
                            JSONObject cinfo = jdata.getJSONObject(i);
                            // Each entry becomes one line in the form ID | date | content |
                            // amount. A missing key stops the loop, shows an error and prints
                            // nothing.
                            ticket += "[L]"+cinfo.getString("ID")+" | ";
                            ticket += cinfo.getString("DATEFR")+" | ";
                            ticket += cinfo.getString("CONT")+" | ";
                            ticket += cinfo.getString("MT")+" </b>\n";
                        }
                        ticket += "[C]================================\n";
                        ticket += "[L]\n";
                        // getDouble then Math.round drops the decimals, e.g. a total of 12500.6
                        // prints as 12501.
                        ticket += "[L]<font size='big'>Total : <b>" + String.valueOf(Math.round(response.getDouble("total"))) + " </b></font>\n";

                        ticket += "[L]\n";
                        ticket += "[L]\n";
                        ticket += "[L]\n";
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                        // Returning here means a failure anywhere in the body prints nothing, and
                        // the footer below is only added after the body succeeded.
                        return;
                    }

                    ticket += "[L]\n";
                    ticket += "[L]\n";
                    ticket += "[C]<font size='small'>Plateforme ticketing.example</font>\n";
                    ticket += "[C]-------------------------------\n";
                    ticket += "[L]\n";
                    ticket += "[L]\n";

                    // The whole ticket is handed over in a single call once it is complete.
                    TicketPrinter.print(ticket);
                }
            });


            // Liste des courier par voyage
            Button btaffliste2 = findViewById(R.id.btaffliste2);
            btaffliste2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONArray jdata;
                    try {
                        // Reads recapvoy instead of data, giving one row per departure with its
                        // count and amount.
                        jdata = response.getJSONArray("recapvoy");
                        String contenu = "";
                        contenu += "<h1>Liste des bagages</h1>";
                        contenu += "<table width='100%' border=1>";
                        contenu += "<tr>";
                        contenu += "<td>Depart</td>";
                        contenu += "<td>Nb</td>";
                        contenu += "<td>Montant</td>";
                        contenu += "</tr>";
                        for (int i = 0; i < jdata.length(); i++) {
                            JSONObject cinfo = jdata.getJSONObject(i);
                            contenu += "<tr>";
                            contenu += "<td>"+cinfo.getString("VOY")+"</td>";
                            contenu += "<td>"+cinfo.getString("NB")+"</td>";
                            contenu += "<td>"+cinfo.getString("MT")+"</td>";
                            contenu += "</tr>";
                        }
                        contenu += "<tr>";
                        contenu += "<td colspan=2>Total</td>";
                        // As in the first list, the total is the reply's raw text, so both tables
                        // end with the same value.
                        contenu +="<td>"+response.getString("total")+"</td>";
                        contenu += "</table>";

                        System.out.println(contenu);

                        Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
                        intent.putExtra("TYPE", "local");
                        intent.putExtra("CONTENU", contenu);
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                    }

                }
            });

           // Imprimer liste des courier par voyage
            Button btprintetat2 = findViewById(R.id.btprintetat2);
            btprintetat2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String ticket = "";
                    String nens = "";
                    ticket += "[L]\n";
                    nens = "ETAT BAGAGES ";
                    ticket += "[C]<u><font size='big'>" + settings.company + "</font></u>\n";
                    ticket += "[C]****\n";
                    ticket += "[L]\n";
                    ticket += "[C]================================\n";
                    ticket += "[C]<u><font size='big'>" + nens + "</font></u>\n";
                    ticket += "[L]<font size='small'>Date : " + "[L]<b>" + date + " </b></font>\n";
                    ticket += "[L]<font size='small'>Agence : " + "[L]<b>" + settings.position + " </b></font>\n";
                    ticket += "[L]<font size='small'>Agent : " + "[L]<b>" + settings.login + " </b></font>\n";
                    ticket += "[C]================================\n";

                    JSONArray jdata;
                    try {

                        // Same failure rule as the first print: a missing recapvoy array, a
                        // missing key or a null response shows a toast and prints nothing.
                        jdata = response.getJSONArray("recapvoy");
                        for (int i = 0; i < jdata.length(); i++) {
                            JSONObject cinfo = jdata.getJSONObject(i);
                            // Each departure takes one line with the departure and then its amount
                            // in bold; the NB count shown in the HTML table is not printed.
                            ticket += "[L]"+cinfo.getString("VOY")+" : ";
                            ticket += "[L]<b>"+cinfo.getString("MT")+" </b>\n";
                        }
                        ticket += "[C]================================\n";
                        ticket += "[L]\n";
                        ticket += "[L]<font size='big'>Total : <b>" + String.valueOf(Math.round(response.getDouble("total"))) + " </b></font>\n";

                        ticket += "[L]\n";
                        ticket += "[L]\n";
                        ticket += "[L]\n";
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                        return;
                    }

                    ticket += "[L]\n";
                    ticket += "[L]\n";
                    ticket += "[C]<font size='small'>Plateforme ticketing.example</font>\n";
                    ticket += "[C]-------------------------------\n";
                    ticket += "[L]\n";
                    ticket += "[L]\n";

                    TicketPrinter.print(ticket);
                }
            });

            // Retualiser bbilan
            Button btbgbilan = findViewById(R.id.btbgbilan);
            btbgbilan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends a new request with whatever date the field holds now, and a successful
                    // reply replaces both the stored reply and the total label.
                    loadCourriers();
                }
            });

        }

    }


    /**
     * Posts the date and token, blocks the screen with a dialog while waiting, and on success
     * stores the reply and refreshes the total label. On failure it only shows a toast, leaving
     * the earlier data in place.
     */
    public final void loadCourriers() {
        System.out.println(ApiConfig.urlCouriers);
        System.out.println((String) null);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Veuillez patienter, Chargement en cours !");
        // With setCancelable(false), the back key cannot close the dialog, so it stays until one
        // of the callbacks dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The list and print buttons all read the response field, which this request sets. Until a
        // reply has been parsed it is null: the list and print buttons then only show an error
        // message.
        Request request = new StringRequest(Request.Method.POST
                , ApiConfig.urlCouriers
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                // parser la réponse

                System.out.println("/////////////");
                System.out.println(response);
                System.out.println("------------");


                try {
                    // Replacing the stored response means every list and print built after this
                    // point uses the latest reply. If parsing fails, the previous value is kept,
                    // so the screen can go on showing older data, with an error message.
                    CourriersGererActivity.this.response = new JSONObject(response);
                    // The date is copied only after the JSON parsed, so printed tickets carry the
                    // date of the data actually loaded.
                    date = dateField.getText().toString();

                    // get returns the raw value, and NumberFormat.format accepts only a Number. A
                    // total sent as text therefore throws here, after response and date were
                    // already replaced: the user sees a toast, yet the lists already use the new
                    // reply.
                    totalView.setText(amountFormat.format(CourriersGererActivity.this.response.get("total")));

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    Toast.makeText(CourriersGererActivity.this, "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                }


            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The error path only closes the dialog and shows the message; response, date and
                // the total label keep their earlier values.
                progressDialog.dismiss();

                Toast.makeText(CourriersGererActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        ) {
            @Override
            public Map<String, String> getParams() {

                // The form body carries date and token. The date is read from the field when
                // Volley builds the body, so after a pick it is sent in the picker's unpadded
                // form.
                Map<String, String> params = new HashMap<>();

                try {
                    params.put("date",dateField.getText().toString());
                } catch (Exception e) {
                    // rien
                }

                params.put("token", settings.token);

                return params;
            }
        };

        // A new request queue is created on every load rather than shared across calls.
        RequestQueue requestQueue = Volley.newRequestQueue( this);
        // A 10000 ms timeout with 0 retries and a backoff multiplier of 1.0 means one attempt
        // only; after a timeout the error callback runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10000
                , 0
                , 1.0f));
        requestQueue.add(request);

    }
}
