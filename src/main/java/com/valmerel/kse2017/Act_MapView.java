/*
 * Shows a web page in a WebView. The URL comes from the "map" intent extra, JavaScript is enabled
 * for it, and a plain WebViewClient keeps link navigation inside this WebView instead of handing
 * it to a browser.
 */
package com.valmerel.kse2017;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the map page of the "map" extra.
 */
public class Act_MapView extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mapview);

        WebView wb_map = findViewById(R.id.wb_map);
        wb_map.getSettings().setJavaScriptEnabled(true);
        wb_map.setWebViewClient(new WebViewClient());
        wb_map.loadUrl(getIntent().getStringExtra("map"));
    }
}
