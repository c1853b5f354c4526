/*
 * Shared setup for the tablet tests that extend it. Before each test, an API server is started on
 * stubs/catalogue and the tablet activity is started against it; after each test, the server is
 * stopped. Subclasses use the protected server and activity fields directly, and may replace
 * activity themselves, for example by restarting.
 */
package com.valvanex.android.ui.tablet;

import com.valvanex.android.AppHost;
import com.valvanex.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The tablet started on the catalogue in stubs/catalogue, before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class TabletTestBase {

    protected ApiServer server;
    protected MainActivityTablet activity;

    @Before
    public void startApp() throws Exception {
        server = AppHost.startServer(new File("stubs/catalogue"));
        activity = Tablet.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
