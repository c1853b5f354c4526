/*
 * Opens the url extra in a JavaScript-enabled WebView and checks each navigation for the OAuth
 * callback address. Other urls load in the same WebView. For a callback url, the oauth_verifier
 * value is pulled out and passed, on a background thread, to the SocialHelper util picked by the
 * requestCode extra. UserUtils then stores that util's access token and secret under the same
 * code.
 */
package com.valvanex.android.ui.tablet;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvanex.android.R;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.SocialHelper;
import com.valvanex.android.utils.UserUtils;

public class SocialActivity extends FragmentActivity {

    private WebView mWebView;
    private int mRequestCode;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_web);
        // Defaults to 0 when the extra is absent; the same code selects the SocialHelper util and
        // the UserUtils slot for the stored token and secret.
        mRequestCode = getIntent().getIntExtra("requestCode", 0);
        mWebView = (WebView) findViewById(R.id.web);

        mWebView.getSettings().setSupportZoom(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Routing navigation through MyWebViewClient is what lets the callback url be caught
        // before it loads.
        mWebView.setWebViewClient(new MyWebViewClient());
        String url = getIntent().getStringExtra("url");
        mWebView.loadUrl(url);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean socialLinks = false;
            LogUtils.LOGE("URL Redirect", "URL: " + url);
            // the OAuth callback carries the verifier in its query parameters
            if (url.startsWith("http://app-callback.example")) {
                String[] urlParts = url.split("http://app-callback.example");
                String tkn = "";

                // urlParts[1] is the url after the callback prefix; for example, a tail
                // "?oauth_token=a&oauth_verifier=b" splits into "?oauth_token=a" and
                // "oauth_verifier=b", and the second pair gives tkn = "b".
                String[] params = urlParts[1].split("&");
                if (params != null) {
                    for (String s : params) {
                        String[] pair = s.split("=");
                        if ("oauth_verifier".equals(pair[0])) {
                            tkn = pair[1];
                            break;
                        }
                    }

                    final Intent resultIntent = new Intent();
                    resultIntent.putExtra("token", tkn);
                    final String verifier = tkn;
                    // verifyAuth must finish before getAccessToken is read, so all three calls run
                    // in order on this one background thread.
                    Thread th = new Thread() {
                        @Override
                        public void run() {
                            try {
                                SocialHelper.getInst(SocialActivity.this).getUtil(mRequestCode).verifyAuth(verifier);
                                UserUtils.setAuthToken(mRequestCode, SocialHelper.getInst(SocialActivity.this).getUtil(mRequestCode).getAccessToken().getToken());
                                UserUtils.setAuthSecret(mRequestCode, SocialHelper.getInst(SocialActivity.this).getUtil(mRequestCode).getAccessToken().getSecret());
                                setResult(RESULT_OK, resultIntent);
                            } catch (Exception e) {
                                LogUtils.LOGE("SocialActivity", "Exception", e);
                            }
                            // finishes once the exchange is over: RESULT_OK only with the token stored
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SocialActivity.this.finish();
                                }
                            });
                        }
                    };
                    th.start();
                }
            } else {
                view.loadUrl(url);
                socialLinks = true;
            }
            // True tells the WebView this url was handled here after being loaded explicitly; for
            // the callback url it returns false, so the WebView goes on to load it itself.
            return socialLinks;
        }
    }
}
