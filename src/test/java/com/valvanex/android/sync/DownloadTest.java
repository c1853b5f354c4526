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
import com.valvanex.android.utils.ContentUtils;
import com.valvanex.android.utils.Utils;
import com.valvanex.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Saving an item downloads it from the replacement server; opening it hands it to a viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> finished = new ArrayList<>();
    private ApiServer server;
    private final byte[] book = new byte[6000];

    @Before
    public void syncCatalogue() throws Exception {
        new File(folder.getRoot(), "files").mkdirs();
        for (int i = 0; i < book.length; i++) {
            book[i] = (byte) i;
        }
        Files.write(new File(folder.getRoot(), "files/book.epub").toPath(), book);
        Files.writeString(new File(folder.getRoot(), "content.json").toPath(), "{\"articles\":["
                + article("b1", "application/epub+zip", "{base}files/book.epub") + ","
                + article("b2", "application/epub+zip", "{base}files/missing.epub") + ","
                + article("w1", "text/html", "http://example.com/page") + "]}");
        server = AppHost.startServer(folder.getRoot());
        SyncServiceHelper.tryGetContents();
        AppHost.runServices();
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

        assertEquals(List.of("b2:2"), finished);
        assertEquals("", offlinePath("b2"));
    }

    @Test
    public void anOnlineItemOpensItsAddressAndAnEpubIsFetchedFirst() throws Exception {
        ContentUtils.getInst().open(app, "w1");
        assertEquals(Uri.parse("http://example.com/page"), shadowOf(app).getNextStartedActivity().getData());

        ContentUtils.getInst().open(app, "b1");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        AppHost.runServices();
        assertTrue(new File(offlinePath("b1")).exists());
    }
}
