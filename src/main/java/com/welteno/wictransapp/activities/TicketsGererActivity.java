/*
 * Shows one day's ticket sales for the session's agent and lets the agent list, print or refresh
 * them. loadTickets POSTs the date field and the session token, keeps the parsed JSON in tripData
 * and puts its total in totalView. Every button handler reads tripData afterwards, so it is the
 * state they all share. The data has two views: the "data" ticket array and the "recapvoy"
 * per-departure summary. Each view can be built into an HTML table for WebviewActivity or into a
 * tagged receipt for a printer, and a separate button opens TicketVenteActivity to sell a new
 * ticket.
 */
package com.welteno.wictransapp.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welteno.wictransapp.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dantsu.escposprinter.EscPosPrinter;
import app.print.ticket.util.TicketPrinter;
import app.voyage.data.SessionStore;
import app.voyage.data.ApiConfig;

import java.net.URLEncoder;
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
import com.dantsu.escposprinter.connection.usb.UsbConnection;

public class TicketsGererActivity extends AppCompatActivity
{
    /**
     * Recreated on each loadTickets call and dismissed by whichever Volley callback runs. Because
     * it is not cancelable, it blocks the screen until the request ends.
     */
    public ProgressDialog loadingDialog;

    public static final int zeroValue = 0;

    public EditText dateInput;
    public TextView agentView;
    public TextView totalView;

    /**
     * Date printed on receipt headers. It starts as today and is later replaced only after a
     * successful load, so picking a new date without reloading leaves receipts showing the last
     * loaded date rather than the field.
     */
    public String selectedDate;

    public DatePickerDialog picker;

    public SessionStore session = new SessionStore();
    /**
     * Stays null until the first successful response. Every button that reads it sits inside a try
     * block, so clicks made before loading finishes only show an error message.
     */
    public JSONObject tripData;
    /**
     * Uses French grouping and a decimal comma, so a total of 12500.5 shows as 12 500,5 with a
     * space-like separator. format(Object) throws for a non-numeric value, and loadTickets catches
     * that.
     */
    public NumberFormat amountFormat = NumberFormat.getNumberInstance(Locale.FRENCH);

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework rejects the
        // call, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_ticket_gerer);

        agentView =  findViewById(R.id.zgbgagent);
        totalView =  findViewById(R.id.zgbgrecette);
        dateInput =  findViewById(R.id.zgbgdate);
        // The agent name comes from the session, not from the server response.
        agentView.setText(session.login);

        try
        {
            String agence = session.position;
            // always ends in the catch block below
            throw null;
        }
        catch (Exception e)
        {
            System.out.println("**************");
            System.out.println(session.login);
            System.out.println(session.position);
            System.out.println("**************");
        }

        // The initial value is zero-padded dd/MM/yyyy, while dates chosen in the picker are not
        // padded; both forms are sent as they are in the "date" parameter.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        try
        {
            selectedDate = dateFormat.format(new Date());
        }
        catch (Exception ex)
        {
            selectedDate = "";
        }
        dateInput.setText(selectedDate);

        // TYPE_NULL suppresses the soft keyboard, so the field changes only through the picker
        // below.
        dateInput.setInputType(InputType.TYPE_NULL);

