package com.valvanex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.valvanex.android.ui.tablet.SocialActivity;
import com.valvanex.android.utils.SocialHelper;
import com.valvanex.stub.SocialServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The social networks' part: the stand-in sign-in and posting server on 127.0.0.1 with the
 * social setting pointed at it, and the person who signs in on the page SocialActivity shows.
 */
public final class SocialHost {

    private SocialHost() {
    }

    /**
     * Starts the stand-in and points the app at it; the app's share helper starts afresh, as in a
     * new process.
     */
    public static SocialServer start() throws Exception {
        // Port 0 lets the system pick a free port, so the address must be read back through
        // getBaseUrl rather than assumed.
        SocialServer server = new SocialServer(0);
        server.start();
        // commit writes the setting before it returns, so the URL is in place before anything
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SocialHelper.PREF_SOCIAL_URL, server.getBaseUrl()).commit();
        // SocialHelper's static sInstance is nulled by reflection; renaming that field makes this
        // throw NoSuchFieldException.
        Field instance = SocialHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return server;
    }

    /**
     * Waits for the activity to open the sign-in page, signs in there as the page's Sign-in
     * button does (its form posted), lets SocialActivity take the redirect to the app's callback
     * and hands its result back to the activity. Returns the finished SocialActivity.
     */
    public static SocialActivity signIn(Activity main) throws Exception {
        return signIn(main, true);
    }

    /**
     * As signIn(main), or, not allowed, declines on the page: the network sends the browser back
     * to the app's callback with no verifier, only the request token it denied.
     */
    public static SocialActivity signIn(Activity main, boolean allow) throws Exception {
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult started = null;
        // Polls every 20 ms, running posted main-thread work each time, and fails after 10
        // seconds. Every activity started for a result is drained and skipped until one targets
        // SocialActivity.
        for (int waited = 0; started == null; waited += 20) {
            assertTrue("no sign-in page was opened", waited < 10000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // the screens' tutorials open on the way
            for (ShadowActivity.IntentForResult next; started == null && (next = shadow.getNextStartedActivityForResult()) != null; ) {
                if (SocialActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                    started = next;
                }
            }
        }
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class, started.intent).setup().get();
        WebView web = (WebView) social.findViewById(R.id.web);
        String page = shadowOf(web).getLastLoadedUrl();
        String redirect;
        if (allow) {
            HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
            // Redirects are not followed, so the Location header naming the app's callback can be
            // read from the form's response.
            form.setInstanceFollowRedirects(false);
            form.setRequestMethod("POST");
            form.setDoOutput(true);
            try (OutputStream out = form.getOutputStream()) {
                out.write("user=ann&password=secret".getBytes(StandardCharsets.UTF_8));
            }
            redirect = form.getHeaderField("Location");
            form.disconnect();
        } else {
            // The denied token is everything after oauth_token= up to the end of the page URL, so
            // that parameter must come last.
            redirect = ReflectionHelpers.getStaticField(SocialHelper.class, "CALLBACK")
                    + "?denied=" + page.substring(page.indexOf("oauth_token=") + "oauth_token=".length());
        }
        // The redirect goes through the page's WebViewClient, as a navigation inside the WebView
        // would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        // SocialActivity finishes once it has traded the verifier for the access token, or failed to
        for (int waited = 0; !social.isFinishing(); waited += 20) {
            assertTrue("the sign-in page stayed open", waited < 10000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The result is delivered against the original intent, so the main activity receives it as
        // the answer to that request.
        shadow.receiveResult(started.intent, shadowOf(social).getResultCode(), shadowOf(social).getResultIntent());
        return social;
    }

    /**
     * Waits until the stand-in holds the number of posts.
     */
    public static void awaitPosts(SocialServer server, int count) throws Exception {
        // On failure the message lists the posts received so far.
        for (int waited = 0; server.getPosts().size() < count; waited += 20) {
            assertTrue("posts: " + server.getPosts(), waited < 10000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
