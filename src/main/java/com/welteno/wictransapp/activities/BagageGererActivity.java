/*
 * Shows an agent's baggage sales for one date, loaded from a server, and lets the agent view them
 * as HTML tables or print them as receipts. onCreate fills in the agent name and today's date,
 * wires a date picker to the date field, and starts loadBagages. loadBagages POSTs the field's
 * date with the session token and keeps the parsed JSON in bagageData and the loaded date in
 * datestr. The four view and print buttons read only that shared state: the "data" rows for the
 * detailed list, the "recapvoy" rows for the per-departure summary, and "total" for both. Loading
 * is asynchronous, so these buttons work only after a load has succeeded.
 */
package com.welteno.wictransapp.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welteno.wictransapp.R;

import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;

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
import com.android.volley.DefaultRetryPolicy;
import app.print.ticket.util.TicketPrinter;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.usb.UsbConnection;

/**
 * Screen for one agent's baggage takings; the whole screen depends on bagageData, which the
 * network callback fills in later on.
 */
public class BagageGererActivity extends AppCompatActivity
{
    /**
     * Shows the session login; it is set once in onCreate and never refreshed.
     */
    public TextView agentView;
    /**
     * Shows the loaded total in French number format; it is updated only when a response parses.
     */
    public TextView totalView;
    /**
     * Holds the date sent with each load; it cannot be typed into and changes only through the
     * date picker.
     */
    public EditText datefield;

    public DatePickerDialog datePickerDialog;
    public ProgressDialog progressDialog;

    /**
     * Last parsed server response, expected to hold "data", "recapvoy" and "total"; it stays null
     * until a load succeeds.
     */
    public JSONObject bagageData = null;

    /**
     * Date of the last successful load, printed on both receipts; picking a new date does not
     * change it until a reload succeeds.
     */
    public String datestr;

    /**
     * French grouping, so a total of 12500 is shown with a space separator, as "12 500" rather
     * than "12,500".
     */
    public NumberFormat nf = NumberFormat.getNumberInstance(Locale.FRENCH);
    public SessionStore sess=new SessionStore();


    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title bar is removed and the action bar hidden, so the layout takes the whole
        // screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_bagage_gerer);

        agentView=(TextView)findViewById(R.id.zgbgagent);
        totalView=(TextView)findViewById(R.id.zgbgrecette);
        datefield=(EditText)findViewById(R.id.zgbgdate);

        agentView.setText(sess.login);

        try {
            String type=sess.position;
        }catch(Exception e)
        {
        }

        System.out.println("**************");
        System.out.println(sess.login);
        System.out.println(sess.position);
        System.out.println("**************");

