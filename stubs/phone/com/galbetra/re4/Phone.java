// Stand-in phone: starts the app under Robolectric as a user would tap its icon. The disc images
// in the folder named by -Dre4.discs are linked into the app's external files folder (where a user
// copies them), the storage permission is granted when the app asks, and what the screens show is
// printed. On the game screen, -Dre4.page runs the calls the pause menu page makes (the page's
// script does not run here), e.g. "PAUSA;setRes(2,save);getRes()". Run it with the README's start
// command.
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
            // Only a request with code 500 is answered, and only while WRITE_EXTERNAL_STORAGE is
            // still missing. It is granted at once, where a phone would show the system dialog.
            if (req != null && req.requestCode == 500 && app.checkSelfPermission(STORAGE[0]) != 0) {
                System.out.println("pide permiso de almacenamiento -> PERMITIR");
                shadowOf(app).grantPermissions(STORAGE);
                act.onRequestPermissionsResult(500, STORAGE, new int[]{0, 0});
            }
            View title = act.findViewById(R.id.re4_title);
            if (title != null && text(act, R.id.re4_title).length() > 0) {
                String now = text(act, R.id.re4_title) + " | " + text(act, R.id.re4_pct) + " | " + text(act, R.id.re4_file);
                if (!now.equals(shown)) System.out.println("pantalla: " + (shown = now));
                // On these two error screens the run stops waiting once the text stays the same
                // for 500 ms, instead of running to the 60 s limit.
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
        // The browser engine's part: the menu page has loaded.
        android.webkit.WebView web = null;
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof android.webkit.WebView) { web = (android.webkit.WebView) content.getChildAt(i); break; }
        // Robolectric's WebView loads no page, so the page-finished callback is called by hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/re4/");
        settle();
        System.out.println("tras 1,5 s: " + screen(game));
        Object re4 = shadowOf(web).getJavascriptInterface("re4"), re4x = shadowOf(web).getJavascriptInterface("re4x");
        int toasts = 0;
        for (String call : System.getProperty("re4.page", "").split(";")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            Object r = null;
            if (call.equals("PAUSA")) {
                for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof TextView && "PAUSA".contentEquals(((TextView) content.getChildAt(i)).getText())) content.getChildAt(i).performClick();
            } else {
                String name = call.replaceAll("\\(.*", "");
                String in = call.contains("(") ? call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')).trim() : "";
                Object[] args = in.isEmpty() ? new Object[0] : in.split("\\s*,\\s*");
                Object target = name.equals("live") ? re4x : re4;
                // Arguments are passed as strings, except live's single argument, which is parsed
                // to an int. A method is picked by name and argument count only.
                if (target == re4x) args = new Object[]{Integer.parseInt((String) args[0])};
                for (java.lang.reflect.Method m : target.getClass().getMethods())
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) { r = m.invoke(target, args); break; }
            }
            settle();
            System.out.println("> " + call + (r != null ? " -> " + r : ""));
            System.out.println("  " + screen(game) + " | emulación " + (NativeLibrary.paused ? "pausada" : "en marcha")
                    + (NativeLibrary.disc != null ? " | disco " + NativeLibrary.disc : "") + (game.isFinishing() ? " | pantalla de juego cerrada" : ""));
            if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) System.out.println("  aviso: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) System.out.println("  abre " + started);
        }
        for (String k : new TreeMap<>(NativeLibrary.config).keySet()) System.out.println("ajuste " + k + " = " + NativeLibrary.config.get(k));
    }

    // Lets the app's own threads and delayed steps (restart 1.2 s, survey 1.5 s) run.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 16; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); }
    }

    private static String screen(Activity game) {
        java.util.List<String> shown = new java.util.ArrayList<>();
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v.getVisibility() != View.VISIBLE) continue;
            if (v instanceof android.webkit.WebView) shown.add(v == Re4Boot.webS ? "[encuesta]" : "[menú]");
            else if (v instanceof TextView) shown.add("[" + ((TextView) v).getText() + "]");
            else if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof TextView) shown.add("[" + ((TextView) ((ViewGroup) v).getChildAt(0)).getText() + "]");
        }
        return "en pantalla: " + String.join(" ", shown);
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
