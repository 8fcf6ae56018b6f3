/*
 * Signs a user in. The screen collects an identifier, a password and a company code, checks that
 * none is empty, and POSTs them as form fields to ApiConfig.urlLogin through Volley while a
 * blocking progress dialog is shown. When the reply's "res" is "OK", the user record and tokens go
 * into the "wicstock" preferences, and the identifier, the returned code and optional print
 * parameters go into "config". SessionStore is then reloaded and checkAuthResult decides whether
 * MainActivity opens. The errorMessage field is shared by the click handler, checkAuthResult and
 * the error listener, and errorText shows whichever message applies.
 */
package com.welteno.wictransapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welteno.wictransapp.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import app.voyage.data.SessionStore;
import app.voyage.data.ApiConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;

public class LoginActivity extends AppCompatActivity {

    /**
     * Last submitted values. getParams reads them only when Volley builds the request body, so
     * they must stay unchanged until the request has been sent.
     */
    public String username = null;
    public String password = null;
    public String societe = null;
    /**
     * Accumulated message text. An empty string means no error to display, and every check below
     * tests for exactly that.
     */
    public String errorMessage = "";
    public final SessionStore authHelper = new SessionStore();
    public EditText usernameField;
    public EditText passwordField;
    public EditText societeField;
    public Button loginButton;
    public TextView errorText;
    public ProgressDialog progressDialog;

    /**
     * Runs after the session has been reloaded from preferences. A positive userId counts as
     * success; zero or a negative value falls to the generic error message.
     */
    public void checkAuthResult() {
        int userId = 0;
        try {
            userId = authHelper.userId;
        } catch (NullPointerException er) {
            errorMessage = "une erreur est survenue. Veuillez recommencer";
        }

        if (userId > 0) {
            errorText.setText("");
            Toast.makeText(getApplicationContext(), "Authentification reussie ", Toast.LENGTH_LONG).show();
            Intent main = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP together with finish() removes the login screen, so going back from
            // MainActivity does not return here.
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(main);
            finish();

        } else {
            // The message is replaced rather than appended, so any earlier text is dropped before
            // the generic failure message is set.
            errorMessage = "";
            errorMessage = errorMessage + "une erreur est survenue. Veuillez recommencer";
        }

        if (!errorMessage.equals("")) {
            errorText.setText(errorMessage);
        }

    }

