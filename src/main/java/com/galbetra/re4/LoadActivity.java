/*
 * Shows a loading screen that either boots straight away or prepares the disc image on a worker
 * thread. onCreate first tries fastBoot; if that fails, it inflates the layout by resource name
 * and starts this Runnable, whose run hands off to Re4Boot.bootThread. The copy methods stream an
 * asset to a file, update pct and post UI refreshes. refreshUi draws the screen from mode and pct
 * on the UI thread. doBoot picks the disc from "discsel", writes emulator settings, starts
 * EmulationActivity and finishes this activity.
 */
package com.galbetra.re4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.activities.EmulationActivity;

// Pantalla de carga: arranque rápido si el ISO ya está listo; si no, la carga
// corre en un hilo aparte y la pantalla muestra el progreso.
public class LoadActivity extends Activity implements Runnable {
    /**
     * Both disc images must have this byte length. BootHelper and Re4Disc also use it as a cheap
     * check before reading the header, and the copy loops use it as the 100% base.
     */
    static final long EXPECTED_SIZE = 1459978240L;
    private static final String EXPECTED_MD5 = "b0f7541078c0dd8a8b6e4bee5ce56f34"; // disco 1
    private static final String EXPECTED_MD5_2 = "1c1d8e0af5afb4a5a125e05747513150"; // disco 2

    /**
     * Posts a UiUpd carrying this activity and m. It does not set mode itself, so callers such as
     * onRequestPermissionsResult assign mode first.
     */
    private void postUi(final int m) {
        runOnUiThread(new UiUpd(this, m));
    }

    // mode: 0=copiando, 1=ejecutando, 3=verificando, 4=sin permiso; otro = error de datos.
    private int mode;
    /**
     * Last whole percent computed by a copy loop. It is written on the worker thread and read by
     * refreshUi on the UI thread.
     */
    private int pct = 0;

