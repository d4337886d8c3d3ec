/*
 * Robolectric tests of the page's re4x live signal, the back-button dialog, and the log file that
 * Re4Boot.dbg writes.
 */
package com.galbetra.re4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.activities.EmulationActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LiveDialogDebugTest extends AppRig {
    @Test public void liveResumesAtOnceAndPausesLaterUnlessResumedMeanwhile() throws Exception {
        app.getSharedPreferences("re4cfg", 0).edit().putString("surv", "1").commit(); // no survey pause
        // The live object is the one the page calls re4x on the menu WebView of a fresh game
        // screen.
        Re4Live live = (Re4Live) shadowOf(menuWeb(game())).getJavascriptInterface("re4x");
        NativeLibrary.paused = true;
        // live(1) resumes the paused game as soon as the main looper idles.
        live.live(1);
        idle();
        assertFalse(NativeLibrary.paused);
        live.live(0);
        // live(0) schedules the pause 1200 ms ahead: at 1199 ms the game still runs, and at 1200
        // ms it is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1199));
        assertFalse(NativeLibrary.paused);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(NativeLibrary.paused);
        live.live(0);
        // A live(1) right after live(0) cancels the pending pause, so the game still runs after
        // the full 1200 ms.
        live.live(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(NativeLibrary.paused);
    }

    /**
     * Back press shows the dialog and pauses; the test takes it as the latest shown dialog.
     */
    private AlertDialog backDialog(EmulationActivity a) {
        a.onBackPressed();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void backDialogButtonsResumeOrExit() throws Exception {
        EmulationActivity a = game();
        AlertDialog d = backDialog(a);
        assertTrue(NativeLibrary.paused);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // REANUDAR
        idle();
        assertFalse(NativeLibrary.paused);
        assertFalse(a.isFinishing());
        backDialog(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // SALIR
        idle();
        assertTrue(a.isFinishing());
    }

    /**
     * Each dbg call appends a two-digit date and time stamp, a space, the text and a newline; once
     * 65536 more bytes are appended, the next call starts the file over with only its own line.
     */
    @Test public void debugLogAppendsAndRestartsPast64KB() throws Exception {
        File log = new File(ext, "re4_debug.txt");
        Re4Boot.dbg(app, "uno");
        Re4Boot.dbg(app, "dos");
        String s = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(s.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d uno\n\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d dos\n"));
        try (FileOutputStream o = new FileOutputStream(log, true)) { o.write(new byte[65536]); }
        Re4Boot.dbg(app, "tres");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d tres\n"));
    }
}
