/*
 * Shows the voyage list one page at a time, fetched by POST from ApiConfig.urlVoyages with the
 * session token and a page number. loadNextPage starts a request, and its listener parses the JSON
 * and hands a successful answer to handleResponse. handleResponse records the paging fields,
 * appends the parsed voyages to the shared list and rebuilds the RecyclerView through
 * displayVoyages. The layout manager built there calls loadNextPage again when a downward scroll
 * hits the end of the list, and pull-to-refresh clears the list and restarts from page one. The
 * isLoading flag keeps at most one request running at a time.
 */
package com.welteno.wictransapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.welteno.wictransapp.R;

import app.voyage.adapter.VoyageAdapter;
import app.voyage.data.ApiConfig;
import app.voyage.data.SessionStore;
import app.voyage.data.Voyage;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;

public class VoyagesActivity extends AppCompatActivity
  implements VoyageAdapter.OnVoyageSelectedListener {


    public RecyclerView recyclerView;
    public VoyageAdapter adapter;
    private ApiConfig api = new ApiConfig();
    /**
     * The single list every page is appended to; each adapter built by displayVoyages is given
     * this same list, and refresh clears it in place.
     */
    public List<Voyage> voyages = new ArrayList<Voyage>();
    public ProgressDialog progressDialog;
    /**
     * Counts the requests started since the last refresh and is sent as pg; loadNextPage
     * increments it before sending, so the first request asks for page 1.
     */
    public int currentPage = 0;

    /**
     * Paging fields copied from the last successful answer by handleResponse; page and pageCount
     * decide whether another page may be fetched.
     */
    public int totalCount = 0;
    public int page = 0;
    public int pageCount = 0;
    public int perPage = 0;
    public int countOnPage = 0;
    public int offset = 0;
    public SessionStore session = new SessionStore();

    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView resultCountText;

    /**
     * 1 while a request is in flight, 0 otherwise; both Volley listeners reset it.
     */
    public int isLoading = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the title and the action bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        // Set the content layout for activity
        setContentView(R.layout.activity_voyagesliste);

        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        this.resultCountText = (TextView) findViewById(R.id.resumenombre);

        this.recyclerView = (RecyclerView) findViewById(R.id.rv);
        // getParams reads the token loaded here each time a request is built, so this must happen
        // before the first loadNextPage.
        session.load(getApplicationContext());


        // add pull to refesh listener
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // reload from the first page
                        voyages.clear();
                        // With currentPage back at 0, loadNextPage skips its page>=pageCount test,
                        // so the first page is fetched whatever pageCount the previous answer
                        // left. If a request is still in flight, loadNextPage returns at once and
                        // nothing is reloaded.
                        currentPage = 0;
                        page = 0;
                        // the list shown is emptied too, so a scroll before the answer binds no lost row
                        displayVoyages(voyages);
                        loadNextPage();
                        // Only the pull spinner is stopped here; the progress dialog opened by
                        // loadNextPage shows the wait.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        loadNextPage();

    }



    /**
     * Example: after an answer with page 2 and npg 3, a further call proceeds and sends pg 3; once
     * an answer reports page 3 of 3, further calls return without a request.
     */
    public final void loadNextPage() {
        if (isLoading==1) {return;}

        // The first call after creation or refresh skips this test, since pageCount is only known
        // once an answer arrives.
        if (currentPage!=0 && page>=pageCount) {return;}

        isLoading = 1;
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Veuillez patienter Chargement de la liste de voyages en cours !");
        this.progressDialog.setCancelable(true);
        // Cancelling the dialog only closes it; the request keeps running.
        this.progressDialog.show();

        currentPage++;

        Request stringRequest =
                new StringRequest(Request.Method.POST, ApiConfig.urlVoyages,
                        new Response.Listener<String>() {
                            // Each request gets its own listener, so this starts empty; any
                            // non-empty value at the end is shown as a toast.
                            public String errorText = "";
                            @Override
                            public void onResponse(String response) {
                                // Reset before parsing, so a malformed answer still lets the next
                                // scroll or refresh send a request.
                                isLoading=0;
                                System.out.println("//////// "+ response + " //////");

                                try {
                                    JSONObject jsonObj = new JSONObject(response);

                                    String res = jsonObj.getString("res");

                                    if (res==null) {
                                        errorText = "une erreur est survenue. Veuillez recommencer 1111";
                                    } else
                                    if (res.equals("OK")) {

                                        // A total of 0 shows a toast and skips handleResponse, so
                                        // the paging fields and the list keep their previous
                                        // values.
                                        if (jsonObj.getInt("nombre")==0) {
                                            Toast.makeText(getApplicationContext(),"Aucun Voyage ne correspond à vos critères de recherche",Toast.LENGTH_LONG).show();
                                        } else {
                                            // ok alors on regarde e le nombre de resultat est > 0
                                            handleResponse(jsonObj);
                                        }
                                    } else {
                                        // A "res" other than OK is reported with the server's
                                        // "errtext"; if that key is missing, getString throws
                                        // JSONException, which the outer catch turns into a
                                        // generic message.
                                        try {
                                            errorText = jsonObj.getString("errtext");
                                        } catch (NullPointerException e) {
                                            errorText += "une erreur est survenue. Veuillez recommencer "+e.getMessage();
                                        }
                                    }
                                } catch (JSONException e) {
                                    errorText = "une erreur est survenue. Veuillez recommencer"+e.getMessage();
                                }


                                progressDialog.dismiss();
                                if (!errorText.equals("")) {
                                    Toast.makeText(getApplicationContext(),"Une erreur est survenue de la recherche "+errorText,Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Do something when error occurred
                                isLoading=0;
                                error.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(),"Une erreur est survenue de la recherche ",Toast.LENGTH_LONG).show();
                            }
                        }
                ) {
                    // Volley calls this when it builds the POST body, so it reads currentPage and
                    // the token at that moment.
                    @Override
                    public Map<String, String> getParams()
                    {
                        System.out.println(currentPage);

                        System.out.println("*****@@@ "+ (session.token == null ? "null" : "***") + " @@@@@***");
                        Map<String, String>  params = new HashMap<String, String>();
                        params.put("token", session.token);
                        params.put("pg", String.valueOf(currentPage));

                        return params;
                    }
                };
        // 15 s timeout and one retry; with a backoff multiplier of 1.0, the retry's timeout grows
        // to 30 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,1,1.0f));
        Volley.newRequestQueue(getApplicationContext()).add(stringRequest);
    }

    public static final int DEFAULT_INDEX = 0;

    /**
     * Rebuilds the adapter and layout manager on every call instead of notifying the existing
     * adapter; the new adapter receives this activity as its tap listener.
     */
    public void displayVoyages(List<Voyage> voyages) {
        System.out.println(voyages);
        this.adapter = new VoyageAdapter(this, voyages, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false){
            // dx here is the vertical distance asked for, and outd is what the list actually
            // scrolled; a positive remainder means a downward scroll reached the end. For example,
            // asking for 30 px with only 12 px left gives 18, so the next page is requested;
            // scrolling up at the top gives a negative remainder and nothing loads.
            @Override
            public int scrollVerticallyBy(int dx, RecyclerView.Recycler outres, RecyclerView.State state) {
                int outd;
                // a horizontal layout does not scroll vertically
                if (getOrientation() == 0) {
                    outd = 0;
                } else {
                    outd = super.scrollVerticallyBy(dx,outres,state);
                }
                // scrolled past the last item: load the next page
                if((dx - outd) > 0){

                    // loadNextPage has its own guards, so repeated scroll events while a page
                    // loads start no second request.
                    if (page < pageCount) {
                        loadNextPage();
                    }

                }
                return outd;
            }
        };
        this.recyclerView.setLayoutManager(linearLayoutManager); // (LinearLayoutManager, HORIZONTAL in case you need horizontal RecyclerView)
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        this.recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }


    /**
     * The position argument is not used; only the voyage's uid is passed on.
     */
    public void openVoyageDetails(Voyage voyage, int position) {
        System.out.println("Click "+ voyage.itinerary);
        // open the voyage sheet with its UID
        Intent intent = new Intent(getBaseContext(), VoyageFicheActivity.class);
        intent.putExtra("UID", voyage.uid);
        startActivity(intent);
    }


    /**
     * Expects the keys nombre, nbsurpg, page, npg, npp and offset, plus a data array when nbsurpg
     * is at least 1. A missing key throws JSONException, which skips the rest of the parsing and
     * goes straight to the count text.
     */
    public void handleResponse(JSONObject response) {

        try {
            System.out.println("||||||||||||||||||||||||||||||||||||||||");
            System.out.println(response.get("nombre"));

            this.totalCount = response.getInt("nombre");
            this.countOnPage = response.getInt("nbsurpg");
            this.page = response.getInt("page");
            this.pageCount = response.getInt("npg");
            this.perPage = response.getInt("npp");
            this.offset = response.getInt("offset");

            System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");


            if (this.countOnPage < 1) {
                Toast.makeText(getApplicationContext(), "Aucun Voyage ne correspond à votre requete ", Toast.LENGTH_LONG).show();
            } else {

                JSONArray jsonArray = response.getJSONArray("data");

                // parse la liste des voyages
                for (int i = 0; i < jsonArray.length() ; i++) {
                    // A voyage that fails to parse is left out with a toast; the remaining items
                    // are still added.
                    try {
                        JSONObject item = jsonArray.getJSONObject(i);
                        System.out.println(item);

                        Voyage v = new Voyage();
                        v.parseJson(item);

                        // on insère dans la liste des voyage
                        this.voyages.add(v);
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        Toast.makeText(getApplicationContext(), "Une erreur est survenue de la recherche ", Toast.LENGTH_LONG).show();
                    }
                }

                displayVoyages(this.voyages);

                try {
                    // Scrolls back to where the new page starts. For example, 28 items with 8 on
                    // this last page scrolls to 20; on the first page, 10 minus 10 is 0. The call is
                    // wrapped because a negative or out-of-range index can throw.
                    this.recyclerView.scrollToPosition(this.adapter.getItemCount()-this.countOnPage);
                }catch (Exception e) {
                    System.out.println("---02----");
                    System.out.println(e.getMessage());
                    System.out.println("-------");
                }
            }

        } catch (JSONException e) {
            System.out.println(e.getMessage());
        }

        String message = "";
        // Example: offset 20 with 8 items on this page and a total of 28 gives "Affichage de 28
        // sur 28".
        if (this.adapter != null && this.adapter.getItemCount()>0) {
            try {
                message = "Affichage de "+(this.offset + this.countOnPage)+ " sur " + this.totalCount;
            } catch (Exception e) {}

        } else {
            message= "Aucun Voyages ne correspond à vos critères";
        }
        this.resultCountText.setText(message);

    }

}
