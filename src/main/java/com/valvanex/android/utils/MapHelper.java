package com.valvanex.android.utils;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Distances and map markers for the events and careers maps.
 */
public class MapHelper {

    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * Great-circle distance in kilometres.
     */
    public static double computeDistanceToCoordinates(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine formula with a as the squared half-chord. At most a is 1, giving pi times the
        // radius, about 20015 km, for opposite points.
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The events (QueryEvents columns) that lie closer than radius km to the point, as a new cursor; the
     * source cursor stays open.
     */
    public static Cursor filterSourceByLocation(Cursor source, double lat, double lon, double radius) {
        MatrixCursor filtered = new MatrixCursor(source.getColumnNames());
        // An empty source gives an empty cursor with the source's column names.
        if (source.moveToFirst()) {
            do {
                // Columns 11 and 12 are read as latitude and longitude. A point exactly radius km
                // away is left out.
                if (computeDistanceToCoordinates(source.getDouble(11), source.getDouble(12), lat, lon) < radius) {
                    // Every value is copied as text, so the new cursor's columns hold strings
                    // whatever their stored type.
                    String[] row = new String[source.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = source.getString(i);
                    }
                    filtered.addRow(row);
                }
            } while (source.moveToNext());
        }
        return filtered;
    }

    /**
     * One marker description per event with coordinates (QueryEvents columns).
     */
    public static JSONArray createEventsMarkerInfo(Cursor events) {
        JSONArray markers = new JSONArray();
        if (events.moveToFirst()) {
            do {
                // Rows lacking either coordinate get no marker. The marker's id is column 1.
                if (!events.isNull(11) && !events.isNull(12)) {
                    JSONObject marker = new JSONObject();
                    marker.put("latitude", events.getDouble(11));
                    marker.put("longitude", events.getDouble(12));
                    marker.put("id", events.getString(1));
                    markers.put(marker);
                }
            } while (events.moveToNext());
        }
        return markers;
    }
}
