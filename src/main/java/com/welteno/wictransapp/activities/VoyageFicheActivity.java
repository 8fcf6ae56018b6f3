/*
 * Displays one voyage, whose id arrives in the UID extra, and serves as a hub for its baggage and
 * ticket screens. onCreate binds seven text views, shows a blocking dialog and queues a
 * VoyageFicheRequest, handing this activity to the request and to both of its listeners. Four
 * buttons then open other activities, and only one of them passes the voyage id on.
 */
package com.welteno.wictransapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welteno.wictransapp.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import app.lorrinix.listeners.VoyageFicheErrorListener;
import app.lorrinix.listeners.VoyageFicheRequest;
import app.lorrinix.listeners.VoyageFicheResponseListener;
import app.voyage.data.SessionStore;
import app.voyage.data.ApiConfig;

import java.net.URLEncoder;
import com.android.volley.toolbox.Volley;

public class VoyageFicheActivity extends AppCompatActivity
{
    public TextView itineraryView;
    public TextView dateView;
    public TextView hourView;
    public TextView labelView;
    public TextView idView;
    public TextView busView;
    public TextView driverView;
    public ProgressDialog loadingDialog;

    /**
     * Replaced in onCreate by the UID extra, which is null when the caller sent none. That value
     * is then passed unchanged to BagageCreerActivity.
     */
    public String voyageId = "";
    public SessionStore session;

    /**
     * The new ApiConfig is not stored, so only its constructor's effects matter. session is set
     * here, before onCreate runs.
     */
    public VoyageFicheActivity()
    {
        new ApiConfig();
        session = new SessionStore();
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_voyage_fiche);

        itineraryView =  findViewById(R.id.zitivoy);
        dateView =  findViewById(R.id.zdatevoy);
        hourView =  findViewById(R.id.zhvoy);
        labelView =  findViewById(R.id.zlibvoy);
        idView =  findViewById(R.id.zidvoyage);
        busView =  findViewById(R.id.zbus);
        driverView =  findViewById(R.id.zchauffeur);

        voyageId = getIntent().getStringExtra("UID");

        // Envoyer la requête
        System.out.println(ApiConfig.urlVoyageInfo);
        System.out.println(voyageId);

        // Show Progress Dialog
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Veuillez patienter, Chargement en cours !");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // Request a json response from the provided URL
        VoyageFicheRequest request = new VoyageFicheRequest(this, Request.Method.POST, ApiConfig.urlVoyageInfo, new VoyageFicheResponseListener(this), new VoyageFicheErrorListener(this));


        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A 10-second timeout with one retry. Volley adds timeout times multiplier to the timeout
        // before retrying, so with multiplier 1.0 the retry gets 20 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);

        // This is the only button that passes voyageId on, under the VOYAGE extra.
        final Button btNewBag =  findViewById(R.id.btenregbagages);
        btNewBag.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Intent monIntent = new Intent(getApplicationContext(), BagageCreerActivity.class);
                monIntent.putExtra("VOYAGE", voyageId);
                startActivity(monIntent);
            }
        });

        final Button btBag =  findViewById(R.id.btgererbagages);
        btBag.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Intent monIntent = new Intent(getApplicationContext(), BagageGererActivity.class);
                monIntent.putExtra("LIEN", "bagages");
                startActivity(monIntent);
            }
        });

        final Button btAddTicket =  findViewById(R.id.btenregticket);
        btAddTicket.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Opens the same sale page as TicketsGererActivity, but without checking
                // ApiConfig.copies or the USB printer state.
                String url = "https://pos.busline.example/Ticket/ticket2.html?token=" + URLEncoder.encode(session.token) + "&login=" + URLEncoder.encode(session.login) + "&agence=" + URLEncoder.encode(session.position);

                Intent selectIntent = new Intent(getApplicationContext(), TicketVenteActivity.class);
                selectIntent.putExtra("URL", url);
                startActivity(selectIntent);
            }
        });

        final Button btTicket =  findViewById(R.id.btgerertickets);
        btTicket.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Intent monIntent = new Intent(getApplicationContext(), TicketsGererActivity.class);
                monIntent.putExtra("LIEN", "tickets");
                startActivity(monIntent);
            }
        });
    }
}
