package com.valvanex.android.ui.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvanex.android.R;

/**
 * Shows the page of the intent's address, e.g. an event's registration page, inside the app.
 */
public class BrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_web);
        WebView web = (WebView) findViewById(R.id.web);
        // Without a client, a tapped link would leave the app for a browser; this keeps it in this
        // view.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getIntent().getDataString());
    }
}
