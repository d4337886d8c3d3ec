// Stand-in phone: starts the app under Robolectric as a user would tap its icon. The disc images
// in the folder named by -Dre4.discs are linked into the app's external files folder (where a user
// copies them), the storage permission is granted when the app asks, and what the screens show is
// printed. Run it with the README's start command.
package com.galbetra.re4;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

import residentGH4.galbetra.R;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File ext = app.getExternalFilesDir(null);
        String discs = System.getProperty("re4.discs", "");
        File[] found = discs.isEmpty() ? null : new File(discs).listFiles();
        if (found != null) for (File f : found) {
            if (!f.getName().endsWith(".iso")) continue;
            Files.createSymbolicLink(new File(ext, f.getName()).toPath(), f.getAbsoluteFile().toPath());
            System.out.println("disco: " + f.getName() + " -> " + ext);
        }
        System.out.println("== abriendo " + LoadActivity.class.getName());
        ActivityController<LoadActivity> load = Robolectric.buildActivity(LoadActivity.class).setup();
        LoadActivity act = load.get();
        ShadowActivity sa = shadowOf(act);
        String shown = "";
        long end = System.currentTimeMillis() + 60000;
        while (!act.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
            if (req != null && req.requestCode == 500 && app.checkSelfPermission(STORAGE[0]) != 0) {
                System.out.println("pide permiso de almacenamiento -> PERMITIR");
                shadowOf(app).grantPermissions(STORAGE);
                act.onRequestPermissionsResult(500, STORAGE, new int[]{0, 0});
            }
            View title = act.findViewById(R.id.re4_title);
            if (title != null) {
                String now = text(act, R.id.re4_title) + " | " + text(act, R.id.re4_pct) + " | " + text(act, R.id.re4_file);
                if (!now.equals(shown)) System.out.println("pantalla: " + (shown = now));
                if (now.startsWith("Error de datos") || now.startsWith("Falta el permiso")) {
                    Thread.sleep(500);
                    shadowOf(Looper.getMainLooper()).idle();
                    if (now.equals(text(act, R.id.re4_title) + " | " + text(act, R.id.re4_pct) + " | " + text(act, R.id.re4_file))) break;
                }
            }
            Thread.sleep(50);
        }
        if (!act.isFinishing()) { System.out.println("== la app queda abierta en: " + shown); return; }
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("== LoadActivity cerrada; abre " + next.getComponent().getClassName());
        for (String k : new TreeMap<>(toMap(next)).keySet()) System.out.println("extra " + k + " = " + value(next.getExtras().get(k)));
        for (String k : new TreeMap<>(NativeLibrary.config).keySet()) System.out.println("ajuste " + k + " = " + NativeLibrary.config.get(k));
        Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== pantalla de juego: vistas visibles");
        dump(game.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static java.util.Map<String, Object> toMap(Intent i) {
        java.util.Map<String, Object> m = new java.util.HashMap<>();
        if (i.getExtras() != null) for (String k : i.getExtras().keySet()) m.put(k, i.getExtras().get(k));
        return m;
    }

    private static String value(Object v) { return v instanceof String[] ? java.util.Arrays.toString((String[]) v) : String.valueOf(v); }

    private static String text(Activity a, int id) { return String.valueOf(((TextView) a.findViewById(id)).getText()); }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + (name.isEmpty() ? "" : " #" + name)
                + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