    /**
     * Instantiates ApiConfig and discards the instance; this class only reads ApiConfig's static
     * members.
     */
    public LoginActivity() {
        new ApiConfig();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform rejects the
        // feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.login);

        usernameField = (EditText) findViewById(R.id.mUsername);
        passwordField = (EditText) findViewById(R.id.mPasse);
        societeField = (EditText) findViewById(R.id.mSociete);
        loginButton = (Button) findViewById(R.id.btConnexion);
        errorText = (TextView) findViewById(R.id.zone_errtext);

        // "config" holds what was entered on a previous successful login. The company field is
        // refilled from the code the server returned, so if the user typed "abc" and the reply's
        // code was "XYZ", the next launch shows "XYZ".
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        try {
            usernameField.setText(prefs.getString("user", ""));
        } catch (Exception er) {}

        try {
            societeField.setText(prefs.getString("societe", ""));
        } catch (Exception er) {}

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the state of the previous attempt, so a stale message from an earlier
                // failure is not shown with the new result.
                errorMessage = "";
                errorText.setText("");
                username = usernameField.getText().toString();
                password = passwordField.getText().toString();
                societe = societeField.getText().toString();

                // Messages are concatenated, not replaced. Empty identifier and password give
                // "Veuillez saisir votre Identifiant \nVeuillez saisir votre mot de passe \n", and
                // no request is sent.
                if (username.equals("")) {
                    errorMessage = "Veuillez saisir votre Identifiant \n";
                }

                if (password.isEmpty()) {
                    errorMessage = errorMessage + "Veuillez saisir votre mot de passe \n";
                }

                if (societe.isEmpty()) {
                    errorMessage = errorMessage + "Veuillez saisir le code de la société \n";
                }

                // A request is sent only when all three fields are non-empty.
                if (errorMessage.isEmpty()) {


                    String urlJsonObj = ApiConfig.urlLogin;
                    Map<String, String> postParam = new HashMap<String, String>();
                    postParam.put("id", username);
                    postParam.put("passe", password);
                    postParam.put("societe", societe);
                    JSONObject jsonRawObj = new JSONObject(postParam);

                    // dialog afficher message d'attente
                    progressDialog = new ProgressDialog(LoginActivity.this);
                    progressDialog.setMessage("Veuillez patienter Connexion en cours !");
                    // The dialog cannot be dismissed by the user and blocks the screen until a
                    // Volley callback dismisses it, which stops a second click from overwriting
                    // the fields while a request is in flight.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // The reply is handled as raw text and parsed here. By default Volley delivers
                    // both listeners on the main thread, which is why they can update the views
                    // directly.
                    Request stringRequest = new StringRequest(Request.Method.POST, urlJsonObj,
                            new Response.Listener() {
                                // The message for this response; the shared tail after the loop
                                // writes it into errorText.
                                public String err = "";

                                @Override
                                public void onResponse(Object response) {
                                    String rep = (String) response;

                                    JSONObject repObj = null;
                                    // The single-pass loop lets each failure branch break out to
                                    // the shared tail, which sets the error text and closes the
                                    // dialog.
                                    do {


                                        try {
                                            repObj = new JSONObject(rep);
                                            String res = repObj.getString("res");
                                            if (res == null) {
                                                err = "une erreur est survenue. Veuillez recommencer 1111";
                                                break;
                                            }

                                            // Any value other than exactly "OK" counts as a
                                            // failure, and the server's "erreur" field becomes the
                                            // displayed message.
                                            if (!res.equals("OK")) {
                                                try {
                                                    err = repObj.getString("erreur");
                                                }catch(NullPointerException er)
                                                {
                                                    err +="une erreur est survenue. Veuillez recommencer "+er.getMessage();
                                                }
                                                break;
                                            } else {

                                                    SharedPreferences.Editor prefs;

                                                    // If "user" or any of the fields read below is
                                                    // missing, a JSONException jumps to the outer catch
                                                    // before commit, so nothing is written to
                                                    // "wicstock".
                                                    JSONObject user = repObj.getJSONObject("user");

                                                    prefs = getApplicationContext().getSharedPreferences("wicstock", Context.MODE_PRIVATE).edit();
                                                    prefs.putInt("id", user.getInt("id"));
                                                    prefs.putString("uid", user.getString("uid"));
                                                    prefs.putString("email", user.getString("email"));
                                                    prefs.putString("mobile", user.getString("mobile"));
                                                    prefs.putString("session", user.getString("session"));
                                                    prefs.putString("secret", user.getString("secret"));
                                                    prefs.putString("type", user.getString("type"));
                                                    prefs.putString("pos", user.getString("pos"));
                                                    prefs.putString("login", user.getString("login"));
                                                    prefs.putString("nom", user.getString("nom"));
                                                    prefs.putString("code", repObj.getString("code"));
                                                    prefs.putString("societe", repObj.getString("societe"));
                                                    // These three values come from the top level of the
                                                    // reply, not from the user object.
                                                    prefs.putString("token", repObj.getString("token"));


                                                    // commit writes synchronously, so the values are on
                                                    // disk before authHelper.load runs further down.
                                                    prefs.commit();
                                                    prefs = getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit();
                                                    prefs.putString("user", username);
                                                    // The stored company code is the one the server
                                                    // returned, not the text typed in the field. If
                                                    // reading "code" throws here, "wicstock" has already
                                                    // been committed but "config" has not.
                                                    prefs.putString("societe", repObj.getString("code"));

                                                    JSONObject params = null;

                                                    // "params" is optional. Any failure to read it
                                                    // leaves params null, and the print settings then
                                                    // keep whatever values "config" already held.
                                                    try {
                                                        params = (JSONObject) repObj.getJSONObject("params");
                                                    } catch (Exception er) {

                                                    }
                                                    if(params!=null) {
                                                        try {
                                                            // Each key is read on its own, so one missing entry
                                                            // does not prevent the others from being saved. The
                                                            // four header and footer keys fall back to four
                                                            // asterisks; the slogan and the mention keys fall
                                                            // back to an empty string.
                                                            prefs.putString("enteteti", params.getString("enteteti"));
                                                        } catch (Exception er) {
                                                            prefs.putString("enteteti", "****");
                                                        }
                                                        try {
                                                            prefs.putString("piedti", params.getString("piedti"));
                                                        } catch (Exception er) {
                                                            prefs.putString("piedti", "****");
                                                        }
                                                        try {
                                                            prefs.putString("entetecc", params.getString("entetecc"));
                                                        } catch (Exception er) {
                                                            prefs.putString("entetecc", "****");
                                                        }

                                                        try {
                                                            prefs.putString("piedcc", params.getString("piedcc"));
                                                        } catch (Exception er) {
                                                            prefs.putString("piedcc", "****");
                                                        }

                                                        try {
                                                            prefs.putString("slogan", params.getString("slogan"));
                                                        } catch (Exception er) {
                                                            prefs.putString("slogan", "");
                                                        }

                                                        // entete mention ti
                                                        try {
                                                            prefs.putString("mentionti", params.getString("mti"));
                                                        } catch (Exception er) {
                                                            prefs.putString("mentionti", "");
                                                        }

                                                        // entete mention cc
                                                        try {
                                                            prefs.putString("mentioncc", params.getString("mcc"));
                                                        } catch (Exception er) {
                                                            prefs.putString("mentioncc", "");
                                                        }

                                                        // entete mention bg
                                                        try {
                                                            prefs.putString("mentionbg", params.getString("mbg"));
                                                        } catch (Exception er) {
                                                            prefs.putString("mentionbg", "");
                                                        }
                                                    }

                                                    prefs.commit();
                                                    // Runs after both commits, so the session is
                                                    // reloaded only once everything from this reply has
                                                    // been stored.
                                                    authHelper.load(getApplicationContext());// chargement des informations
                                                    err = "";

                                                    checkAuthResult();
                                                    // a session without a user id keeps its message
                                                    err = errorMessage;

                                            }
                                        } catch (JSONException er) {
                                            err = "une erreur est survenue. Veuillez recommencer" + er.getMessage();
                                        }



                                    } while (false);
                                    // Reached on every path through the response handler, so the
                                    // dialog is always dismissed here; on success err is "", which
                                    // clears the error text.
                                    errorText.setText(err);
                                    progressDialog.dismiss();
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            errorMessage = "Une erreur est survenue lors de l'operation";
                            errorText.setText(errorMessage);
                            error.printStackTrace();

                            progressDialog.dismiss();
                        }
                    }) {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", username);
                            params.put("passe", password);
                            params.put("societe", societe);
                            params.put("gcmtoken", ApiConfig.session);
                            params.put("source", "Android");
                            params.put("param", "1");
                            return params;
                        }
                    };
                    // A ten-second timeout with zero retries, so a slow server produces one error
                    // callback and the request is not sent twice.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            10000,
                            0,
                            1.0f));

                    // The request runs asynchronously, so the click handler continues straight to
                    // the check below before any reply arrives.
                    Volley.newRequestQueue(getApplicationContext()).add(stringRequest);

                }


                // At this point errorMessage holds only validation text. When a request was
                // enqueued it is empty, and the callbacks update errorText later.
                if (!errorMessage.equals("")) {
                    errorText.setText(errorMessage);
                }


            }
        });
    }

}
