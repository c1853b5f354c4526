/*
 * Shows the webinars page in a WebView, loading the address from the webinars_url setting.
 */
package com.valvanex.android.ui.common.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvanex.android.R;

/**
 * The Valvanex webinars page, on phone and tablet.
 */
public class WebinarsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView web = (WebView) inflater.inflate(R.layout.fragment_web, container, false);
        // A plain WebViewClient keeps pages reached from links loading in this WebView rather than
        // in another app.
        web.setWebViewClient(new WebViewClient());
        // The webinars_url setting, with the string as its default.
        web.loadUrl(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("webinars_url", getString(R.string.webinars_url)));
        // The WebView itself is the fragment's root view.
        return web;
    }
}
