/*
 * Exercises saving and opening content against an ApiServer stub that serves a temporary folder.
 * Before each test, syncSetup writes a 6000-byte book and a four-article catalogue, starts the
 * stub, syncs contents and runs the queued services. It then registers a DownloadReceiver that
 * records every finish as "id:status". Tests mark items through modifyMine and run the services
 * again. They then compare the file on disk, the offline path in column 10, the receiver's list
 * and the activity ContentUtils.open starts.
 */
package com.valvanex.android.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.valvanex.android.AppHost;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.sync.download.DownloadReceiver;
import com.valvanex.android.sync.download.DownloadService;
import com.valvanex.android.sync.download.DownloadServiceHelper;
import com.valvanex.android.utils.ContentUtils;
import com.valvanex.android.utils.Utils;
import com.valvanex.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Saving an item downloads it from the replacement server; opening it hands it to a viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Its root is handed to AppHost.startServer and holds both the catalogue and the served files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> finished = new ArrayList<>();
    private ApiServer server;
    /**
     * Filled with (byte) i, so the bytes wrap every 256 (i = 256 gives 0 again), making a
     * truncated or shifted copy fail the comparison.
     */
    private final byte[] book = new byte[6000];

    @Before
    public void syncCatalogue() throws Exception {
        new File(folder.getRoot(), "files").mkdirs();
        for (int i = 0; i < book.length; i++) {
            book[i] = (byte) i;
        }
        Files.write(new File(folder.getRoot(), "files/book.epub").toPath(), book);
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so b3 points at an address that refuses connections.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // b1 points at the written book, b2 at a file that is not in the folder, b3 at the closed
        // port, and w1 is an HTML page.
        Files.writeString(new File(folder.getRoot(), "content.json").toPath(), "{\"articles\":["
                + article("b1", "application/epub+zip", "{base}files/book.epub") + ","
                + article("b2", "application/epub+zip", "{base}files/missing.epub") + ","
                + article("b3", "application/epub+zip", "http://127.0.0.1:" + closedPort + "/book.epub") + ","
                + article("w1", "text/html", "http://example.com/page") + "]}");
        // The stub must run before the contents sync, and runServices performs the sync so the
        // rows exist before any test.
        server = AppHost.startServer(folder.getRoot());
        SyncServiceHelper.tryGetContents();
        AppHost.runServices();
        // Registered after the sync, so the list records only download finishes.
        Utils.registerDownloadReceiver(app, new DownloadReceiver() {
            @Override
            public void onFinish(String itemId, int status) {
                finished.add(itemId + ":" + status);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String article(String id, String mime, String url) {
        return "{\"_id\":\"" + id + "\",\"category\":\"leadership\",\"content_content_type\":\"" + mime + "\",\"content_file_size\":1,"
                + "\"content_type\":\"epub\",\"content_updated_at\":\"x\",\"content_url\":\"" + url + "\",\"created_at\":\"x\","
                + "\"description\":\"d\",\"tags\":[],\"title\":\"" + id + "\",\"share_url\":\"s\",\"featured\":false,"
                + "\"updated_at\":\"2026-12-01T10:00:00Z\"}";
    }

    private String offlinePath(String id) {
        Cursor c = DatabaseHelper.getInstance().getContentById(id);
        c.moveToFirst();
        String path = c.getString(10);
        c.close();
        return path;
    }

    @Test
    public void savingDownloadsTheItemAndOpeningShowsTheFile() throws Exception {
        DatabaseHelper.getInstance().modifyMine("b1", true, app);
        AppHost.runServices();

        File file = new File(offlinePath("b1"));
        assertArrayEquals(book, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("b1:0"), finished);

        ContentUtils.getInst().open(app, "b1");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("application/epub+zip", view.getType());

        // a file already there is fetched once more, not twice
        DatabaseHelper.getInstance().modifyMine("b1", false, app);
        // A one-byte file now sits where the download writes. Reading back the whole book shows it
        // was overwritten, and the single extra b1:0 shows one download.
        Files.write(file.toPath(), new byte[]{1});
        DatabaseHelper.getInstance().modifyMine("b1", true, app);
        AppHost.runServices();
        assertArrayEquals(book, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("b1:0", "b1:0"), finished);
    }

    @Test
    public void aFailedDownloadEndsWithItsStatusAndNoOfflineCopy() throws Exception {
        DatabaseHelper.getInstance().modifyMine("b2", true, app);
        AppHost.runServices();
        // a server that can't be reached is tried a few times, then given up
        DatabaseHelper.getInstance().modifyMine("b3", true, app);
        AppHost.runServices();

        // The missing file ends once with status 2. The unreachable server ends three times with
        // status 1.
        assertEquals(List.of("b2:2", "b3:1", "b3:1", "b3:1"), finished);
        // Failed downloads leave the offline path empty.
        assertEquals("", offlinePath("b2"));
        assertEquals("", offlinePath("b3"));
    }

    @Test
    public void anItemSavedAfterACancelDownloadsAndTheWorkerEndsWithTheService() throws Exception {
        // Cancelling before anything is queued must not stop a later save from completing.
        DownloadServiceHelper.cancelDownloads();
        DatabaseHelper.getInstance().modifyMine("b1", true, app);
        AppHost.runServices();
        assertEquals(List.of("b1:0"), finished);

        // Counts worker threads before a service is created and destroyed. The loop allows 5
        // seconds for the count to fall back to that baseline.
        long workers = workers();
        Robolectric.buildService(DownloadService.class).create().destroy();
        for (int waited = 0; workers() > workers; waited += 20) {
            assertTrue("the worker thread outlived its service", waited < 5000);
            Thread.sleep(20);
        }
    }

    private static long workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("DownloadService:Worker")).count();
    }

    @Test
    public void anOnlineItemOpensItsAddressAndAnEpubIsFetchedFirst() throws Exception {
        // An HTML item opens its own address, with no download.
        ContentUtils.getInst().open(app, "w1");
        assertEquals(Uri.parse("http://example.com/page"), shadowOf(app).getNextStartedActivity().getData());

        // An epub with no offline copy starts no activity at once; opening it queues the download,
        // which runServices then completes.
        ContentUtils.getInst().open(app, "b1");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        AppHost.runServices();
        assertTrue(new File(offlinePath("b1")).exists());
    }
}
