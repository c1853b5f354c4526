package com.valvanex.android.ui.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * What a user does on the tablet screen: lets the app's work and animations run, picks drawer
 * entries and list items, and reads the screen.
 */
final class Tablet {

    private Tablet() {
    }

    /**
     * Runs the main thread with the clock moving on, so animations end and loaders deliver.
     */
    static void idle() throws Exception {
        // Eight rounds of 200 ms move the clock on 1.6 s in all. The short real sleep lets work on
        // other threads post its results before the next round runs them.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(15);
        }
        // Measures and lays out the whole window at the screen's size, so views have sizes and
        // positions when they are tapped or read afterwards.
        View root = sActivity.getWindow().getDecorView();
        DisplayMetrics dm = sActivity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /**
     * Set by start(), which must run before any other helper here.
     */
    private static MainActivityTablet sActivity;

    static MainActivityTablet start() throws Exception {
        sActivity = (MainActivityTablet) AppHost.start();
        idle();
        return sActivity;
    }

    /**
     * Picks the left drawer's entry, as a tap on it does.
     */
    static Fragment open(int entry) throws Exception {
        ListView menu = (ListView) sActivity.findViewById(R.id.left_drawer);
        // getChildAt counts shown rows, so the entry matches the child only while the drawer list
        // is at its top.
        menu.performItemClick(menu.getChildAt(entry), entry, entry);
        idle();
        // Opening a screen may start a service. It is run, and the thread idled again, so its
        // results are on screen before the fragment is returned.
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
            AppHost.runServices();
            idle();
        }
        return content();
    }

    static Fragment content() {
        return sActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The view with the id on the current screen.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(int id) {
        return (T) content().getView().findViewById(id);
    }

    static void tap(AdapterView<?> list, int position) throws Exception {
        // getChildAt counts from the first shown row. For example, position 5 with row 3 first on
        // screen taps child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    static List<String> texts(View view) {
        return AppHost.texts(view);
    }
}
