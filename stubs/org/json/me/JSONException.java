/*
 * Stand-in for the org.json.me JSON library (no registry serves it): JSONException, unchecked as
 * the app's callers expect.
 */
package org.json.me;

public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }
}
