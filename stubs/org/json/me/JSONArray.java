/*
 * Stand-in for the org.json.me JSON library (no registry serves it): JSONArray with the members
 * the app calls, handing the work on to Android's org.json.
 */
package org.json.me;

public class JSONArray {

    final org.json.JSONArray json;

    public JSONArray() {
        json = new org.json.JSONArray();
    }

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public double getDouble(int index) {
        try {
            return json.getDouble(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONArray put(Object value) {
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).json;
        } else if (value instanceof JSONArray) {
            value = ((JSONArray) value).json;
        }
        json.put(value);
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
