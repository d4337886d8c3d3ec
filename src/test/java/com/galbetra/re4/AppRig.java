package com.galbetra.re4;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.activities.EmulationActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the app's tests: disc images, the game screen, the page's bridge, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRig {
    static final long DISC_SIZE = 1459978240L;
    Application app;
    File ext;

    @Before public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ext = app.getExternalFilesDir(null);
        NativeLibrary.config.clear(); NativeLibrary.buttons.clear(); NativeLibrary.axes.clear();
        NativeLibrary.paused = false; NativeLibrary.disc = null;
        // The app keeps its screen state in statics, as one process does; each test starts afresh.
        set(Re4Boot.class, "menuShowing", false); set(Re4Boot.class, "editing", false); set(Re4Boot.class, "webReady", false);
        set(Re4Pad.class, "loaded", false);
    }

    static void set(Class<?> c, String field, Object v) throws Exception {
        Field f = c.getDeclaredField(field); f.setAccessible(true); f.set(null, v);
    }

    static Object get(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field); f.setAccessible(true); return f.get(null);
    }

    /** A valid-looking sparse disc image; byte 6 is the disc number (0 = disc 1). */
    static File disc(File dir, String name, int number) throws Exception {
        File f = new File(dir, name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.write(new byte[]{'G', '4', 'B', 'P', '0', '8', (byte) number});
            r.setLength(DISC_SIZE);
        }
        return f;
    }

    /** Runs the main looper until the condition holds (threads of the app run meanwhile). */
    static void waitUntil(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    EmulationActivity game() { return Robolectric.buildActivity(EmulationActivity.class).setup().get(); }

    Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The menu page's WebView: the first one attached to the screen. */
    static WebView menuWeb(Activity a) { return find(a.findViewById(android.R.id.content), WebView.class); }

    /** The object the page calls as "re4". */
    static Re4Boot.Bridge bridge(Activity a) { return (Re4Boot.Bridge) shadowOf(menuWeb(a)).getJavascriptInterface("re4"); }
}
