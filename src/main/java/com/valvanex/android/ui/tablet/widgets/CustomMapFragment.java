/*
 * Extends the Google map fragment to center the map on the device, keep a set of pins and report
 * the visible area to a listener. The map first centers on fixed coordinates. When the location
 * client connects in onStart, the map moves to the last known position and the client then
 * disconnects, so the fix is taken once per start. Camera moves are debounced by three seconds
 * before a runnable reports the visible center and a radius to the registered
 * LocationUpdatedCallback. Pins are rebuilt from a JSON array, with each marker's id stored as its
 * title. Selecting a pin swaps it for a red copy, and resetting swaps it back to blue, so
 * mCurrentMarkers must be updated on every swap. mFollowLocationUpdates is set by onStart, cleared
 * by any camera change and read by onConnected.
 */
package com.valvanex.android.ui.tablet.widgets;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valvanex.android.R;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.MapHelper;
import com.valvanex.android.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class CustomMapFragment extends SupportMapFragment implements
                GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    /**
     * Zoom level used both for the fixed starting position and for the move to the current
     * location.
     */
    private final float mDefaultZoomLevel = 10f;
    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    private Location mCurrentLocation;
    /**
     * Always the red copy added by updateSelectedMarker, never the marker that was clicked, which
     * has already been removed from the map.
     */
    private Marker mCurrentlySelectedMarker;
    /**
     * Starts true in onStart and is cleared by the first camera change, after which onConnected no
     * longer moves the map.
     */
    private boolean mFollowLocationUpdates;
    private boolean mFollowMarkerOnClick;
    private Handler mHandler;
    private LocationUpdatedCallback mLocationCallbackReceiver;
    /**
     * Mirrors the pins on the map; each selection swap replaces an entry, so lookups by title
     * still find the current marker object.
     */
    private ArrayList<Marker> mCurrentMarkers;
    
    /**
     * Runs on mHandler, either at once after a location move or three seconds after the last
     * camera change.
     */
    private Runnable mPostLocationChangeRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.LOGE("Location", "Delayed after 3 seconds.");

            // Skipped when no listener is set or the map or its camera is not available.
            if (mLocationCallbackReceiver != null && getMap() != null
                            && getMap().getCameraPosition() != null) {
                LatLng center = getMap().getCameraPosition().target;
                // The radius is the distance from the center to the north-east corner of the
                // visible region, which covers the whole on-screen area.
                LatLng northeast = getMap().getProjection()
                                .getVisibleRegion().latLngBounds.northeast;
                double distance = MapHelper
                                .computeDistanceToCoordinates(northeast.latitude,
                                                northeast.longitude, center.latitude, center.longitude);
                
                // Example: if that distance comes out as 30, the listener is given 80, so zooming
                // in never shrinks the radius below 80.
                if (distance < 80) {
                    distance = 80;
                }
                mLocationCallbackReceiver.onLocationChanged(center.latitude, center.longitude,
                                distance);
            }
        }
    };

    /**
     * A public no-argument constructor is needed so the framework can re-create the fragment.
     */
    public CustomMapFragment() {
        super();
    }

    /**
     * Whether the map should center itself on the marker after the user hits on
     * the marker
     */
    public void setFollowMarkerOnClick(boolean followMarkerOnClick) {
        this.mFollowMarkerOnClick = followMarkerOnClick;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here; updateMarkersOnMap also creates it if it is still null.
        mCurrentMarkers = new ArrayList<Marker>();
        mFollowMarkerOnClick = false;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFollowLocationUpdates = true;

        // The fragment serves as both connection and failure callback; the client is connected in
        // onStart, not here.
        mLocationClient = new LocationClient(getActivity(), this, this);
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Created on the thread calling onViewCreated, so the debounced runnable runs on that
        // thread, where the map calls are made.
        mHandler = new Handler();

        // When the map is unavailable, no listeners or starting position are set.
        if (getMap() != null) {
            // custom window adapter to suppress the window
            getMap().setInfoWindowAdapter(new MapWindowAdapter(Utils.getContext()));

            // set up callbacks for when camera is scrolled.
            getMap().setOnCameraChangeListener(new CameraScrollListener());

            // This listener consumes marker clicks, so the map's default click handling does not
            // run.
            getMap().setOnMarkerClickListener(new MarkerClickListener());

            // set the initial zoom level
            // default location = San Francisco
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.793661, -122.396883),
                            mDefaultZoomLevel));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start re-enables following, so onConnected moves to the user's location again
        // after a restart.
        mFollowLocationUpdates = true;
        if (mFollowLocationUpdates) {
            // start updating the location
            mLocationClient.connect();
        }
    }

    @Override
    public void onStop() {
        // Disconnecting here pairs with connect in onStart; onConnected may already have
        // disconnected after its single reading.
        mLocationClient.disconnect();
        super.onStop();

    }

    /**
     * The listener may be replaced or set to null at any time; the runnable and the marker
     * listener both check for null before calling it.
     */
    public void updateLocationCallbackReceiver(LocationUpdatedCallback callbackReceiver) {
        mLocationCallbackReceiver = callbackReceiver;
    }

    /**
     * Synchronized on the fragment, so two refreshes cannot interleave their clear and add steps.
     * The selection is dropped because every old marker goes away. If the map is missing, the list
     * is emptied and stays empty.
     */
    public synchronized void updateMarkersOnMap(JSONArray markers) {
        if (mCurrentMarkers != null) {
            mCurrentMarkers.clear();
        }
        else {
            mCurrentMarkers = new ArrayList<Marker>();
        }

        mCurrentlySelectedMarker = null;
        if (getMap() != null) {
            GoogleMap map = getMap();
            // map.clear removes every marker from the map, not only those tracked in the list.
            map.clear();
            for (int i = 0; i < markers.length(); i++) {
                JSONObject currentMarker = markers.getJSONObject(i);
                // Each JSON object must have latitude, longitude and id keys; the id is stored as
                // the title so it can be matched and reported later.
                Marker marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(currentMarker.getDouble(MarkerInfo.COORD_LATITUDE),
                                                currentMarker.getDouble(MarkerInfo.COORD_LONGITUDE))).icon(BitmapDescriptorFactory.fromResource(R.drawable.ap_pin_blue))
                                .title(currentMarker.getString(MarkerInfo.ID)));
                mCurrentMarkers.add(marker);
            }
        }
    }

    /**
     * Sets the specified marker to selected and resets the previously selected
     * one
     */
    public void updateSelectedMarker(Marker marker) {
        // Clicking the already selected marker does nothing, which avoids stacking red copies.
        if (getMap() != null && !marker.equals(mCurrentlySelectedMarker)) {
            // The previous selection is turned back to blue first, so at most one red pin exists.
            resetSelectedMarker();

            GoogleMap map = getMap();
            // add a selected copy of the marker, then delete the old one
            Marker markerToAdd = map.addMarker(new MarkerOptions()
                            .position(marker.getPosition())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ap_pin_red))
                            .title(marker.getTitle()));

            // A marker's look cannot be changed in place here, so it is replaced: a copy is added
            // and the original is removed from the map and from the list.
            marker.remove();

            // swap the added marker out
            mCurrentMarkers.remove(marker);
            mCurrentMarkers.add(markerToAdd);
            mCurrentlySelectedMarker = markerToAdd;
            // The info window shown is the empty no_info_window layout from MapWindowAdapter.
            mCurrentlySelectedMarker.showInfoWindow();

            if (mFollowMarkerOnClick) {
                // center the camera on the marker
                getMap().animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        }
    }
    
    /**
     * selects the marker with the given id
     * @param locationId
     */
    public void updateSelectedMarkerById(final String locationId) {
        // Linear search by title; the first match is selected, and an unknown id changes nothing.
        if (mCurrentMarkers != null ) {
            for (Marker marker : mCurrentMarkers) {
                String markerId = marker.getTitle();
                if (markerId.equals(locationId)) {
                    updateSelectedMarker(marker);
                    return;
                }
            }
        }
    }

    /**
     * Reverse any selected marker back into its original state
     */
    public void resetSelectedMarker() {
        // A no-op when nothing is selected or the map is unavailable.
        if (mCurrentlySelectedMarker != null && getMap() != null) {
            GoogleMap map = getMap();
            // add an unselected copy of the marker, then delete the old one
            Marker markerToAdd = map.addMarker(new MarkerOptions()
                            .position(mCurrentlySelectedMarker.getPosition())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ap_pin_blue))
                            .title(mCurrentlySelectedMarker.getTitle()));

            mCurrentlySelectedMarker.remove();

            // swap the added marker out
            mCurrentMarkers.remove(mCurrentlySelectedMarker);
            mCurrentMarkers.add(markerToAdd);
            // Cleared so the next updateSelectedMarker does not try to reset a marker that has
            // already been removed.
            mCurrentlySelectedMarker = null;
        }
    }

    /**
     * JSON key names that updateMarkersOnMap expects in each marker object.
     */
    public interface MarkerInfo {
        public static final String COORD_LATITUDE = "latitude";

        public static final String COORD_LONGITUDE = "longitude";

        public static final String ID = "id";
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtils.LOGE(getTag(), "Connection failed! " + connectionResult);
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        LogUtils.LOGE(getTag(), "Connected!");

        // getLastLocation may give null when no fix is known; that case is caught by the check
        // below.
        mCurrentLocation = mLocationClient.getLastLocation();

        LogUtils.LOGE("LocationUpdateListener", "Location updated: " + mCurrentLocation);

        // The move only happens while following; the runnable is posted at once, not delayed, so
        // the listener learns the new area right away.
        if (mFollowLocationUpdates && getMap() != null && mCurrentLocation != null) {

            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation
                            .getLatitude(), mCurrentLocation.getLongitude()),
                            mDefaultZoomLevel));

            mHandler.post(mPostLocationChangeRunnable);

        }
        // Disconnecting after one reading makes the location lookup a one-shot for each onStart.
        mLocationClient.disconnect();
    }

    @Override
    public void onDisconnected() {
        LogUtils.LOGE(getTag(), "Disconnected");
    }

    class CameraScrollListener implements GoogleMap.OnCameraChangeListener {
        @Override
        public void onCameraChange(CameraPosition position) {
            // Any camera change, including a programmatic move, stops the map from following the
            // location.
            mFollowLocationUpdates = false;

            // After the user stops scrolling for 3 seconds, we re-query for
            // locations.
            if (mHandler != null) {
                // Removing the pending run before posting a new one debounces the moves: changes
                // at 0 s and 2 s lead to a single report at 5 s.
                mHandler.removeCallbacks(mPostLocationChangeRunnable);
                mHandler.postDelayed(mPostLocationChangeRunnable, 3000);
            }
        }
    }
    
    class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            updateSelectedMarker(marker);

            if (mFollowMarkerOnClick) {
                // center the camera on the marker
                getMap().animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }

            if (mLocationCallbackReceiver != null) {
                // The title is the id taken from the JSON array; the red copy keeps the same
                // title, so the id stays valid after the swap.
                mLocationCallbackReceiver.onMarkerClicked(marker.getTitle());
            }

            // Returning true tells the map the click is handled, so its default behaviour of
            // showing the window and centering does not run.
            return true;
        }
    }

    public interface LocationUpdatedCallback {
        public void onLocationChanged(double latitude, double longitude, double radius);

        public void onMarkerClicked(String id);
    }

    public class MapWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private LayoutInflater mLayoutInflater;

        public MapWindowAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning a view here makes it the whole info window, so getInfoContents is not
            // used.
            return mLayoutInflater.inflate(R.layout.no_info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }
}
