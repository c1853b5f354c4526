/*
 * Screen-side helpers that work through the application context or a given keyboard, tab strip,
 * adapter or text. The search broadcasts reach any receiver registered for their actions, such as
 * those registered by Utils.registerSearchReceiver. configureTabStrip gives every strip one shared
 * style. The two adapter searches map an item id back to a position, and pullLinks scans text for
 * web addresses.
 */
package com.valvanex.android.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.valvanex.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Helpers for the screens: search broadcasts, keyboard, tab strips, adapter look-ups, links.
 */
public class UIUtils {

    public static void sendSearchBroadcast(String query) {
        // Receivers registered for SEARCH_ACTION get the query under SEARCH_QUERY. The broadcast
        // goes out from the application context, so no activity is needed.
        Intent intent = new Intent(SearchReceiver.SEARCH_ACTION);
        intent.putExtra(SearchReceiver.SEARCH_QUERY, query);
        Utils.getContext().sendBroadcast(intent);
    }

    public static void sendSearchModeBroadcast() {
        // Carries no extras, only the action.
        Utils.getContext().sendBroadcast(new Intent(SearchReceiver.SEARCH_MODE_ACTION));
    }

    public static void hideSoftKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard whether it was opened explicitly or implicitly.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * The common look of the tab strips; paddingRes is the tabs' left and right padding.
     */
    public static void configureTabStrip(PagerSlidingTabStrip tabs, int paddingRes) {
        tabs.setTextColorResource(R.color.dark_gray);
        tabs.setSelectedTextColorResource(R.color.text_blue);
        tabs.setIndicatorColorResource(R.color.text_blue);
        tabs.setDividerColorResource(R.color.invisible_color);
        tabs.setUnderlineColorResource(R.color.invisible_color);
        // paddingRes is a dimension resource id, not a pixel value.
        tabs.setTabPaddingLeftRightResource(paddingRes);
        tabs.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        tabs.setTabSelectedTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tabs.setTextSizeResource(R.dimen.ml_tabs_fontsize);
    }

    /**
     * Position of the item whose id the adapter gives for it, or -1.
     */
    public static int selectPositionFromAdapter(ListAdapter adapter, String itemId) {
        if (adapter != null && itemId != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Matches by equals against getItem, so the adapter's items must be the id strings
                // themselves. With duplicate ids the first wins; items "a", "b", "c" and itemId
                // "b" give 1.
                if (itemId.equals(adapter.getItem(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * {group, child} of the child whose id the adapter gives for it, or {-1, -1}.
     */
    public static int[] selectPositionFromExpandableAdapter(ExpandableListAdapter adapter, String itemId) {
        if (adapter != null && itemId != null) {
            for (int group = 0; group < adapter.getGroupCount(); group++) {
                for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                    // Groups are scanned in order and the children within each, so the first match
                    // wins. Example: itemId in group 1 at child 0 gives {1, 0}.
                    if (itemId.equals(adapter.getChild(group, child))) {
                        return new int[]{group, child};
                    }
                }
            }
        }
        // Both values are -1, so checking either one is enough for the caller.
        return new int[]{-1, -1};
    }

    /**
     * The web addresses in the text, in order.
     */
    public static List<String> pullLinks(String text) {
        List<String> links = new ArrayList<String>();
        // Null text gives an empty list, never null.
        if (text != null) {
            // WEB_URL also matches bare domain names without a scheme, so such matches come back
            // without one.
            Matcher m = Patterns.WEB_URL.matcher(text);
            while (m.find()) {
                links.add(m.group());
            }
        }
        return links;
    }
}
