// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API v2): a pin on a
// GoogleMap. The map creates it and hands in a Host through which it removes itself and shows its
// info window.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Link back to the owning map (maps and markers live in different packages). */
    public interface Host {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final LatLng position;
    private final String title;
    private final Host host;

    public Marker(MarkerOptions options, Host host) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.position = options.position;
        this.title = options.title;
        this.host = host;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Takes the marker off its map. */
    public void remove() {
        host.remove(this);
    }

    /** Asks the map's info-window adapter for this marker's window. */
    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
