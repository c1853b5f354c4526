/*
 * Checks that the tablet's player bar follows playback started outside the screen. A podcast is
 * picked, so the bar shows but stays idle. A media play/pause key then goes to
 * MediaIntentReceiver, and the bar must show the service's track, its length and a running clock.
 * Setup clears the in-memory queue, starts the API server on stubs/catalogue and registers the
 * podcast file with Robolectric's media player before the activity starts.
 */
package com.valvanex.android.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.player.MediaIntentReceiver;
import com.valvanex.android.player.MusicUtils;
import com.valvanex.android.player.Quicklist;
import com.valvanex.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The podcast player bar on the tablet follows what the player service plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletPlayerTest {

    private ApiServer server;
    private MainActivityTablet activity;

    @Before
    public void startApp() throws Exception {
        // a new process holds no queue in memory
        Field instance = Quicklist.class.getDeclaredField("mQuicklist");
        instance.setAccessible(true);
        // The field is static and is set with a null target, so a queue left by an earlier test in
        // the same runtime could otherwise carry into this one.
        instance.set(null, null);
        server = AppHost.startServer(new File("stubs/catalogue"));
        // Robolectric's player plays only sources registered here: the base URL with "api/"
        // dropped plus "files/briefing.wav", lasting 60000 ms (shown as "1:00") with a 10 ms
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getBaseUrl().replace("api/", "") + "files/briefing.wav"),
                new ShadowMediaPlayer.MediaInfo(60000, 10));
        activity = Tablet.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String text(int id) {
        return ((TextView) activity.getPlayer().findViewById(id)).getText().toString();
    }

    @Test
    public void theBarShowsThePodcastPlayedFromTheHeadset() throws Exception {
        // Section 4, its second title and then its first item pick the podcast; nothing plays yet,
        // so the clock reads "--:--".
        Tablet.open(4);
        ((ViewGroup) Tablet.view(R.id.titles)).getChildAt(1).performClick();
        Tablet.idle();
        Tablet.tap((AdapterView<?>) Tablet.view(R.id.content), 0);
        assertTrue(activity.getPlayer().isShown());
        assertEquals("--:--", text(R.id.currenttime));

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        new MediaIntentReceiver().onReceive(activity, button);
        // The key reaches the player service only once queued services are run; idling then lets
        // the bar refresh.
        AppHost.runServices();
        Tablet.idle();
        assertTrue(MusicUtils.isPlaying());
        assertEquals("pod-1", activity.getService().getCurrentPlayable());
        AppHost.screenshot(activity, "tablet_player");
        assertEquals("1:00", text(R.id.totaltime));
        // Between one and nine seconds have played, e.g. "0:03"; the failure message is the
        // clock's actual text.
        assertTrue(text(R.id.currenttime), text(R.id.currenttime).matches("0:0[1-9]"));
    }
}