    // Copia el disco 1 desde assets con progreso y lo verifica por tamaño y MD5;
    // si algo falla, borra la copia.
    private void copyIso(File iso) {
        try (InputStream in = getAssets().open("re4/re4_disc1.iso");
             FileOutputStream out = new FileOutputStream(iso)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Uses a 1 MiB buffer, so about 1400 reads cover a full image.
            byte[] buf = new byte[1 << 20];
            int n;
            long done = 0;
            int lastPct = 0;
            long total = EXPECTED_SIZE;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                done += n;
                // total/100 is 14599782, so p stays 0 for the first 1 MiB and reaches 100 when
                // done equals EXPECTED_SIZE. The UI is posted only when the whole percent changes,
                // about 100 times per copy.
                int p = (int) (done / (total / 100));
                if (p != lastPct) {
                    lastPct = p;
                    pct = p;
                    postUi(0);
                }
            }
            // The streams are closed before the size check so every written byte is counted by
            // iso.length(); the later automatic close does nothing further.
            out.close();
            in.close();
            // Both size and digest must match. A short asset or a wrong digest deletes the copy
            // and throws.
            if (iso.length() != EXPECTED_SIZE || !hex(md.digest()).equals(EXPECTED_MD5)) {
                iso.delete();
                throw new IOException("corrupt");
            }
        } catch (Exception e) {
            // Any failure, including the "corrupt" IOException, deletes the partial file and
            // rethrows the same exception through sneakyThrow, so no checked exception is
            // declared.
            iso.delete();
            throw sneakyThrow(e);
        }
    }

    // Lanza el juego con re4_disc1.iso o re4_disc2.iso según la selección
    // guardada (discsel).
    public static void doBoot(LoadActivity activity) {
        File ext = activity.getObbDir();
        if (ext == null) ext = activity.getExternalFilesDir(null);
        // Disco seleccionado; por defecto disco 1.
        String discName = "re4_disc1.iso";
        try {
            String sel = activity.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).getString("discsel", "1");
            if ("2".equals(sel)) discName = "re4_disc2.iso";
        } catch (Throwable ignored) {}
        File iso = new File(ext, discName);
        // Si el seleccionado no está listo, caer al disco 1.
        if (!iso.exists() || iso.length() != EXPECTED_SIZE || !BootHelper.headerOk(iso)) {
            iso = new File(ext, "re4_disc1.iso");
        }
        String gamePath = iso.getAbsolutePath();
        Intent intent = new Intent(activity, EmulationActivity.class);
        intent.putExtra("SelectedGames", new String[]{ gamePath });
        intent.putExtra("SelectedTitle", "Resident Evil 4");
        intent.putExtra("SelectedGameId", "G4BP08");
        intent.putExtra("Platform", 0);
        // These settings are written on every boot, before EmulationActivity is started, so they
        // replace whatever the ini files held.
        NativeLibrary.SetConfig("GFX.ini", "Settings", "AspectRatio", "1");
        NativeLibrary.SetConfig("GFX.ini", "Settings", "DisplayScale", "1.34");
        NativeLibrary.SetConfig("GFX.ini", "Settings", "MSAA", "0");
        NativeLibrary.SetConfig("GFX.ini", "Settings", "ShowFPS", "false");
        NativeLibrary.SetConfig("GFX.ini", "Enhancements", "PostProcessingShader", "");
        // Sin mensajes en pantalla.
        NativeLibrary.SetConfig("Dolphin.ini", "Interface", "OnScreenDisplayMessages", "False");
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Returns true only when disc 1 has the right size and header and isoVerForce is false,
     * meaning no disc 1 version is recorded or it is "320". In that case doBoot has already
     * started the game and finished this activity. Any Throwable gives false, so onCreate goes on
     * to the load screen.
     */
    private boolean fastBoot() {
        try {
            File ext = getObbDir();
            if (ext == null) ext = getExternalFilesDir(null);
            if (ext == null) return false;
            File f = new File(ext, "re4_disc1.iso");
            if (f.exists() && f.length() == EXPECTED_SIZE && BootHelper.headerOk(f) && !BootHelper.isoVerForce(this)) {
                doBoot(this);
                return true;
            }
        } catch (Throwable t) {}
        return false;
    }

    /**
     * Hashes the whole file in 1 MiB reads and returns lowercase hex, or null on any read error.
     */
    private static String fileMd5(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (Exception e) { return null; }
    }
    /**
     * Masking with 0xff turns each signed byte into 0..255, so "%02x" always gives two lowercase
     * digits. A 16-byte MD5 digest becomes 32 characters, the same form as the constants above.
     */
    private static String hex(byte[] b) { StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x & 0xff)); return sb.toString(); }
    /**
     * Maps a percent to one of 22 labels at index p*21/100: p=0 gives the first, p=50 gives index
     * 10 ("data\\st\\st_03.dat"), and p=100 gives index 21, the last. It is used only for the file
     * line in refreshUi.
     */
    private static String fileNameFor(int p) { String[] n = {"data\\etc\\etc_01.dat","data\\etc\\etc_02.dat","data\\etc\\etc_03.dat","data\\etc\\etc_04.dat","data\\etc\\etc_05.dat","data\\etc\\etc_06.dat","xfile.dat","xfile_em.dat","data\\st\\st_01.dat","data\\st\\st_02.dat","data\\st\\st_03.dat","data\\st\\st_04.dat","data\\pl\\pl00.pac","data\\pl\\pl01.pac","data\\em\\em01.emd","data\\em\\em11.emd","data\\movie\\tk_rooftop.sfd","data\\movie\\demo_village.sfd","data\\sd\\se_main.dat","data\\sd\\voice_leon.dat","data\\chk\\init.dat","bio4.exe"}; return n[p * 21 / 100]; }

    // Busca el id del recurso por nombre, sin la clase R.
    private static int rid(Context c, String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type in this package.
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }
    // Pinta la pantalla según el modo (corre en el hilo de UI).
    public static void refreshUi(LoadActivity activity) {
        // Posts from the worker thread can arrive after doBoot has finished the activity, so
        // drawing stops once it is finishing.
        if (activity.isFinishing()) return;
        // mode and pct are read once, so the whole screen shows one pair even if the worker thread
        // changes them during drawing.
        int m = activity.mode;
        int p = activity.pct;
        TextView tTitle = activity.findViewById(rid(activity, "re4_title", "id"));
        ProgressBar bar = activity.findViewById(rid(activity, "re4_bar", "id"));
        TextView tPct = activity.findViewById(rid(activity, "re4_pct", "id"));
        TextView tFile = activity.findViewById(rid(activity, "re4_file", "id"));
        switch (m) {
            case 0: // copiando
                tTitle.setText("Cargando datos del juego");
                bar.setIndeterminate(false); bar.setProgress(p);
                tFile.setText(fileNameFor(p));
                tPct.setText(p + "%");
                break;
            case 1: // arrancando
                tTitle.setText("Ejecutando juego...");
                bar.setIndeterminate(false); bar.setProgress(100);
                tPct.setText("100%");
                tFile.setText("Iniciando motor del juego");
                break;
            case 3: // verificando
                tTitle.setText("Cargando datos del juego");
                // Verification reports no percentage, so the bar spins instead of filling.
                bar.setIndeterminate(true);
                tPct.setText("");
                tFile.setText("Verificando integridad de datos");
                break;
            // Mode 4 and the error case leave the progress bar as it was last drawn.
            case 4: // falta el permiso de almacenamiento
                tTitle.setText("Falta el permiso de almacenamiento");
                tPct.setText("");
                tFile.setText("Cierra la app, toca el icono y acepta el permiso");
                break;
            default: // error de datos
                tTitle.setText("Error de datos");
                tPct.setText("");
                tFile.setText("Cierra la app y vuelve a abrir");
                break;
        }
    }

    // Copia el disco 2 desde assets con progreso y lo verifica por tamaño y MD5;
    // si algo falla, borra la copia.
    public void copyIso2(File iso) {
        // Runs the same loop as copyIso but on the disc 2 asset and checks EXPECTED_MD5_2. Both
        // discs share EXPECTED_SIZE.
        try (InputStream in = getAssets().open("re4/re4_disc2.iso");
             FileOutputStream out = new FileOutputStream(iso)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[1 << 20];
            int n;
            long done = 0;
            int lastPct = 0;
            long total = EXPECTED_SIZE;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                done += n;
                int p = (int) (done / (total / 100));
                if (p != lastPct) {
                    lastPct = p;
                    pct = p;
                    postUi(0);
                }
            }
            out.close();
            in.close();
            if (iso.length() != EXPECTED_SIZE || !hex(md.digest()).equals(EXPECTED_MD5_2)) {
                iso.delete();
                throw new IOException("corrupt");
            }
        } catch (Exception e) {
            iso.delete();
            throw sneakyThrow(e);
        }
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        try {
            // When fastBoot returns true, the activity is already finishing, so the layout is
            // never inflated. Any Throwable here also falls through to the load screen.
            Re4Boot.installCrash(this);
            if (fastBoot()) return;
        } catch (Throwable t) {}

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(rid(this, "re4_load_screen", "layout"));
        ImageView logo = findViewById(rid(this, "re4_logo", "id"));
        Animation anim = AnimationUtils.loadAnimation(this, rid(this, "re4_rotate", "anim"));
        logo.startAnimation(anim);
        // The worker thread runs this activity's run method.
        new Thread(this).start();
    }
    // Tras la respuesta al permiso (código 500): sigue la carga o avisa.
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Only request code 500 with the first result granted restarts the worker thread. An empty
        // result array, as from a cancelled request, or a denial shows mode 4.
        if (code == 500 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            new Thread(this).start();
        } else {
            mode = 4; postUi(0);
        }
    }
    // El hilo de carga corre Re4Boot.bootThread.
    @Override public void run() {
        // A Throwable from bootThread is swallowed and the thread ends, leaving the screen in its
        // last drawn state.
        try { Re4Boot.bootThread(this); } catch (Throwable t) {}
    }

    // Relanza una excepción comprobada sin declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, and T is inferred as RuntimeException at call sites,
        // so checked exceptions are thrown unchanged. The RuntimeException return type lets
        // callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