        // The starting value is zero-padded, for example 05/03/..., while dates picked later are
        // not padded; both forms are sent to the server as typed.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        try {
            datestr = simpleDateFormat.format(new Date());
        }catch (Exception e)
        {
            datestr="";
        }
        datefield.setText(datestr);

        // TYPE_NULL stops the soft keyboard from opening, so a tap only opens the picker below.
        datefield.setInputType(InputType.TYPE_NULL);
        datefield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on the current day, not on the date already in the
                // field.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                datePickerDialog = new DatePickerDialog(BagageGererActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Calendar months start at zero, so a month index of 2 is written
                                // as 3; day 5 stays "5", with no padding.
                                datefield.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                            }
                        }, year, month, day);
                datePickerDialog.show();
            }
        });

        // The first load starts here, before the buttons are wired up; its callback arrives later,
        // on the main thread.
        loadBagages();

        ((Button)findViewById(R.id.btaffliste)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Until a load succeeds bagageData is null, so this throws and the catch
                    // shows an error message.
                    JSONArray jsonArray=bagageData.getJSONArray("data");
                    JSONObject obj;

                    // Builds a self-contained HTML page that lists one row per sale, ending with
                    // the raw "total" string as the server sent it.
                    String html="<h1>Liste des bagages</h1>";
                    html+="<table width='100%' border=1>";

                    html+="<tr>";
                    html+="<td>Date</td>";
                    html+="<td>No Ticket</td>";
                    html+="<td>Montant</td>";
                    html+="</tr>";

                    for (int i=0;i<jsonArray.length(); i++)
                    {
                        obj=jsonArray.getJSONObject(i);
                        html+="<tr>";
                        html+="<td>"+obj.getString("DATEFR")+"</td>";
                        html+="<td>"+obj.getString("NTIC")+"</td>";
                        html+="<td>"+obj.getString("MT")+"</td>";
                        html+="</tr>";
                    }
                    html+="<tr>";
                    html+="<td colspan=2>Total</td>";
                    html+="<td>"+bagageData.getString("total")+"</td>";

                    html+="</table>";
                    html+="</table>";

                    System.out.println(html);


                    // WebviewActivity receives the markup itself rather than a URL; the "local"
                    // type goes along with the "CONTENU" extra.
                    Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
                    intent.putExtra("TYPE", "local");
                    intent.putExtra("CONTENU", html);
                    startActivity(intent);
                }catch(Exception e)
                {
                    Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                }
            }
        });

        ((Button)findViewById(R.id.btprintetat)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receipt text in the ESC/POS library's formatted syntax: [L] and [C] set left or
                // centre alignment on each line, and the font and u tags set size and underline.
                String text="";

                text+="[L]\n";
                text+="[C]<u><font size='big'>"+sess.company+"</font></u>\n";
                text+="[C]****\n";
                text+="[L]\n";
                text+="[C]================================\n";
                text+="[C]<u><font size='big'>ETAT BAGAGES </font></u>\n";
                // datestr, not the date field, is printed here, so the receipt shows the date the
                // data was loaded for.
                text+="[L]<font size='small'>Date : "+"[L]<b>"+datestr+" </b></font>\n";
                text+="[L]<font size='small'>Agence : "+"[L]<b>"+sess.position+" </b></font>\n";
                text+="[L]<font size='small'>Agent : "+"[L]<b>"+sess.login+" </b></font>\n";
                text+="[C]================================\n";


                // If bagageData is still null or lacks "data", the exception shows an error and
                // nothing is printed.
                try
                {
                    JSONArray array=bagageData.getJSONArray("data");
                    JSONObject obj;

                    for (int i=0;i<array.length(); i++)
                    {
                        obj=array.getJSONObject(i);

                        // One line per sale, made of ID, date, "CONT" and amount separated by
                        // pipes; getString fails if any key is missing, and then nothing prints.
                        text+="[L]"+obj.getString("ID")+" | "+obj.getString("DATEFR")+" | "+obj.getString("CONT")+" | "+obj.getString("MT")+" </b>\n";
                    }

                    text+="[C]================================\n";
                    text+="[L]\n";
                    // getDouble also accepts a numeric string; Math.round gives the nearest whole
                    // number, so 12500.6 prints as 12501.
                    text+="[L]<font size='big'>Total : <b>"+String.valueOf(Math.round(bagageData.getDouble("total")))+" </b></font>\n";
                    text+="[L]\n";
                    text+="[L]\n";
                    text+="[L]\n";
                }catch (Exception e)
                {
                    System.out.println(e.getMessage());
                    Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                    return;
                }

                text+="[L]\n";
                text+="[L]\n";
                text+="[C]<font size='small'>Plateforme TravelDesk.example</font>\n";
                text+="[C]-------------------------------\n";
                text+="[L]\n";
                text+="[L]\n";

                // ApiConfig.copies picks the printer path: 1 uses TicketPrinter, 2 uses a USB
                // ESC/POS printer, and any other value prints nothing and shows no message.
                if(ApiConfig.copies==1)
                {
                    TicketPrinter.print(text);
                }else if(ApiConfig.copies==2)
                {
                    // The USB path needs ApiConfig.usbManager and usbDevice to have been set
                    // elsewhere; loggedIn is the only check made before connecting.
                    if (ApiConfig.loggedIn==true)
                    {
                        try {
                            // The arguments are 203 dpi, a 48 mm print width and 32 characters per
                            // line; print errors show as a toast with the exception message.
                            EscPosPrinter printer = new EscPosPrinter(
                                    new UsbConnection(ApiConfig.usbManager, ApiConfig.usbDevice), 203, 48f, 32);
                            printer.printFormattedText(text);
                        } catch (Exception e)
                        {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }else
                        Toast.makeText(getApplicationContext(),"Aucune Imprimante USB connectée",Toast.LENGTH_LONG).show();
                }
            }
        });

        ((Button)findViewById(R.id.btaffliste2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Per-departure summary: each "recapvoy" entry gives a departure label (VOY),
                    // a count (NB) and an amount (MT).
                    JSONArray jsonArray=bagageData.getJSONArray("recapvoy");
                    JSONObject obj;

                    String html="<h1>Liste des bagages</h1>";
                    html+="<table width='100%' border=1>";

                    html+="<tr>";
                    html+="<td>Depart</td>";
                    html+="<td>Nb</td>";
                    html+="<td>Montant</td>";
                    html+="</tr>";

                    // The rows show VOY, NB and MT as raw strings, and the footer uses the same
                    // overall "total" as the detailed list.
                    for (int i=0;i<jsonArray.length(); i++)
                    {
                        obj=jsonArray.getJSONObject(i);
                        html+="<tr>";
                        html+="<td>"+obj.getString("VOY")+"</td>";
                        html+="<td>"+obj.getString("NB")+"</td>";
                        html+="<td>"+obj.getString("MT")+"</td>";
                        html+="</tr>";
                    }
                    html+="<tr>";
                    html+="<td colspan=2>Total</td>";
                    html+="<td>"+bagageData.getString("total")+"</td>";

                    html+="</table>";

                    System.out.println(html);


                    Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
                    intent.putExtra("TYPE", "local");
                    intent.putExtra("CONTENU", html);
                    startActivity(intent);
                }catch(Exception e)
                {
                    Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                }
            }
        });

        ((Button)findViewById(R.id.btprintetat2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header lines match the detailed receipt exactly; only the body differs.
                String text="";

                text+="[L]\n";
                text+="[C]<u><font size='big'>"+sess.company+"</font></u>\n";
                text+="[C]****\n";
                text+="[L]\n";
                text+="[C]================================\n";
                text+="[C]<u><font size='big'>ETAT BAGAGES </font></u>\n";
                text+="[L]<font size='small'>Date : "+"[L]<b>"+datestr+" </b></font>\n";
                text+="[L]<font size='small'>Agence : "+"[L]<b>"+sess.position+" </b></font>\n";
                text+="[L]<font size='small'>Agent : "+"[L]<b>"+sess.login+" </b></font>\n";
                text+="[C]================================\n";


                try
                {
                    JSONArray array=bagageData.getJSONArray("recapvoy");
                    JSONObject obj;

                    for (int i=0;i<array.length(); i++)
                    {
                        obj=array.getJSONObject(i);
                        // One line per departure: its label and its amount in bold, with no count.
                        text+="[L]"+obj.getString("VOY")+" : "+"[L]<b>"+obj.getString("MT")+" </b>\n";
                    }

                    text+="[C]================================\n";
                    text+="[L]\n";
                    // The footer total is rounded the same way as on the detailed receipt, so both
                    // receipts print the same figure.
                    text+="[L]<font size='big'>Total : <b>"+String.valueOf(Math.round(bagageData.getDouble("total")))+" </b></font>\n";
                    text+="[L]\n";
                    text+="[L]\n";
                    text+="[L]\n";
                }catch (Exception e)
                {
                    System.out.println(e.getMessage());
                    Toast.makeText(getApplicationContext(), "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                    return;
                }

                text+="[L]\n";
                text+="[L]\n";
                text+="[C]<font size='small'>Plateforme TravelDesk.example</font>\n";
                text+="[C]-------------------------------\n";
                text+="[L]\n";
                text+="[L]\n";

                // The printer dispatch repeats the detailed receipt's logic, including the USB
                // settings and the silent skip for other copy counts.
                if(ApiConfig.copies==1)
                {
                    TicketPrinter.print(text);
                }else if(ApiConfig.copies==2)
                {
                    if (ApiConfig.loggedIn==true)
                    {
                        try {
                            EscPosPrinter printer = new EscPosPrinter(
                                    new UsbConnection(ApiConfig.usbManager, ApiConfig.usbDevice), 203, 48f, 32);
                            printer.printFormattedText(text);
                        } catch (Exception e)
                        {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }else
                        Toast.makeText(getApplicationContext(),"Aucune Imprimante USB connectée",Toast.LENGTH_LONG).show();
                }
            }
        });

        ((Button)findViewById(R.id.btbgbilan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads with whatever date is in the field now; this is the only way a newly
                // picked date takes effect.
                loadBagages();
            }
        });

        ((Button)findViewById(R.id.newventeticket)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the trip list for a new sale; this screen stays on the back stack.
                Intent intent=new Intent(getApplicationContext(), VoyagesActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Sends one POST with the field's date and session token; on success it replaces bagageData,
     * datestr and the total shown. Calls can overlap, and each one builds its own dialog and
     * queue.
     */
    public final void loadBagages()
    {

        final String urlstr=ApiConfig.urlBaggages;
        System.out.println(urlstr);


        String finalTypebtn =  null;

        System.out.println(finalTypebtn);

        // The dialog cannot be cancelled, so the screen is blocked until either the response
        // listener or the error listener dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Veuillez patienter, Chargement en cours !");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // POST request
        StringRequest request = new StringRequest(Request.Method.POST,
                urlstr, new Response.Listener() {
            @Override
            public void onResponse(Object result) {
                // The listener is raw-typed, so the body arrives as Object and is cast back to the
                // String that StringRequest delivers.
                String response = (String) result;
                progressDialog.dismiss();

                System.out.println("/////////////");
                System.out.println(response);
                System.out.println("------------");

                try {

                    // bagageData is replaced only when the response parses; on a parse failure the
                    // previous data and total stay on screen and an error message shows.
                    bagageData = new JSONObject(response);
                    // datestr is copied from the field at response time, so it matches the date
                    // that was sent unless the field changed during the request.
                    datestr = datefield.getText().toString();

                    // bagageData.get returns the raw JSON value; if "total" is a string rather
                    // than a number, format throws after bagageData and datestr have already been
                    // updated, and the old total stays on screen.
                    totalView.setText(nf.format(bagageData.get("total")));

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    Toast.makeText(BagageGererActivity.this, "une erreur est survenue. Veuillez recommencer", Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Network failures and timeouts end here; bagageData keeps its previous contents.
                Toast.makeText(BagageGererActivity.this,error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {

                // Volley calls getParams when it builds the body, so the date is read from the
                // field at send time and sent form-encoded.
                Map<String, String> params = new HashMap<String, String>();

                try {
                    params.put("date", datefield.getText().toString());
                } catch (Exception e) {
                }
                // The session token goes with every load; the date and token are the only
                // parameters sent.
                params.put("token", sess.token);


                return params;
            }
        };

        // A new queue is made on each load rather than shared across calls.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A 10 second timeout with zero retries, so a slow server gives one error toast instead of
        // a repeated POST.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                1.0f));

        requestQueue.add(request);
    }

}
