package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.player.MediaIntentReceiver;
import com.valvanex.android.player.MusicUtils;
import com.valvanex.android.player.Quicklist;
import com.valvanex.android.provider.ValvanexContract;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * The podcast player on the phone: Listen queues the podcasts of the list and the player bar
 * plays them, moves over the queue and pauses.
 */
public class PhonePlayerTest extends PhoneTestBase {

    @Before
    public void oneMinuteStream() throws Exception {
        newProcess();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getBaseUrl().replace("api/", "") + "files/briefing.wav"),
                new ShadowMediaPlayer.MediaInfo(60000, 10));
    }

    /**
     * Forgets the queue held in memory, as a new start of the app's process does: an earlier
     * test's queue holds an earlier application's settings.
     */
    private static void newProcess() throws Exception {
        // Clears the static singleton so the next getInstance() builds it again from stored
        // settings.
        Field instance = Quicklist.class.getDeclaredField("mQuicklist");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Lets the service's thread take the command and the player get ready, the clock moving on
     * only by the player's preparation time, so a track just started stays near its start.
     */
    private void serve() throws Exception {
        // Ten rounds give 300 ms of real waiting but only 200 ms of main-looper time.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        serve();
    }

    private String playing() throws Exception {
        // null while paused or stopped, so a pause reads as null.
        return MusicUtils.isPlaying() ? activity.getService().getCurrentPlayable() : null;
    }

    /**
     * Listens to the first podcast of the Podcasts section from its popup.
     */
    private void listen() throws Exception {
        drawer(2);
        dismissTutorial();
        spinner(1);
        click(grid(), 0);
        frames();
        // Listening from a podcast's popup queues every podcast of the list, pod-1 and pod-2.
        activity.findViewById(R.id.image_read).performClick();
        activity.onBackPressed();
        frames();
        assertTrue(activity.findViewById(R.id.player).isShown());
    }

    @Test
    public void theBarPlaysTheQueueMovesOverItAndPauses() throws Exception {
        // the player's service keeps the device awake only while it plays
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        listen();
        assertEquals(Arrays.asList("pod-1", "pod-2"), Arrays.asList(Quicklist.getInstance().getQueue()));
        tap(R.id.play);
        assertEquals("pod-1", playing());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        frames();
        shot("phone_player_playing");
        // 60000 ms shows as "1:00".
        assertEquals("1:00", ((TextView) activity.findViewById(R.id.totaltime)).getText().toString());

        tap(R.id.next);
        assertEquals("pod-2", playing());
        tap(R.id.prev);
        assertEquals("pod-1", playing());
        tap(R.id.next);
        assertEquals("pod-2", playing());

        // Play toggles, so a second tap pauses.
        tap(R.id.play);
        assertEquals(null, playing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        tap(R.id.play);
        assertEquals("pod-2", playing());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // the queue and its position are kept for the app's next start
        newProcess();
        assertEquals(Arrays.asList("pod-1", "pod-2"), Arrays.asList(Quicklist.getInstance().getQueue()));
        // The position is zero-based, so 1 is pod-2.
        assertEquals(1, Quicklist.getInstance().getCurrentPosition());
    }

    @Test
    public void closingTheBarWhileThePodcastLoadsKeepsItSilent() throws Exception {
        listen();
        activity.findViewById(R.id.play).performClick();
        // the service's thread starts the prepare; the player is not ready yet
        Thread.sleep(200);
        // The real sleep does not advance the looper, so the 10 ms preparation has not completed
        // when the bar closes.
        activity.findViewById(R.id.player_close).performClick();
        serve();
        frames();
        assertFalse(MusicUtils.isPlaying());
        assertFalse(activity.findViewById(R.id.player).isShown());
    }

    @Test
    public void aSkipWithNothingQueuedOrABadStreamAddressLeavesThePlayerWorking() throws Exception {
        // shuffle on and nothing queued: the headset's next key finds no track
        Quicklist.getInstance().setShuffleMode(Quicklist.SHUFFLE_ALL);
        // Only the key down is sent.
        new MediaIntentReceiver().onReceive(activity, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        AppHost.runServices();
        serve();
        // Back to in-order play for the rest of the test.
        Quicklist.getInstance().setShuffleMode(Quicklist.SHUFFLE_NONE);

        // the second podcast's stored stream address is no address at all
        ContentValues values = new ContentValues();
        // The address has no scheme or host.
        values.put("content_url", "briefing.wav");
        activity.getContentResolver().update(ValvanexContract.Contents.CONTENT_URI, values, "id_content=?", new String[]{"pod-2"});
        listen();
        tap(R.id.play);
        assertEquals("pod-1", playing());
        tap(R.id.next);
        // Moving to pod-2 plays nothing, yet the player still answers prev.
        assertEquals(null, playing());
        tap(R.id.prev);
        assertEquals("pod-1", playing());
    }
}
