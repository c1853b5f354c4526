/*
 * Holds one shared int constant, -1, for classes implementing this interface.
 */
package org.json.me;

public interface None {
    static final int none = -1;
}
