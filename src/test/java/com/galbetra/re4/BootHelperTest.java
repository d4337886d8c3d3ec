/*
 * Robolectric tests of the boot path: which disc MainActivity hands to EmulationActivity, how
 * BootHelper.relaunch returns to MainActivity, and how the bridge's swap mode inserts a disc. Each
 * check takes the next started Intent from AppRig.nextStarted, so starts are consumed in order.
 */
package com.galbetra.re4;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.activities.EmulationActivity;
import org.dolphinemu.dolphinemu.ui.main.MainActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BootHelperTest extends AppRig {
    /**
     * Takes the next started Intent, checks that it targets EmulationActivity, and returns the
     * first path in its SelectedGames array.
     */
    private String bootedDisc() {
        Intent i = nextStarted();
        assertEquals(EmulationActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringArrayExtra("SelectedGames")[0];
    }

    @Test public void mainActivityBootsSelectedValidDiscElseDisc1ElseLoader() throws Exception {
        Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no disc image present, MainActivity starts LoadActivity instead and finishes
        // itself.
        assertEquals(LoadActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(m.isFinishing());
        File d1 = disc(ext, "re4_disc1.iso", 0);
        app.getSharedPreferences("re4cfg", 0).edit().putString("discsel", "2").commit();
        File d2 = new File(ext, "re4_disc2.iso");
        d2.createNewFile(); // not a valid image
        Robolectric.buildActivity(MainActivity.class).setup();
        // discsel asks for disc 2, but its file is empty, so the boot falls back to the valid disc
        // 1.
        assertEquals(d1.getAbsolutePath(), bootedDisc());
        disc(ext, "re4_disc2.iso", 1);
        m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once disc 2 is a valid image, the same preference selects it.
        assertEquals(d2.getAbsolutePath(), bootedDisc());
        assertTrue(m.isFinishing());
    }

    @Test public void relaunchGoesBackToMainActivityWithClearTop() {
        Activity game = Robolectric.buildActivity(EmulationActivity.class).setup().get();
        BootHelper.relaunch(game);
        Intent i = nextStarted();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(game.isFinishing());
    }

    @Test public void discSwapInsertsFoundDiscAfter400ms() throws Exception {
        EmulationActivity a = game();
        Re4Boot.Bridge b = bridge(a);
        NativeLibrary.paused = true;
        // Without the file, setDisc returns NOFILE with the path it looked for, and getDisc stays
        // 1.
        assertEquals("NOFILE|" + new File(ext, "re4_disc2.iso").getAbsolutePath(), b.setDisc("2", "swap"));
        assertEquals("1", b.getDisc());
        File d2 = disc(ext, "re4_disc2.iso", 1);
        assertEquals("OK|" + d2.getAbsolutePath(), b.setDisc("2", "swap"));
        assertEquals("2", b.getDisc());
        // After the swap, idling resumes the game but leaves the disc unset; only 400 ms more of
        // looper time puts the new path into NativeLibrary.disc, and the screen keeps running.
        idle();
        assertFalse(NativeLibrary.paused);
        assertNull(NativeLibrary.disc);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(d2.getAbsolutePath(), NativeLibrary.disc);
        assertFalse(a.isFinishing());
    }
}
