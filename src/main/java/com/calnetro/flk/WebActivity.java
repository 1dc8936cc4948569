/*
 * Shows the web page whose address arrives in the intent's "url" extra, in a WebView that fills
 * the screen, with that same address as the action-bar title.
 */
package com.calnetro.flk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//---------------------------------------------网页功能--------------------------------------------------
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getExtras().getString("url");
        getSupportActionBar().setTitle(url);

        WebView web = new WebView(this);
        // A plain WebViewClient keeps followed links loading inside this WebView rather than
        // handing them to another app.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(url);
    }
}
