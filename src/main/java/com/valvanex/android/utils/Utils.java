/*
 * Static helpers that reach the app through ValvanexApplication's context: connectivity, hex MD5,
 * a restart-on-crash handler, receiver registration, and opening addresses and email. The tutorial
 * methods pick the phone or tablet path from the activity's class and record through UserUtils
 * when a named screen's tutorial has been shown. The receiver helpers register on the context
 * passed in, so that context holds the registration.
 */
package com.valvanex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.valvanex.android.R;
import com.valvanex.android.ValvanexApplication;
import com.valvanex.android.sync.download.DownloadReceiver;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.tablet.MainActivityTablet;
import com.valvanex.android.ui.tablet.TutorialActivity;
import com.valvanex.android.util.ScreenSizeHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * General helpers: application context, network state, hashing, receivers and outside apps.
 */
public class Utils {

    public static Context getContext() {
        return ValvanexApplication.getAppContext();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, info is null and the result is false.
        return info != null && info.isConnected();
    }

    /**
     * Hex MD5 of the text; used as call fingerprint.
     */
    public static String md5(String text) {
        try {
            // Hashes the UTF-8 bytes of the text, which must not be null. Each of the 16 digest
            // bytes becomes two lowercase hex digits, giving 32 characters. %02x keeps leading
            // zeros (0x0a gives 0a), and negative bytes print unsigned (-1 gives ff).
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes an uncaught exception on the thread restart the app, handing the exception on under
     * "exception" ("oom" is added when memory ran out), before the previous handler runs.
     */
    public static void setUncaughtExHandler(Thread thread) {
        // The handler already in place is captured first, so it still runs after the restart is
        // requested.
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                // Restarts into the main activity matching the current phone or tablet mode.
                Intent restart = new Intent(getContext(),
                        ScreenSizeHandler.isTabletMode() ? MainActivityTablet.class : MainActivityPhone.class);
                // NEW_TASK is required when starting from the application context, and CLEAR_TASK
                // drops the crashed task's activities.
                restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Throwable is Serializable, so the exception fits in the extras.
                restart.putExtra("exception", ex);
                if (ex instanceof OutOfMemoryError) {
                    restart.putExtra("oom", true);
                }
                // The restart is requested before the previous handler runs, since that handler
                // may end the process.
                getContext().startActivity(restart);
                if (previous != null) {
                    previous.uncaughtException(t, ex);
                }
            }
        });
    }

    /**
     * Registers on the given context, so the caller unregisters it there.
     */
    public static void registerDownloadReceiver(Context context, DownloadReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // The three download actions, so one receiver sees a download's start, progress and
        // finish.
        filter.addAction(DownloadReceiver.ACTION_STARTED);
        filter.addAction(DownloadReceiver.ACTION_UPDATE_PROGRESS);
        filter.addAction(DownloadReceiver.ACTION_FINISHED);
        context.registerReceiver(receiver, filter);
    }

    public static void registerSearchReceiver(Context context, SearchReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // The same actions that UIUtils' search broadcasts send.
        filter.addAction(SearchReceiver.SEARCH_ACTION);
        filter.addAction(SearchReceiver.SEARCH_MODE_ACTION);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Opens the address in the app that views it; the MIME type is left to that app.
     */
    public static void openUrl(Context context, String url, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity needs NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shows the current screen's tutorial once per screen (fragmentName), or again from Help
     * (fragmentName null).
     */
    public static void showTutorial(Activity activity, String fragmentName) {
        if (activity instanceof MainActivityPhone) {
            showPhoneTutorial((MainActivityPhone) activity, fragmentName);
        } else if (activity instanceof MainActivityTablet && (fragmentName == null || UserUtils.shouldShowTutorial(fragmentName))
                && ((MainActivityTablet) activity).getCurrentTutorialView() != null) {
            activity.startActivity(new Intent(activity, TutorialActivity.class));
            // A request from Help (null) records nothing, so per-screen flags are left unchanged.
            if (fragmentName != null) {
                UserUtils.setShowTutorial(fragmentName, false);
            }
        }
    }

    /**
     * Shows the phone screen's tutorial in TutorialActivity over MainActivityPhone; a tap closes
     * it, and MainActivityPhone's resume clears Help.
     */
    public static void showPhoneTutorial(MainActivityPhone activity, String fragmentName) {
        activity.buildCurrentTutorialView(fragmentName);
        // Read after buildCurrentTutorialView. Null means this screen has no tutorial, and then
        // nothing is shown or recorded.
        if (MainActivityPhone.tutorialView == null) {
            return;
        }
        activity.startActivity(new Intent(activity, TutorialActivity.class));
        if (fragmentName != null) {
            UserUtils.setShowTutorial(fragmentName, false);
        }
    }

    public static void shareByEmail(Activity activity, String body) {
        // The app's name serves as the subject.
        shareByEmail(activity, activity.getString(R.string.app_name), body);
    }

    public static void shareByEmail(Activity activity, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: limits the choice to email apps and leaves the
        // recipient empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // With no email app installed, startActivity throws ActivityNotFoundException to the
        // caller.
        activity.startActivity(intent);
    }
}
