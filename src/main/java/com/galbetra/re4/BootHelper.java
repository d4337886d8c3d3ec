/*
 * Starts the emulator on a disc image in the app's OBB directory, or in the external files
 * directory when the OBB directory is unavailable, and otherwise opens LoadActivity to prepare the
 * image. go boots disc 2 only when the saved "discsel" preference is "2" and that image passes the
 * size and header checks; otherwise it tries disc 1. headerOk is the header test shared with
 * LoadActivity and Re4Disc. The isoVer methods read and write recorded disc versions in the same
 * "re4cfg" preferences, and relaunch returns to MainActivity.
 */
package com.galbetra.re4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;

/** Lanzador compartido del juego a partir de los ISOs de disco. */
public class BootHelper {
    private static boolean booted = false;

    /**
     * The Context need not be an Activity, because finishIfActivity finishes it only when it is
     * one.
     */
    public static void go(Context cx) {
        File ext = null;
        // An exception from getObbDir is ignored, so a null result falls through to the external
        // files directory.
        try { ext = cx.getObbDir(); } catch (Exception ignored) {}
        if (ext == null) ext = cx.getExternalFilesDir(null);
        if (ext != null) {
            // Respeta el disco seleccionado (discsel); si el disco 2 no está listo, cae al disco 1.
            if (cx.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).getString("discsel", "1").equals("2")) {
                File d2 = new File(ext, "re4_disc2.iso");
                if (d2.exists() && d2.length() == LoadActivity.EXPECTED_SIZE && headerOk(d2)) {
                    boot(cx, d2.getAbsolutePath()); finishIfActivity(cx); return;
                }
            }
            File f = new File(ext, "re4_disc1.iso");
            if (f.exists() && f.length() == LoadActivity.EXPECTED_SIZE && headerOk(f)) {
                boot(cx, f.getAbsolutePath()); finishIfActivity(cx); return;
            }
        }
        // Reached when neither directory exists or neither image passes the size and header
        // checks.
        cx.startActivity(new Intent(cx, LoadActivity.class));
        finishIfActivity(cx);
    }

    // Cabecera de GameCube con el id de juego "G4BP08".
    public static boolean headerOk(File f) {
        // Uses a single read of the first six bytes, so a short read, a missing file or any I/O
        // exception gives false.
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] h = new byte[6]; int n = in.read(h);
            if (n != 6) return false;
            return h[0]=='G' && h[1]=='4' && h[2]=='B' && h[3]=='P' && h[4]=='0' && h[5]=='8';
        } catch (Exception e) { return false; }
    }

    /**
     * Sets the same extras as LoadActivity.doBoot but writes no emulator settings.
     */
    private static void boot(Context cx, String path) {
        Intent i = new Intent(cx,
                org.dolphinemu.dolphinemu.activities.EmulationActivity.class);
        i.putExtra("SelectedGames", new String[]{path});
        i.putExtra("SelectedTitle", "Resident Evil 4");
        i.putExtra("SelectedGameId", "G4BP08");
        i.putExtra("Platform", 0);
        cx.startActivity(i);
    }

    private static void finishIfActivity(Context cx) { if (cx instanceof Activity) ((Activity) cx).finish(); }

    /**
     * true si la versión grabada del disco 2 falta o no es "361".
     */
    public static boolean isoVer2Force(Context cx) {
        // A missing or empty value gives true, any value other than "361" gives true, and a
        // failure reading preferences gives false.
        try {
            String v = cx.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).getString("isover2", "");
            if (v.isEmpty()) return true;
            return !"361".equals(v);
        } catch (Throwable t) { return false; }
    }
    public static void isoVer2Set(Context cx) {
        try { cx.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).edit().putString("isover2", "361").apply(); }
        catch (Throwable t) {}
    }

    /**
     * An empty value gives false, so a fresh install with nothing recorded is not forced, and
     * "320" also gives false. Any other value gives true, which makes LoadActivity.fastBoot skip
     * the fast path.
     */
    public static boolean isoVerForce(Context cx) {
        try {
            String v = cx.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).getString("isover", "");
            if (v.isEmpty()) return false;
            return !"320".equals(v);
        } catch (Throwable t) { return false; }
    }

    /**
     * true solo si la versión grabada del disco 1 es "320".
     */
    public static boolean isoVerOk(Context cx) {
        try {
            String v = cx.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).getString("isover", "");
            return "320".equals(v);
        } catch (Throwable t) { return false; }
    }
    public static void isoVerSet(Context cx) {
        // apply writes to disk asynchronously, but later reads through the same SharedPreferences
        // in this process already see "320".
        try { cx.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).edit().putString("isover", "320").apply(); }
        catch (Throwable t) {}
    }

    /** Vuelve a MainActivity (limpiando la pila por encima) y cierra la actividad actual. */
    public static void relaunch(final Activity activity) {
        // Clears the static flag before leaving, so the next start sees it as false.
        booted = false;
        Intent i = new Intent(activity, org.dolphinemu.dolphinemu.ui.main.MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // removed instead of a new copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.finish();
    }
}
