// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps Android API v2): a
// support-library fragment holding one GoogleMap; its view is an empty frame (nothing is drawn).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        // The real one is null before onCreateView.
        return map;
    }
}
