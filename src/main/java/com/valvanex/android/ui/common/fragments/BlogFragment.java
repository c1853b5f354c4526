/*
 * Shows the blog in a WebView whose address comes from the blog_url setting. On the phone, once
 * the view exists, it also switches the action bar to the plain title and hides the library and
 * grid/list options.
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
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;

/**
 * The Valvanex blog page, on phone and tablet.
 */
public class BlogFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView web = (WebView) inflater.inflate(R.layout.fragment_web, container, false);
        // A plain WebViewClient keeps pages reached from links loading inside this WebView instead
        // of handing them to another app.
        web.setWebViewClient(new WebViewClient());
        // The blog_url setting, with the string as its default.
        web.loadUrl(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("blog_url", getString(R.string.blog_url)));
        return web;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The phone shows the section's title, without My Library or the grid/list switch.
        if (getActivity() instanceof MyLibraryManager) {
            // Turning off the custom view and turning on the title together make the action bar
            // show only the activity's title.
            getActivity().getActionBar().setDisplayShowCustomEnabled(false);
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);
            ((MyLibraryManager) getActivity()).myLibrarySetVisible(false);
            ((MenuOptionsManager) getActivity()).setGridListMenuOptionsVisibility(false);
        }
    }
}
