package com.valvanex.android.ui.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourTest {

    static void idle() throws Exception {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            AppHost.settle();
        }
    }

    static void shot(Activity a, String name) throws Exception {
        idle();
        AppHost.screenshot(a, name);
        System.out.println("TOUR " + name + " " + AppHost.texts(a.getWindow().getDecorView()));
    }

    static void tut(Activity a, String name) throws Exception {
        idle();
        android.content.Intent i = shadowOf(a).getNextStartedActivity();
        System.out.println("NEXT " + i);
        if (i == null) return;
        Activity t = org.robolectric.Robolectric.buildActivity(TutorialActivity.class, i).setup().get();
        AppHost.screenshot(t, "x");
        View root = t.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(b);
        AppHost.screenshot(a, "x");
        a.getWindow().getDecorView().draw(c);
        root.draw(c);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        t.finish();
    }

    static void click(Activity a, int id, int pos) throws Exception {
        AdapterView<?> v = (AdapterView<?>) a.findViewById(R.id.content_frame).findViewById(id);
        AppHost.screenshot(a, "tmp");
        v.performItemClick(v.getChildAt(pos - v.getFirstVisiblePosition()), pos, v.getItemIdAtPosition(pos));
    }

    @Test
    public void tour() throws Exception {
        ApiServer server = AppHost.startServer(new File("stubs/catalogue"));
        try {
            Activity a = AppHost.start();
            idle();
            ListView menu = (ListView) a.findViewById(R.id.left_drawer);
            menu.performItemClick(null, 5, 5);
            idle();
            AppHost.runServices();
            AdapterView<?> tw = (AdapterView<?>) a.findViewById(R.id.twitter_grid);
            tw.performItemClick(tw.getChildAt(0), 0, 0);
            System.out.println("NEXT " + shadowOf(a).getNextStartedActivity());
            AdapterView<?> li = (AdapterView<?>) a.findViewById(R.id.linkedin_grid);
            li.performItemClick(li.getChildAt(0), 0, 0);
            System.out.println("NEXT " + shadowOf(a).getNextStartedActivity());
            menu.performItemClick(null, 8, 8);
            idle();
            AppHost.runServices();
            click(a, R.id.content, 1);
            shot(a, "contact_office");
            a.findViewById(R.id.contact_email).performClick();
            System.out.println("NEXT " + shadowOf(a).getNextStartedActivity());
            menu.performItemClick(null, 3, 3);
            idle();
            a.findViewById(R.id.filter_list).performClick();
            shot(a, "news_list");
            click(a, R.id.content, 0);
            a.findViewById(R.id.content_frame).findViewById(R.id.image_share).performClick();
            shot(a, "news_share");
            a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            shot(a, "menu_open");
        } finally {
            server.stop();
        }
    }
}
