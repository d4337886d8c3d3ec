/*
 * Checks the survey web view that Re4Boot shows over the game, and the crash handler it installs.
 * The survey tests advance the main looper and expect emulation to pause while the survey is open
 * and to resume however it closes. The crash test puts a collecting default handler in place first
 * and restores the old one in finally, so later tests keep theirs.
 */
package com.galbetra.re4;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.activities.EmulationActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SurveyCrashTest extends AppRig {
    /**
     * True only while webS is visible and attached to this activity's window, so a survey view
     * left from an earlier game screen does not count.
     */
    private static boolean surveyShownOn(EmulationActivity a) {
        return Re4Boot.webS != null && Re4Boot.webS.getVisibility() == View.VISIBLE && Re4Boot.webS.getRootView() == a.getWindow().getDecorView();
    }

    @Test public void surveyOpensByItselfOnFirstStartOnly() throws Exception {
        EmulationActivity a = game();
        assertFalse(surveyShownOn(a));
        // Nothing shows at once. After 1.5 s of looper time the survey opens by itself and pauses
        // emulation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(surveyShownOn(a));
        assertTrue(NativeLibrary.paused);
        bridge(a).surveyClose();
        idle();
        assertFalse(surveyShownOn(a));
        assertFalse(NativeLibrary.paused);
        bridge(a).surveyOpen();
        idle();
        GameMenuTest.chip(a).performClick(); // PAUSA closes it too
        assertFalse(surveyShownOn(a));
        assertFalse(NativeLibrary.paused);
        EmulationActivity b = game();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(surveyShownOn(b));
    }

    @Test public void surveyFromMenuIsFilledAndSentByMail() throws Exception {
        app.getSharedPreferences("re4cfg", 0).edit().putString("surv", "1").commit();
        EmulationActivity a = game();
        Re4Boot.Bridge b = bridge(a);
        GameMenuTest.pageLoaded(a);
        GameMenuTest.chip(a).performClick();
        b.surveyOpen(); // SOPORTE
        idle();
        assertTrue(surveyShownOn(a));
        assertFalse(b.getDevInfo().isEmpty());
        assertFalse(b.getCpuInfo().isEmpty());
        // The six answers become one labelled line each, in the order given, in the body of an
        // ACTION_SENDTO mailto intent.
        b.surveySend("Pixel 8", "Tensor", "Sí", "No", "(sin responder)", "(ninguno)");
        idle();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:soporte@example.com", mail.getDataString());
        assertEquals("Encuesta RE4 Port", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Dispositivo: Pixel 8\nProcesador: Tensor\nProblemas de rendimiento: Sí\nFallo de texturas: No"
                + "\nFallo de audio: (sin responder)\nOtro problema: (ninguno)", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(surveyShownOn(a));
        assertEquals(View.INVISIBLE, menuWeb(a).getVisibility()); // the menu it came from goes too
        assertFalse(NativeLibrary.paused);
    }

    @Test public void crashIsSavedShownAndHandedOnOnce() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            game();
            // game() has already installed the crash handler, and a second installCrash must leave
            // that same handler in place.
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            Re4Boot.installCrash(app);
            assertSame(h, Thread.getDefaultUncaughtExceptionHandler());
            Exception boom = new IllegalStateException("boom", new RuntimeException("causa"));
            long t0 = System.currentTimeMillis();
            // Calls the handler as the runtime would for an uncaught throwable. It must return
            // within 14.5 s and hand boom once to the handler that was default before it, here the
            // collecting lambda.
            h.uncaughtException(Thread.currentThread(), boom);
            assertTrue(System.currentTimeMillis() - t0 < 14500);
            assertEquals(List.of(boom), seen);
            // The report starts with the header, then the exception and its cause under a Causa:
            // prefix, and must stay within 62 lines. The toast shows the same text.
            String rep = new String(Files.readAllBytes(new File(ext, "re4_crash.txt").toPath()), "UTF-8");
            assertTrue(rep.startsWith("RE4 Port v3.12 - Error\n"));
            assertTrue(rep.contains("java.lang.IllegalStateException: boom\n"));
            assertTrue(rep.contains("Causa: java.lang.RuntimeException: causa\n"));
            assertTrue(rep.split("\n").length <= 3 + 1 + 22 + 4 * 9);
            assertEquals(rep, ShadowToast.getTextOfLatestToast());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
