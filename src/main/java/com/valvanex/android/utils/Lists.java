/*
 * Creates empty ArrayLists, the element type taken from the caller.
 */
package com.valvanex.android.utils;

import java.util.ArrayList;

/**
 * Collection helpers.
 */
public class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
