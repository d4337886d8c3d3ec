/*
 * Robolectric tests of LoadActivity. A valid disc boots EmulationActivity at once with fixed
 * display settings, and a chosen disc 2 boots only when it is valid. An isover value forces the
 * loader screen. After the storage permission request (code 500), the loader shows an error screen
 * for a bad image, a message when permission is denied, or a full bar and a boot when the disc is
 * already in place.
 */
package com.galbetra.re4;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.activities.EmulationActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import residentGH4.galbetra.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoadActivityTest extends AppRig {
    /**
     * These are the two storage permissions, in the order the loader requests them.
     */
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Reads the title text of the loader screen, which exists only while its layout is shown.
     */
    private static String title(LoadActivity a) { return ((TextView) a.findViewById(R.id.re4_title)).getText().toString(); }

    /**
     * Checks that the next start boots EmulationActivity on exactly this one disc, with the title,
     * game id and platform 0 extras.
     */
    private void assertBootedOn(File disc) {
        Intent i = nextStarted();
        assertEquals(EmulationActivity.class.getName(), i.getComponent().getClassName());
        assertArrayEquals(new String[]{disc.getAbsolutePath()}, i.getStringArrayExtra("SelectedGames"));
        assertEquals("Resident Evil 4", i.getStringExtra("SelectedTitle"));
        assertEquals("G4BP08", i.getStringExtra("SelectedGameId"));
        assertEquals(0, i.getIntExtra("Platform", -1));
    }

    /**
     * A valid disc 1 skips the layout, finishes the loader, and writes DisplayScale 1.34,
     * AspectRatio 1 and on-screen messages off.
     */
    @Test public void validDisc1BootsAtOnceWithoutLoadScreen() throws Exception {
        File d1 = disc(ext, "re4_disc1.iso", 0);
        LoadActivity a = Robolectric.buildActivity(LoadActivity.class).setup().get();
        assertBootedOn(d1);
        assertTrue(a.isFinishing());
        assertNull(a.findViewById(R.id.re4_title));
        assertEquals("1.34", NativeLibrary.GetConfig("GFX.ini", "Settings", "DisplayScale", null));
        assertEquals("1", NativeLibrary.GetConfig("GFX.ini", "Settings", "AspectRatio", null));
        assertEquals("False", NativeLibrary.GetConfig("Dolphin.ini", "Interface", "OnScreenDisplayMessages", null));
    }

    /**
     * discsel 2 falls back to disc 1 while no disc-2 file exists, and boots disc 2 once a valid
     * one is written.
     */
    @Test public void selectedDisc2BootsWhenValidElseDisc1() throws Exception {
        File d1 = disc(ext, "re4_disc1.iso", 0);
        app.getSharedPreferences("re4cfg", 0).edit().putString("discsel", "2").commit();
        Robolectric.buildActivity(LoadActivity.class).setup();
        assertBootedOn(d1);
        File d2 = disc(ext, "re4_disc2.iso", 1);
        Robolectric.buildActivity(LoadActivity.class).setup();
        assertBootedOn(d2);
    }

    @Test public void forcedRecopyShowsLoaderInsteadOfBooting() throws Exception {
        disc(ext, "re4_disc1.iso", 0);
        // An isover value of 300 stops a valid disc from booting: the loader stays open with its
        // title.
        app.getSharedPreferences("re4cfg", 0).edit().putString("isover", "300").commit();
        LoadActivity a = Robolectric.buildActivity(LoadActivity.class).setup().get();
        assertFalse(a.isFinishing());
        assertNotNull(a.findViewById(R.id.re4_title));
    }

    @Test public void grantedLoaderRejectsWrongImageAndEndsOnErrorScreen() throws Exception {
        File bad = new File(ext, "re4_disc1.iso");
        // Only 14 bytes that start with the game id, so the image is not valid.
        try (FileOutputStream o = new FileOutputStream(bad)) { o.write("G4BP08 corrupt".getBytes()); }
        LoadActivity a = Robolectric.buildActivity(LoadActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        // The permission request comes from work the loader starts, so the test keeps idling the
        // main looper until it appears.
        waitUntil(() -> sa.getLastRequestedPermission() != null);
        assertEquals(500, sa.getLastRequestedPermission().requestCode);
        assertArrayEquals(STORAGE, sa.getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        // Granting both and calling onRequestPermissionsResult by hand resumes the load, which
        // deletes the bad file and stays on the error screen.
        a.onRequestPermissionsResult(500, STORAGE, new int[]{0, 0});
        waitUntil(() -> title(a).equals("Error de datos"));
        assertEquals("Cierra la app y vuelve a abrir", ((TextView) a.findViewById(R.id.re4_file)).getText().toString());
        assertFalse(bad.exists());
        assertFalse(a.isFinishing());
    }

    @Test public void deniedPermissionShowsMessage() throws Exception {
        LoadActivity a = Robolectric.buildActivity(LoadActivity.class).setup().get();
        waitUntil(() -> shadowOf(a).getLastRequestedPermission() != null);
        // Denied results of -1 replace the title with the storage message.
        a.onRequestPermissionsResult(500, STORAGE, new int[]{-1, -1});
        idle();
        assertEquals("Falta el permiso de almacenamiento", title(a));
    }

    @Test public void discInPlaceWhenGrantedSkipsCopyAndBootsAfterFullBar() throws Exception {
        LoadActivity a = Robolectric.buildActivity(LoadActivity.class).setup().get();
        waitUntil(() -> shadowOf(a).getLastRequestedPermission() != null);
        // The disc appears after the request but before the grant, so the load finds it in place
        // and skips the copy.
        File d1 = disc(ext, "re4_disc1.iso", 0);
        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(500, STORAGE, new int[]{0, 0});
        // The bar reaches 100 and the title changes before the screen finishes; the load also
        // creates Re4GCandorid/GameSettings under external storage.
        waitUntil(() -> title(a).equals("Ejecutando juego..."));
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.re4_bar)).getProgress());
        assertEquals("100%", ((TextView) a.findViewById(R.id.re4_pct)).getText().toString());
        assertTrue(d1.exists());
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "Re4GCandorid/GameSettings").isDirectory());
        waitUntil(a::isFinishing);
        assertBootedOn(d1);
    }
}
