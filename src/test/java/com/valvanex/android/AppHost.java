package com.valvanex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvanex.android.player.SimplePlaybackService;
import com.valvanex.android.ui.AppLauncherActivity;
import com.valvanex.android.utils.ApiUtils;
import com.valvanex.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as Android would, under Robolectric, and does the host's part: the replacement API
 * server with a catalogue on 127.0.0.1, the API, Blog and Webinars settings pointed at it,
 * AppLauncherActivity and the main activity it starts, the services the app starts or binds, and a
 * screenshot with the texts on screen. Start: mvn -B -q test -Dtest=AppHost#phone (or #tablet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Robolectric resource qualifiers for the two screen sizes the tests run at.
     */
    public static final String PHONE = "w360dp-h640dp-xhdpi";
    public static final String TABLET = "w1280dp-h800dp-land-xhdpi";

    /** The main activity the launcher opened, which pauses under the activities it starts. */
    public static ActivityController<? extends Activity> main;
    private static final Map<String, Service> sServices = new HashMap<>();
    private static int sStartId;

    public static ApiServer startServer(File catalogue) {
        // Services from an earlier run are dropped, so each server starts with new instances.
        sServices.clear();
        // the device's storage: 200 MB free for downloads
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 100000, 50000, 50000);
        // Port 0 lets the system pick a free port.
        ApiServer server = new ApiServer(0, catalogue);
        server.start();
        // the Blog and Webinars pages: the catalogue's page
        String page = server.getBaseUrl().replace("api/", "files/page.html");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiUtils.PREF_API_URL, server.getBaseUrl()).putString("blog_url", page)
                .putString("webinars_url", page + "#webinars").commit();
        return server;
    }

    /**
     * Starts the app from its launcher and returns the main activity it opened, with the
     * services' work of the start done.
     */
    public static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sServices.clear();
        // Robolectric does not create bound services itself, so the playback service's binder is
        // registered before any activity binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SimplePlaybackService.class),
                service(SimplePlaybackService.class.getName()).onBind(new Intent()));
        Activity launcher = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        // The launcher only forwards. Its next started intent is built into the real main activity
        // with the same extras.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        main = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup();
        // Runs the services the start triggered before the activity is handed back.
        runServices();
        return main.get();
    }

    private static Service service(String className) throws Exception {
        Service service = sServices.get(className);
        // A service that stopped itself is built again, since Android also creates a new instance
        // for the next start.
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            sServices.put(className, service);
        }
        return service;
    }

    /**
     * Hands each service start to its service, waits until the services that stop by themselves
     * have done so, then lets the screens take in the new data.
     */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(i.getComponent().getClassName());
            // Start ids keep rising across the whole run, as the platform's do.
            service.onStartCommand(i, 0, ++sStartId);
            // Each service is waited for once, however many starts it got.
            if (!started.contains(service)) {
                started.add(service);
            }
        }
        // 300 ms of main-looper time lets posted and delayed work run before the waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (Service service : started) {
            // The playback service never stops itself, so it is not waited on. The others get up
            // to 60 s, in 20 ms steps.
            for (int waited = 0; !(service instanceof SimplePlaybackService) && !shadowOf(service).isStoppedBySelf(); waited += 20) {
                if (waited > 60000) {
                    throw new IllegalStateException(service + " did not finish");
                }
                Thread.sleep(20);
            }
        }
        settle();
    }

    /**
     * Runs the main thread's work and waits for the loaders' background work, a few times over.
     */
    public static void settle() throws InterruptedException {
        // 20 rounds of 25 ms, about half a second, for loaders that finish on background threads.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The window is on no real display, so the root is measured and laid out at the display's
        // full size before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The texts of the text views a person sees.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false when the view or any ancestor is hidden, so text that is laid out but
        // hidden is left out.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * A drag event as the platform hands it to a drop target (DragEvent has no public factory).
     */
    public static DragEvent drag(int action, Object localState) throws Exception {
        for (Method obtain : DragEvent.class.getDeclaredMethods()) {
            // The obtain overload with more than 8 parameters is the full one. Its parameter list
            // varies between platform levels, so arguments are filled by type.
            if (obtain.getName().equals("obtain") && obtain.getParameterCount() > 8) {
                Object[] args = new Object[obtain.getParameterCount()];
                Class<?>[] types = obtain.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    // The first int is the action and other ints are 0. Floats get 0, booleans
                    // true, and Object slots localState. Any other type gets null.
                    args[i] = types[i] == int.class ? (Object) (i == 0 ? action : 0) : types[i] == float.class ? (Object) 0f
                            : types[i] == boolean.class ? (Object) true : types[i] == Object.class ? localState : null;
                }
                return (DragEvent) obtain.invoke(null, args);
            }
        }
        throw new IllegalStateException("no DragEvent.obtain");
    }

    /**
     * Drops the item id on the view as a drag from another view of the app does.
     */
    public static void drop(View target, Object localState) throws Exception {
        // Sent in a real drag's order: the start, then the drop, then the end.
        target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, localState));
        target.dispatchDragEvent(drag(DragEvent.ACTION_DROP, localState));
        target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, null));
    }

    private void show(String name) throws Exception {
        ApiServer server = startServer(new File("stubs/catalogue"));
        try {
            Activity activity = start();
            System.out.println("Screen: " + screenshot(activity, name).getAbsolutePath());
            System.out.println("Texts: " + texts(activity.getWindow().getDecorView()));
        } finally {
            // The server stops even when the start or the screenshot fails.
            server.stop();
        }
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phone() throws Exception {
        show("phone");
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tablet() throws Exception {
        show("tablet");
    }
}