        dateInput.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker always opens on today, not on the date already in the field.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(TicketsGererActivity.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // DatePicker months are 0-based, which is why one is added.
                        dateInput.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                    }
                }, year, month, day);

                picker.show();
            }
        });

        // Starts the first load for today's date. Volley delivers the answer later on the main
        // thread.
        loadTickets();

        final Button btAffListe =  findViewById(R.id.btaffliste);
        btAffListe.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                try
                {
                    // Builds an HTML table from the "data" array and opens it in WebviewActivity.
                    // Server values are HTML-encoded before being inserted into the markup. A
                    // missing key or a null tripData drops the whole view with an error message.
                    JSONArray jsonArray = tripData.getJSONArray("data");

                    String message = "<h1>Liste des Tickets</h1>";
                    message += "<table width='100%' border=1>";
                    message += "<tr>";
                    message += "<td>Date</td>";
                    message += "<td>No</td>";
                    message += "<td>Montant</td>";
                    message += "<td>...</td>";
                    message += "</tr>";

                    // One row per ticket. The last cell holds the itinerary, then name and phone
                    // on the next line.
                    for (int k = 0; k < jsonArray.length(); k++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(k);
                        message += "<tr>";
                        message += "<td>" + TextUtils.htmlEncode(jsonObject.getString("DATEFR")) + "</td>";
                        message += "<td>" + TextUtils.htmlEncode(jsonObject.getString("ID")) + "</td>";
                        message += "<td>" + TextUtils.htmlEncode(jsonObject.getString("PRIX")) + "</td>";
                        message += "<td>" + TextUtils.htmlEncode(jsonObject.getString("ITI")) + "<br>";
                        message += TextUtils.htmlEncode(jsonObject.getString("NOM")) + " " + TextUtils.htmlEncode(jsonObject.getString("TEL")) + "<br>";
                        message += "</td>";
                        message += "</tr>";
                    }
                    // The total row shows "total" exactly as sent, without the rounding used on
                    // receipts or the French formatting used in totalView.
                    message += "<tr>";
                    message += "<td colspan=3>Total</td>";
                    message += "<td>" + TextUtils.htmlEncode(tripData.getString("total")) + "</td>";
                    message += "</table>";
                    message += "</table>";

                    System.out.println(message);

                    Intent monIntent = new Intent(getApplicationContext(), WebviewActivity.class);

                    monIntent.putExtra("TYPE", "local");
                    monIntent.putExtra("CONTENU", message);
                    startActivity(monIntent);
                }
                catch (Exception e)
                {
                    Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                }

            }
        });

        final Button btPrintEtat =  findViewById(R.id.btprintetat);
        btPrintEtat.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Lines use the escpos-printer formatted-text tags: [L] and [C] align left or
                // centre, and font, b and u set size and style. The header is built before any
                // data is read, so it is thrown away if the data part fails.
                String body = "[L]\n";
                body += "[C]<u><font size='big'>" + session.company + "</font></u>\n";
                body += "[C]****\n";
                body += "[L]\n";
                body += "[C]================================\n";
                body += "[C]<u><font size='big'>LISTE TICKETS  </font></u>\n";
                body += "[L]<font size='small'>Date : [L]<b>" + selectedDate + " </b></font>\n";
                body += "[L]<font size='small'>Agence : [L]<b>" + session.position + " </b></font>\n";
                body += "[L]<font size='small'>Agent : [L]<b>" + session.login + " </b></font>\n";
                body += "[C]================================\n";
                try
                {
                    // A null tripData or a missing array or key jumps to the catch, which returns
                    // before anything is printed.
                    JSONArray jsonArray = tripData.getJSONArray("data");

                    for (int k = 0; k < jsonArray.length(); k++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(k);
                        // Each ticket becomes one left-aligned line of ID, date, itinerary, price
                        // and name separated by bars, followed by a dashed divider.
                        body += "[L]" + jsonObject.getString("ID") + " | " + jsonObject.getString("DATEFR") + " | " + jsonObject.getString("ITI") + " | " + jsonObject.getString("PRIX") + " | " + jsonObject.getString("NOM") + " </b>\n";
                        body += "[C]--------------------------------\n";
                    }

                    body += "[C]================================\n";
                    body += "[L]\n";
                    // The total is rounded to a whole number, so 1250.6 prints as 1251. If "total"
                    // cannot be read as a double, the catch below shows an error and prints nothing.
                    body += "[L]<font size='big'>Total : <b>" + String.valueOf(Math.round(tripData.getDouble("total"))) + " </b></font>\n";
                    body += "[L]\n";
                    body += "[L]\n";
                    body += "[L]\n";
                }
                catch (Exception e)
                {
                    System.out.println(e.getMessage());
                    Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                    return;
                }

                body += "[L]\n";
                body += "[L]\n";
                // The footer is reached only when the data part succeeded.
                body += "[C]<font size='small'>Plateforme Busline.example</font>\n";

                body += "[C]-------------------------------\n";
                body += "[L]\n";
                body += "[L]\n";

                // ApiConfig.copies picks the print path. With 1 the body goes to TicketPrinter.print. With 2 it
                // goes to a USB printer, but only when ApiConfig.loggedIn is set. Any other value
                // prints nothing.
                int modele = ApiConfig.copies;
                if(modele == 1)
                    TicketPrinter.print(body);
                else if(modele == 2)
                {
                    if (ApiConfig.loggedIn)
                    {
                        try
                        {
                            // The arguments are 203 dpi, a 48 mm printable width and 32 characters
                            // per line. The USB manager and device are read from ApiConfig at
                            // click time, and any failure to open or print shows the exception
                            // message.
                            EscPosPrinter printerModule = new EscPosPrinter(new UsbConnection(ApiConfig.usbManager, ApiConfig.usbDevice), 203, 48f, 32);
                            printerModule.printFormattedText(body);
                        }
                        catch (Exception ex)
                        {
                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(getApplicationContext(), "Aucune Imprimante USB connectée", Toast.LENGTH_LONG).show();
                }
            }
        });

        final Button btAffListe2 =  findViewById(R.id.btaffliste2);
        btAffListe2.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                try
                {
                    // A response without "recapvoy" makes this view fail, while the ticket list
                    // may still open.
                    JSONArray jsonArray = tripData.getJSONArray("recapvoy");

                    String message = "<h1>Liste des bagages</h1>";
                    message += "<table width='100%' border=1>";
                    message += "<tr>";
                    message += "<td>Depart</td>";
                    message += "<td>Nb</td>";
                    message += "<td>Montant</td>";
                    message += "</tr>";

                    for (int k = 0; k < jsonArray.length(); k++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(k);
                        message += "<tr>";
                        message += "<td>" + TextUtils.htmlEncode(jsonObject.getString("VOY")) + "</td>";
                        message += "<td>" + TextUtils.htmlEncode(jsonObject.getString("NB")) + "</td>";
                        message += "<td>" + TextUtils.htmlEncode(jsonObject.getString("MT")) + "</td>";
                        message += "</tr>";
                    }
                    message += "<tr>";
                    message += "<td colspan=2>Total</td>";
                    // Reuses the same top-level "total" as the ticket list, not a sum of the MT
                    // values.
                    message += "<td>" + TextUtils.htmlEncode(tripData.getString("total")) + "</td>";
                    message += "</table>";

                    System.out.println(message);

                    Intent monIntent = new Intent(getApplicationContext(), WebviewActivity.class);

                    monIntent.putExtra("TYPE", "local");
                    monIntent.putExtra("CONTENU", message);
                    startActivity(monIntent);
                }
                catch (Exception e)
                {
                    Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                }
            }
        });

        final Button btPrintEtat2 =  findViewById(R.id.btprintetat2);
        btPrintEtat2.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Unlike the ticket receipt, this one always goes to TicketPrinter.print and ignores
                // ApiConfig.copies.
                String body = "[L]\n";
                body += "[C]<u><font size='big'>" + session.company + "</font></u>\n";
                body += "[C]****\n";
                body += "[L]\n";
                body += "[C]================================\n";
                body += "[C]<u><font size='big'>ETAT BAGAGES </font></u>\n";
                body += "[L]<font size='small'>Date : [L]<b>" + selectedDate + " </b></font>\n";
                body += "[L]<font size='small'>Agence : [L]<b>" + session.position + " </b></font>\n";
                body += "[L]<font size='small'>Agent : [L]<b>" + session.login + " </b></font>\n";
                body += "[C]================================\n";
                try
                {
                    // Only departure and amount go on each printed line; the NB count shown in the
                    // HTML view is left out.
                    JSONArray jsonArray = tripData.getJSONArray("recapvoy");

                    for (int k = 0; k < jsonArray.length(); k++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(k);
                        body += "[L]" + jsonObject.getString("VOY") + " : " + "[L]<b>" + jsonObject.getString("MT") + " </b>\n";
                    }

                    body += "[C]================================\n";
                    body += "[L]\n";
                    // Rounded the same way as the ticket receipt, so 980.4 prints as 980.
                    body += "[L]<font size='big'>Total : <b>" + String.valueOf(Math.round(tripData.getDouble("total"))) + " </b></font>\n";

                    body += "[L]\n";
                    body += "[L]\n";
                    body += "[L]\n";
                }
                catch (Exception e)
                {
                    System.out.println(e.getMessage());
                    Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                    return;
                }


                body += "[L]\n";
                body += "[L]\n";
                body += "[C]<font size='small'>Plateforme Busline.example</font>\n";

                body += "[C]-------------------------------\n";
                body += "[L]\n";
                body += "[L]\n";

                TicketPrinter.print(body);
            }
        });


        // Reloads with whatever date the field holds now. On success this replaces tripData,
        // totalView and selectedDate.
        final Button btBgBilan = findViewById(R.id.btbgbilan);
        btBgBilan.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                loadTickets();
            }
        });

        final Button btAddticket = findViewById(R.id.newventeticket);
        btAddticket.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                int modele = ApiConfig.copies;
                // The test fails only when copies is 2 and no USB printer is logged in. For
                // example, copies 1 or 3 always open the sale page, and copies 2 opens it only
                // when ApiConfig.loggedIn is true.
                if(modele == 1 || modele != 2 || ApiConfig.loggedIn)
                {
                    // The token, login and position values are URL-encoded into the query string.
                    String url = "https://pos.busline.example/Ticket/ticket2.html?token=" + URLEncoder.encode(session.token) + "&login=" + URLEncoder.encode(session.login) + "&agence=" + URLEncoder.encode(session.position);

                    Intent selectIntent = new Intent(getApplicationContext(), TicketVenteActivity.class);
                    selectIntent.putExtra("URL", url);
                    startActivity(selectIntent);
                }
                else
                    Toast.makeText(TicketsGererActivity.this, "Aucune imprimante USB connectée", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each call builds a new progress dialog and a new Volley queue and sends one POST to
     * ApiConfig.urlTickets with the date and token.
     */
    public final void loadTickets()
    {
        // Envoyer la requête
        System.out.println(ApiConfig.urlBaggages);
        System.out.println((String) null);

        // Show Progress Dialog
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Veuillez patienter, Chargement en cours !");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // Request a json response from the provided URL
        StringRequest request = new StringRequest(Request.Method.POST, ApiConfig.urlTickets, new Response.Listener<String>()
        {
            // Volley runs this on the main thread, which is why views are updated directly here.
            @Override public void onResponse(String response)
            {
                // The dialog is closed before parsing, so a malformed response leaves the previous
                // tripData and total on screen, with an error message.
                loadingDialog.dismiss();

                System.out.println("/////////////");
                System.out.println(response);
                System.out.println("------------");

                try
                {
                    // If parsing fails, tripData keeps its old value. If parsing succeeds but
                    // "total" is missing or not a number, tripData and selectedDate are already
                    // updated while totalView keeps the old amount.
                    tripData = new JSONObject(response);
                    selectedDate = dateInput.getText().toString();

                    totalView.setText(amountFormat.format(tripData.get("total")));
                } catch (Exception e)
                {
                    System.out.println(e.getMessage());
                    Toast.makeText(TicketsGererActivity.this, "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                }

            }


        }, new Response.ErrorListener()
        {
            @Override public void onErrorResponse(VolleyError error)
            {
                // Network errors and timeouts end here, leaving tripData, selectedDate and the
                // total unchanged.
                loadingDialog.dismiss();
                Toast.makeText(TicketsGererActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }

        }) {
            // Volley calls this when it builds the POST body, so the date is read at send time and
            // form-encoded along with the token.
            @Override public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                try
                {
                    params.put("date", dateInput.getText().toString());
                } catch (Exception e)
                {
                }
                // Added outside the try, so the token is sent even when reading the date field
                // fails.
                params.put("token", session.token);

                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A 10-second timeout with zero retries, so a slow server fails after a single attempt and
        // shows the error toast.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        requestQueue.add(request);
    }
}
