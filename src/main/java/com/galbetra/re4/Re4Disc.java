package com.galbetra.re4;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

// Cambio de disco en caliente: busca el ISO del disco pedido y lo pasa a
// NativeLibrary.ChangeDisc(path) sin reiniciar el juego.
public class Re4Disc {

    /**
     * Static, so the delayed runnable reads whatever path is newest. Two swaps within 400 ms both
     * change to the later path.
     */
    static String sPath; // path pendiente para el ChangeDisc ~400ms después

    // Rutas candidatas por disco, en orden. disc = 1 o 2.
    private static String findDisc(Context c, int disc) {
        try {
            String name = "re4_disc" + disc + ".iso";
            File ext = null;
            try { ext = c.getObbDir(); } catch (Exception ignored) {}
            String r;
            if ((r = tryDir(ext, name)) != null) return r;
            r = tryDir(c.getExternalFilesDir(null), name); if (r != null) return r;
            r = tryDir(new File("/sdcard/Re4GCandorid"), name); if (r != null) return r;
            r = tryDir(new File("/sdcard/Download"), name); if (r != null) return r;
            r = tryDir(new File("/sdcard"), name); if (r != null) return r;
            r = scan(disc); if (r != null) return r;
            return null;
        } catch (Throwable t) { return null; }
    }

    // Ruta donde se espera el ISO del disco, para informarla cuando falta.
    private static String expectedPath(Context c, int disc) {
        try {
            File ext = null;
            try { ext = c.getObbDir(); } catch (Exception ignored) {}
            if (ext == null) {
                ext = c.getExternalFilesDir(null);
                if (ext == null) return "/sdcard/Re4GCandorid/re4_disc" + disc + ".iso";
            }
            return ext.getAbsolutePath() + "/re4_disc" + disc + ".iso";
        } catch (Throwable t) { return "/sdcard/re4_discN.iso"; }
    }

    private static String tryDir(File dir, String name) {
        try {
            if (dir == null) return null;
            File f = new File(dir, name);
            if (f.exists() && f.length() == LoadActivity.EXPECTED_SIZE && BootHelper.headerOk(f)) return f.getAbsolutePath();
            return null;
        } catch (Throwable t) { return null; }
    }

    // Número de disco de la cabecera de GC (offset 6: 0 = Disco 1, 1 = Disco 2).
    private static int discNum(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[7]; int n = in.read(b);
            if (n < 7) return -1; return b[6];
        } catch (Throwable e) { return -1; }
    }

    // Barrido de /sdcard/Download y /sdcard por el número de disco de la
    // cabecera, no por nombre de archivo.
    private static String scan(int disc) {
        try {
            String r = scanDir(new File("/sdcard/Download"), disc); if (r != null) return r;
            r = scanDir(new File("/sdcard"), disc); if (r != null) return r;
            return null;
        } catch (Throwable t) { return null; }
    }

    // Revisa como mucho las primeras 400 entradas del directorio.
    private static String scanDir(File dir, int disc) {
        try {
            if (dir == null) return null; File[] fs = dir.listFiles(); if (fs == null) return null;
            // The cap is applied in listFiles order, which is unspecified, so a matching file past
            // entry 400 is never found.
            for (int i = 0; i < fs.length && i < 400; i++) {
                File f = fs[i];
                // The cheap size check comes first. headerOk and discNum then each open the file
                // again.
                if (f.isFile() && f.length() == LoadActivity.EXPECTED_SIZE && BootHelper.headerOk(f)
                        && discNum(f) == disc - 1) return f.getAbsolutePath();
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    // Bitácora: líneas "ts | línea" en /sdcard/Re4GCandorid/re4_swap.txt.
    private static void log(String s) {
        try {
            File dir = new File("/sdcard/Re4GCandorid");
            if (!dir.exists()) dir.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(new File(dir, "re4_swap.txt"), true)) {
                fos.write((System.currentTimeMillis() + " | " + s + "\n").getBytes());
            }
        } catch (Throwable t) {}
    }

    private static void saveSel(Context c, String sel) {
        try { c.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).edit().putString("discsel", sel).apply(); } catch (Throwable t) {}
    }

    // Devuelve "OK|<ruta>" si encontró el disco y lo cambia en caliente,
    // "NOFILE|<ruta esperada>" si no lo encontró, o "ERR".
    public static String swap(Activity activity, String d) {
        try {
            // Any value other than "2" means disc 1, but saveSel still stores d exactly as given.
            int disc = "2".equals(d) ? 2 : 1;
            String path = findDisc(activity, disc);
            if (path != null) {
                // The selection is saved before the change runs, so the next cold boot uses it
                // even if ChangeDisc fails.
                saveSel(activity, d);
                // Desde el hilo de UI: despausar primero y cambiar el disco 400 ms después.
                sPath = path;
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    try { org.dolphinemu.dolphinemu.NativeLibrary.UnPauseEmulation(); } catch (Throwable t) {}
                    try {
                        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
                        h.postDelayed(new Runnable() { @Override public void run() {
                            try { org.dolphinemu.dolphinemu.NativeLibrary.ChangeDisc(sPath); } catch (Throwable t) {}
                        } }, 400);
                    } catch (Throwable t) {}
                } });
                // Returns OK once the change is scheduled, before ChangeDisc has run.
                log("OK d=" + disc + " " + path); return "OK|" + path;
            }
            String expected = expectedPath(activity, disc);
            log("NOFILE d=" + disc + " " + expected); return "NOFILE|" + expected;
        } catch (Throwable t) { return "ERR"; }
    }
}
