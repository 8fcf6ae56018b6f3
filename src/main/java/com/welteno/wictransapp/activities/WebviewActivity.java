/*
 * Shows a web page or an HTML string in a full-screen WebView, chosen from the intent extras URL
 * and CONTENU, each read as empty when absent. A non-empty URL is loaded with JavaScript and DOM
 * storage on. Otherwise a non-empty CONTENU is rendered as HTML, and with both empty a Bilan page
 * is built from the saved session's token, company and login. Link taps stay inside the WebView in
 * both URL cases.
 */
package com.welteno.wictransapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.welteno.wictransapp.R;

import app.voyage.data.SessionStore;

public class WebviewActivity extends AppCompatActivity {

    public WebView webView;

    public String content;
    public String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.webview);
        SessionStore session = new SessionStore();
        // The session is only used when both extras are empty.
        session.load(getApplicationContext());


        Intent intent = getIntent();


        try {
            this.content = intent.getStringExtra("CONTENU");
            if (this.content==null) {this.content = "";}
            System.out.println(this.content);
        } catch  (Exception e) {
            this.content = "";
        }

        try {
            this.url = intent.getStringExtra("URL");
            if (this.url==null) {this.url = "";}
            System.out.println(this.url);
        } catch  (Exception e) {
            this.url = "";
        }

        if (this.url.isEmpty()) {
            if (!this.content.isEmpty()) {
                // Returns before any WebViewClient is set, so this branch keeps the WebView's
                // default link handling.
                webView.loadDataWithBaseURL(null, this.content, "text/html", "utf-8", null);
                return;
            }
            // Bilan page for the current session
            String BilanUrl = "https://app.coach.example/coachonline/Bilan?token="+ session.token +"&societe="+session.company+"&login="+session.login ;
            System.out.println(BilanUrl.replace("token=" + session.token + "&", "token=***&"));
            webView.loadUrl(BilanUrl);

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // keep the navigation inside this WebView
                    view.loadUrl(url);
                    // Returning true tells the WebView the link was handled, so it does not load
                    // it a second time.
                    return true;
                }
            });
        } else {

            webView.loadUrl(this.url);

            // JavaScript and DOM storage are enabled only in this branch; the Bilan page loads
            // with the WebView defaults.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // keep the navigation inside this WebView
                    view.loadUrl(url);
                    return true;
                }
            });

        }
    }
}
