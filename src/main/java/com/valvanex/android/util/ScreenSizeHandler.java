package com.valvanex.android.util;

import com.valvanex.android.utils.Utils;

/**
 * Tells the tablet layout from the phone one by the screen's smallest width.
 */
public class ScreenSizeHandler {

    private static final int TABLET_MIN_WIDTH_DP = 600;

    public static boolean isTabletMode() {
        // Smallest width ignores rotation, so a device stays in one mode in both orientations.
        return Utils.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }
}
