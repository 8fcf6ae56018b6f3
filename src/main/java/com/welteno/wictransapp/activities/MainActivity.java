/*
 * Home screen after login. onCreate checks the saved server and the session, copies print settings
 * from SharedPreferences into ApiConfig, builds the dashboard cards and starts loadRecaps, whose
 * three POST replies fill the ticket, courier and baggage totals and per-point-of-sale lists. For
 * USB, requestUsbPermission asks for access to the first connected printer, and
 * usbPermissionReceiver stores the granted manager and device in static ApiConfig fields.
 * broadcastReceiver asks again when a device is attached and clears ApiConfig.loggedIn when one is
 * detached. onDestroy unregisters both receivers.
 */
package com.welteno.wictransapp.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import app.voyage.data.ApiConfig;
import app.voyage.data.SessionContainer;
import app.voyage.data.SessionHolder;
import app.voyage.data.SessionStore;
import app.lorrinix.listeners.ClearBusyFlagTask;
import com.transport.app.prefs.CategoryPrefs;
import com.welteno.wictransapp.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.toolbox.Volley;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The three recap views show the grand totals. They are looked up in onCreate and written only
     * by the loadRecaps response listeners.
     */
    TextView baggageRecapView;
    TextView ticketRecapView;
    TextView courierRecapView;

    /**
     * The three detail views get an HTML bullet list built from each reply's "recappos" array.
     */
    TextView ticketDetailsView;
    TextView baggageDetailsView;
    TextView courierDetailsView;

    /**
     * Category id written by the exit branch of onBackPressed.
     */
    private static final int ZERO_INDEX = 0;
    private CategoryPrefs categoryPrefs;
    /**
     * Set by the first back press. A back press while it is true exits the app. It is public, so
     * code outside this class can read and reset it.
     */
    public boolean exitPending = false;
    /**
     * isLogged decides whether this screen is built at all. load fills login, userType, company
     * and token; the token is posted with every recap request.
     */
    private SessionStore session = new SessionStore();
    private Unbinder unbinder;

    @BindView(R.id.emptyView)
    ImageView emptyView;

    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;

    @BindView(R.id.fragment_container_layout)
    CoordinatorLayout layout;

    @BindView(R.id.nav_view)
    NavigationView navigationView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    CardView callCard;
    CardView catalogueCard;
    CardView scanCard;
    CardView baggageCard;
    CardView ticketCard;
    CardView courierCard;

    Button refreshButton;

    /**
     * Uses French grouping and a comma decimal, so a total of 12345.5 shows as "12 345,5".
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.FRENCH);
    /**
     * Template built in onCreate. A request never uses it directly; loadRecaps gives each request
     * a copy of its timeout and multiplier.
     */
    private DefaultRetryPolicy retryPolicy;

    @Override
    public void onBackPressed() {

        // 1. If navigation drawer is opened: close it.
        // 2. If navigation drawer is closed and 2nd time back pressed: close the app.
        // 3. Otherwise: press back again to quit.

        if(drawer.isDrawerOpen(GravityCompat.START)) {

            // Closing the drawer uses up the press and leaves exitPending unchanged, so a later
            // press still needs the two-step exit.
            drawer.closeDrawer(GravityCompat.START);

        } else if (exitPending) {

            // The stored category goes back to 0 before the app exits.
            categoryPrefs.saveCategoryId(ZERO_INDEX);
            Log.i("Category ID: ", String.valueOf(ZERO_INDEX));

            ExitHandler.onAppExit();
            finish();

        } else {

            // The first press only arms the exit and tells the user.
            exitPending = true;
            Toast.makeText(this, getString(R.string.msg_exit), Toast.LENGTH_SHORT).show();

            // The handler is tied to the main thread's looper, so ClearBusyFlagTask runs on the
            // main thread 2000 ms later with this activity. A second press before exitPending is
            // reset takes the exit branch.
            new Handler().postDelayed(new ClearBusyFlagTask(this), 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Fermer l'activité une fois la date limite dépassée
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = new Date();
            Date dateVar = formatter.parse("2022-10-10");

            // compareTo is positive only when now is later than midnight of the parsed day.
            // finish() only asks the system to close the activity, so the rest of onCreate still
            // runs.
            int res = date.compareTo(dateVar);

            if (res > 0) {
                finish();
            }
        } catch (ParseException e) {

        }

        // request (a.k.a open) usb permission from the user
        this.requestUsbPermission();


        Context ctx=getApplicationContext();
        // The "serveur" file holds the saved server address; "" and 0 mean nothing was saved.
        SharedPreferences prefs=getApplicationContext().getSharedPreferences("serveur", Context.MODE_PRIVATE);
        String serveur=prefs.getString("serveur","");
        int port=prefs.getInt("port",0);

        // Fetching the token is asynchronous. The listener runs later on the main thread and puts
        // the token in the static ApiConfig.session. On failure it logs and leaves that field
        // unchanged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("demoAPP", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Obtenir le token
                String token = task.getResult();

                ApiConfig.session = token;
            }
        });
        // The default base URL is replaced only when a server address was saved.
        if (!serveur.equals("")) ApiConfig.baseUrl = serveur;

        // Without a login, LoginActivity is started, this empty screen closes and onCreate returns
        // before setContentView. No views are bound in that case, so nothing below may run.
        if (!session.isLogged(getApplicationContext())){
            startActivity(new Intent(getApplicationContext(),LoginActivity.class));
            finish();
            return;
        }
        // Attach and detach events are watched only for a logged-in session, because this
        // registration comes after the early return.
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(broadcastReceiver, usbFilter);

        ApiConfig api = new ApiConfig();
        api.appContext = getApplicationContext();
        // This is an empty string when no "serveur" entry has been saved yet; the next ApiConfig
        // then falls back to the default server.
        api.baseUrl=serveur;
        // These three endpoints are fixed addresses, independent of the saved server.
        api.urlLogin="https://app.transit.example/transitonline/api/Connexion";
        api.urlVoyages="https://app.transit.example/transitonline/api/Voyages";
        api.urlVoyageInfo="https://app.transit.example/transitonline/api/VoyageInfo";

        SharedPreferences serverPrefs = api.appContext.getSharedPreferences("serveur", Context.MODE_PRIVATE);
        try {
            // The number of copies comes from the int under "modeimp" and defaults to 1. If that
            // key holds another type, getInt throws ClassCastException and the catch also gives 1.
            api.copies=serverPrefs.getInt("modeimp",1);
        }catch (Exception ex){
            api.copies=1;
        }
        try {
            serverPrefs.getString("modeimp","");
        }catch (Exception ex){

        }
        try {
            serverPrefs.getInt("modeimp",0);
        }catch (Exception ex){

        }
        // The "config" file holds the receipt texts, read with "" as the default.
        SharedPreferences configPrefs = api.appContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        try{
            // Both headerText and subHeader come from the same "enteteti" key, so they always hold
            // the same text.
            api.headerText=configPrefs.getString("enteteti","");
            api.subHeader=configPrefs.getString("enteteti","");
        }catch (Exception ex){
            api.headerText="";
            api.subHeader="";
        }
        try{
            // The footer comes from "piedti", and "" if the read fails.
            api.footerText=configPrefs.getString("piedti","");
            configPrefs.getString("piedti","");
        }catch (Exception ex){
            api.footerText="";
        }
        try{
            configPrefs.getString("slogan","");
        }catch (Exception ex){

        }
        try{
            configPrefs.getString("entetecc","");
        }catch (Exception ex){

        }
        try{
            configPrefs.getString("piedcc","");
        }catch (Exception ex){

        }
        try{
            // agencyAddress comes from "mentionti", and falls back to "" on a type mismatch.
            api.agencyAddress=configPrefs.getString("mentionti","");
        }catch (Exception ex){
            System.out.println("XXXXX"+ex.getMessage());
            api.agencyAddress="";
        }
        try{
            configPrefs.getString("mentioncc","");
        }catch (Exception ex){
            System.out.println("XXXXX"+ex.getMessage());
        }
        try{
            // footerNote comes from "mentionbg", with the same fallback.
            api.footerNote=configPrefs.getString("mentionbg","");
        }catch (Exception ex){
            System.out.println("XXXXX"+ex.getMessage());
            api.footerNote="";
        }




        // The layout is set only after the login check, and every view access below depends on it.
        setContentView(R.layout.activity_accueil);



        // ButterKnife fills the @BindView fields. This must come after setContentView, or the
        // bound views are null.
        this.unbinder = ButterKnife.bind(this);
        categoryPrefs = new CategoryPrefs(this);
        // The placeholder image is hidden whenever it is currently shown.
        if(emptyView.isShown()) {
            emptyView.setVisibility(View.GONE);
        }

        toolbar.setTitle("LorriNix");
        toolbar.setSubtitle("Gestion de Compagnies de Transport");

        // The toolbar must be the action bar before the toggle is built, so that the toggle's icon
        // goes into it.
        setSupportActionBar(toolbar);

        // Initialize Drawer Layout and ActionBarToggle
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // bind above with our Drawer Layout
        drawer.addDrawerListener(actionBarDrawerToggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
        // Register our MainActivity as Selected Listner
        navigationView.setNavigationItemSelectedListener(this);

        System.out.println("////////////////////////");

        // Must come before the header texts below and before loadRecaps, which read login,
        // userType, company and token.
        session.load(getApplicationContext());

        System.out.println(session.login);
        System.out.println(session.userId);
        System.out.println(session.company);

        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXX");


        // The cards are looked up by id rather than bound. Each click starts its screen through
        // the application context.
        callCard = (CardView) findViewById(R.id.bt_appel_num);
        callCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), VoyagesActivity.class);
                startActivity(intent);
            }
        });

        catalogueCard = (CardView) findViewById(R.id.bt_catalogue);
        // The catalogue card is hidden and gets no click handler.
        catalogueCard.setVisibility(View.GONE);

        scanCard = (CardView) findViewById(R.id.bt_scanqrcode);
        scanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ScannedBarcodeActivity.class);
                startActivity(intent);
            }
        });

        baggageCard = (CardView) findViewById(R.id.bt_gererbg);
        baggageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BagageGererActivity.class);
                startActivity(intent);
            }
        });

        ticketCard = (CardView) findViewById(R.id.bt_gererti);
        ticketCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TicketsGererActivity.class);
                startActivity(intent);
            }
        });

        courierCard = (CardView) findViewById(R.id.bt_gerercc);
        courierCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CourriersGererActivity.class);
                startActivity(intent);
            }
        });

        // Refresh runs loadRecaps again, sending three new requests and overwriting the views when
        // the replies arrive.
        refreshButton =(Button)findViewById(R.id.btrefreshrec);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRecaps();
            }
        });


        // The scan card is hidden even though its click listener is already set.
        scanCard.setVisibility(View.GONE);
        NavigationView nv = findViewById(R.id.nav_view);

        // Index 0 is the drawer's first header, which holds the three user-info views.
        View view = nv.getHeaderView(0);

        TextView login = view.findViewById(R.id.zzzlogin);
        login.setText(session.login);

        TextView typeCompte = view.findViewById(R.id.zzztypecompte);
        typeCompte.setText(session.userType);

        TextView userPos = view.findViewById(R.id.zzzuserpos);
        userPos.setText(session.company);

        //recaps
        ticketDetailsView =(TextView)findViewById(R.id.zdetailsposti);
        baggageDetailsView =(TextView)findViewById(R.id.zdetailsposbg);
        courierDetailsView=(TextView)findViewById(R.id.zdetailsposcc);

        ticketRecapView=(TextView)findViewById(R.id.zrecti);
        baggageRecapView=(TextView)findViewById(R.id.zrecbg);
        courierRecapView=(TextView)findViewById(R.id.zreccc);


        // 60000 ms is the initial timeout per attempt, with Volley's default retry count and
        // backoff multiplier. A policy counts its own retries, so each recap request gets a copy.
        retryPolicy = new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        //request cities list
        SessionContainer sessionContainer = new SessionContainer(getApplicationContext());
        sessionContainer.getCities();


        //request agencies list
        SessionHolder sessionHolder = new SessionHolder(getApplicationContext());
        sessionHolder.getAgencies();
        // The recaps are requested on every creation, so rotating the screen sends the three
        // requests again.
        loadRecaps();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated shows an options menu with no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Every item is reported as handled, with no action taken.
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Only the settings entry opens a screen. Any other drawer item is still reported as
        // handled.
        if (item.getItemId() == R.id.nav_parametres) {
            startActivity(new Intent(getApplicationContext(), ParametresActivity.class));
        }
        return true;
    }

    /**
     * Sends three independent POST requests, each on its own new RequestQueue, so their replies
     * can arrive in any order. Each reply has the form {"total": n, "recappos": [{"POS": name,
     * value}]}. The value key is "TICKETS" for tickets and "MT" for couriers and baggage.
     */
    private void loadRecaps(){

        //loadTicketRecap

        System.out.println(ApiConfig.urlTickets);

        StringRequest ticketsRequest=new StringRequest(Request.Method.POST, ApiConfig.urlTickets, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("/////////////");
                                System.out.println(response);
                System.out.println("------------");

                try{
                    // A malformed reply or a missing key lands in the catch below. The total may
                    // already be shown when building the list fails.
                    JSONObject objx = new JSONObject(response);

                    // NumberFormat.format accepts only a Number. A string "total" throws
                    // IllegalArgumentException, which the catch below absorbs.
                    ticketRecapView.setText(numberFormat.format(objx.get("total")));

                    // For example, one entry with POS "A" and 3 tickets gives <ul><li>A :
                    // <b>3</b></li></ul>.
                    String  detailsHtml="<ul>";
                    JSONArray details =objx.getJSONArray("recappos");
                    for(int k=0;k<details.length();k++){
                        JSONObject det = details.getJSONObject(k);
                        // htmlEncode escapes &, < and > in the point-of-sale name, so the name
                        // shows as plain text and cannot change the list markup.
                        detailsHtml=detailsHtml+"<li>"+TextUtils.htmlEncode(det.getString("POS"))+" : <b>"+numberFormat.format(det.get("TICKETS"))+"</b></li>";

                    }

                    detailsHtml=detailsHtml+"</ul>";

                    // On API 24 and later the flagged overload is used; older devices fall back to
                    // the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ticketDetailsView.setText(Html.fromHtml(detailsHtml, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        ticketDetailsView.setText(Html.fromHtml(detailsHtml));// or for older api
                    }




                }
                catch (Exception ex){
                    System.out.println(ex.getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)  {

                try{
                    String message="";

                    // Only the first matching type sets the text. Any other error, such as a parse
                    // error, leaves the message empty, and the toast still shows.
                    if (error instanceof NetworkError) {
                        message=" Erreur Reseau";
                    } else if (error instanceof ServerError) {
                        message=" Server Error";
                    } else if (error instanceof AuthFailureError) {
                        message=" Auth error";
                    } else if (error instanceof NoConnectionError) {
                        message=" Pas de Connexion";
                    } else if (error instanceof TimeoutError) {
                        message=" Timeout";
                    }

                    // The activity is used as the context here because the toast is shown from a
                    // callback.
                    Toast.makeText(MainActivity.this, "Oops!  Une erreur est survenue! "+message, Toast.LENGTH_LONG).show();
                    System.out.println(error.getMessage());


                }catch (Exception  ex){


                }
            }
        }){
            // Volley calls getParams when it builds the body, so the token is sent form-encoded as
            // it stands at send time.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> msgErr=new HashMap<>();

                msgErr.put("token", session.token);

                return msgErr;
            }

        };

        RequestQueue queue = Volley.newRequestQueue(this);
        // The template has never been used, so getCurrentTimeout still returns 60000. With
        // Volley's defaults of 1 retry and multiplier 1, the first attempt waits 60000 ms and the
        // retry waits 60000 + 60000 × 1 = 120000 ms.
        ticketsRequest.setRetryPolicy(new DefaultRetryPolicy(retryPolicy.getCurrentTimeout(), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, retryPolicy.getBackoffMultiplier()));
        queue.add(ticketsRequest);


        //loadCourierRecap

        StringRequest courierRequest=new StringRequest(Request.Method.POST, ApiConfig.urlCouriers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("/////////////");
                                System.out.println(response);
                System.out.println("------------");

                try{
                    JSONObject objx = new JSONObject(response);

                    courierRecapView.setText(numberFormat.format(objx.get("total")));

                    String  detailsHtml="<ul>";
                    JSONArray details =objx.getJSONArray("recappos");
                    for(int k=0;k<details.length();k++){
                        JSONObject det = details.getJSONObject(k);
                        // Same list building as for tickets, reading "MT" in place of "TICKETS".
                        detailsHtml=detailsHtml+"<li>"+TextUtils.htmlEncode(det.getString("POS"))+" : <b>"+numberFormat.format(det.get("MT"))+"</b></li>";

                    }

                    detailsHtml=detailsHtml+"</ul>";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        courierDetailsView.setText(Html.fromHtml(detailsHtml, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        courierDetailsView.setText(Html.fromHtml(detailsHtml));// or for older api
                    }




                }
                catch (Exception ex){
                    System.out.println(ex.getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)  {

                try{
                    String message="";

                    if (error instanceof NetworkError) {
                        message=" Erreur Reseau";
                    } else if (error instanceof ServerError) {
                        message=" Server Error";
                    } else if (error instanceof AuthFailureError) {
                        message=" Auth error";
                    } else if (error instanceof NoConnectionError) {
                        message=" Pas de Connexion";
                    } else if (error instanceof TimeoutError) {
                        message=" Timeout";
                    }

                    Toast.makeText(MainActivity.this, "Oops!  Une erreur est survenue! "+message, Toast.LENGTH_LONG).show();
                    System.out.println(error.getMessage());


                }catch (Exception  ex){


                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> msgErr=new HashMap<>();

                msgErr.put("token", session.token);

                return msgErr;
            }

        };

        // Gets its own copy of the policy, so its retry count is separate from the ticket request.
        courierRequest.setRetryPolicy(new DefaultRetryPolicy(retryPolicy.getCurrentTimeout(), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, retryPolicy.getBackoffMultiplier()));

        RequestQueue couriersReq = Volley.newRequestQueue(this);


        couriersReq.add(courierRequest);

        //loadBaggageRecap

        StringRequest bagsRequest=new StringRequest(Request.Method.POST, ApiConfig.urlBaggages, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("/////////////");
                System.out.println(response);
                System.out.println("------------");

                try{
                    JSONObject objx = new JSONObject(response);

                    baggageRecapView.setText(numberFormat.format(objx.get("total")));

                    String  detailsHtml="<ul>";
                    JSONArray details =objx.getJSONArray("recappos");
                    for(int k=0;k<details.length();k++){
                     JSONObject det = details.getJSONObject(k);
                     detailsHtml=detailsHtml+"<li>"+TextUtils.htmlEncode(det.getString("POS"))+" : <b>"+numberFormat.format(det.get("MT"))+"</b></li>";

                    }

                    detailsHtml=detailsHtml+"</ul>";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        baggageDetailsView.setText(Html.fromHtml(detailsHtml, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        baggageDetailsView.setText(Html.fromHtml(detailsHtml));// or for older api
                    }




                }
                catch (Exception ex){
                    System.out.println(ex.getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)  {

                try{
                    String message="";

                    if (error instanceof NetworkError) {
                        message=" Erreur Reseau";
                    } else if (error instanceof ServerError) {
                        message=" Server Error";
                    } else if (error instanceof AuthFailureError) {
                        message=" Auth error";
                    } else if (error instanceof NoConnectionError) {
                        message=" Pas de Connexion";
                    } else if (error instanceof TimeoutError) {
                        message=" Timeout";
                    }

                    Toast.makeText(MainActivity.this, "Oops!  Une erreur est survenue! "+message, Toast.LENGTH_LONG).show();
                    System.out.println(error.getMessage());


                }catch (Exception  ex){


                }
            }
        }){
              @Override
              protected Map<String, String> getParams() throws AuthFailureError {
                  Map<String, String> msgErr=new HashMap<>();

                  msgErr.put("token", session.token);

                  return msgErr;
              }

          };

          // Same 60000 ms timeout with one retry at 120000 ms, counted separately from the other
          // two requests.
          bagsRequest.setRetryPolicy(new DefaultRetryPolicy(retryPolicy.getCurrentTimeout(), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, retryPolicy.getBackoffMultiplier()));

          RequestQueue bgReq = Volley.newRequestQueue(this);


        bgReq.add(bagsRequest);

    }

    /**
     * Receives the reply to the PendingIntent built in requestUsbPermission. The action string
     * must match the one used there, or the reply is ignored.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                // The lock is this receiver object. getSystemService here belongs to the activity.
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

                    UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A refusal, or a missing extra, stores nothing and shows nothing.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(usbManager != null && usbDevice != null){
                            //call method to set up device communication
                            ApiConfig.loggedIn=true;
                            ApiConfig.usbManager=usbManager;
                            ApiConfig.usbDevice=usbDevice;
                            Toast.makeText(MainActivity.this.getApplicationContext(), "Imprimante OK", Toast.LENGTH_LONG).show();

                        }
                    }
                }
            }
        }
    };

    /**
     * Called at the start of onCreate and again on each attach. When no printer is connected, or
     * no UsbManager is available, nothing happens.
     */
    public void requestUsbPermission() {
        // request user permission to access the usb device
        UsbConnection holder = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager =(UsbManager) this.getSystemService(Context.USB_SERVICE);
        if(holder != null && usbManager != null){
            // The broadcast carries the action string that the filter below matches, so the answer
            // reaches usbPermissionReceiver.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            this.registerReceiver(this.usbPermissionReceiver, filter);
            // The system asks the user and then sends the broadcast above, with
            // EXTRA_PERMISSION_GRANTED set to the answer.
            usbManager.requestPermission(holder.getDevice(),  permissionIntent);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the receivers this screen registered; unregistering one that was never
        // registered throws, and is ignored.
        try { unregisterReceiver(broadcastReceiver); } catch (IllegalArgumentException e) { }
        try { unregisterReceiver(usbPermissionReceiver); } catch (IllegalArgumentException e) { }
        // super.onDestroy runs only after both receivers have been released.
        super.onDestroy();
    }

    /**
     * Registered in onCreate only for a logged-in session, and removed in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {

                Log.i("WICTRANSAPP", "BroadcastReceiver USB Connected");
                UsbDevice deviceId = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // requestUsbPermission picks the first connected printer, which may differ from
                // the device that was just attached.
                if (deviceId != null){
                    requestUsbPermission();
                }
            }

            if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                // loggedIn is cleared for every detached device, printer or not, before the null
                // check.
                ApiConfig.loggedIn=false;
                UsbDevice deviceId = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (deviceId != null){

                    Log.i("WICTRANSAPP", "BroadcastReceiver USB Disconnected");
                    ApiConfig.loggedIn=false;

                }
            }
        }
    };

}
