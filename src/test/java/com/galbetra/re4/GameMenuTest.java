/*
 * Robolectric tests of the in-game pause menu: the PAUSA chip, the native fallback box used until
 * the page has loaded, and the WebView page driven through the re4 bridge. The helpers find the
 * chip, read Re4Boot's fallback field, fake the page load and wait for a restart. The tests then
 * check NativeLibrary.paused, view visibility, the saved preferences and the config values the
 * bridge writes.
 */
package com.galbetra.re4;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.activities.EmulationActivity;
import org.dolphinemu.dolphinemu.fragments.EmulationFragment;
import org.dolphinemu.dolphinemu.overlay.InputOverlay;
import org.dolphinemu.dolphinemu.ui.main.MainActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import residentGH4.galbetra.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GameMenuTest extends AppRig {
    /**
     * Scans only the direct children of the content root for a TextView reading PAUSA, and returns
     * null when there is none.
     */
    static TextView chip(EmulationActivity a) {
        ViewGroup root = a.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TextView && "PAUSA".contentEquals(((TextView) root.getChildAt(i)).getText())) return (TextView) root.getChildAt(i);
        return null;
    }

    /**
     * Reads Re4Boot's static fallback view by reflection; the activity argument is not used.
     */
    private static View box(EmulationActivity a) throws Exception { return (View) get(Re4Boot.class, "fallback"); }

    /**
     * Calls the page's onPageFinished by hand so the menu page counts as loaded; until then the
     * chip opens the native box instead of the page.
     */
    static void pageLoaded(EmulationActivity a) {
        WebView w = menuWeb(a);
        shadowOf(w).getWebViewClient().onPageFinished(w, "file:///android_asset/re4/");
    }

    /**
     * Waits for the screen to finish, since Re4Restart first sleeps on its own thread, then checks
     * that the relaunch goes to MainActivity with CLEAR_TOP.
     */
    private void assertRestarted(EmulationActivity a) throws Exception {
        waitUntil(a::isFinishing);
        Intent i = nextStarted();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Before the page loads, the chip toggles pause and the native box, and closing restores
     * immersive sticky mode; after the load, the web menu opens instead and closing leaves it
     * INVISIBLE rather than GONE.
     */
    @Test public void pauseChipOpensNativeBoxThenWebMenuAndClosesAgain() throws Exception {
        EmulationActivity a = game();
        chip(a).performClick();
        assertTrue(NativeLibrary.paused);
        assertEquals(View.VISIBLE, box(a).getVisibility());
        chip(a).performClick();
        assertFalse(NativeLibrary.paused);
        assertEquals(View.GONE, box(a).getVisibility());
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        pageLoaded(a);
        chip(a).performClick();
        assertEquals(View.VISIBLE, menuWeb(a).getVisibility());
        assertEquals(View.GONE, box(a).getVisibility());
        chip(a).performClick();
        assertEquals(View.INVISIBLE, menuWeb(a).getVisibility());
    }

    @Test public void nativeBoxButtonsResumeAndExit() throws Exception {
        EmulationActivity a = game();
        chip(a).performClick();
        // Children 2 and 4 of the box are its resume and exit buttons; exit leaves the game paused
        // while the screen finishes.
        ViewGroup b = (ViewGroup) box(a);
        b.getChildAt(2).performClick(); // REANUDAR
        assertFalse(NativeLibrary.paused);
        chip(a).performClick();
        b.getChildAt(4).performClick(); // SALIR
        assertTrue(NativeLibrary.paused);
        assertTrue(a.isFinishing());
    }

    @Test public void pageResumeAndExit() throws Exception {
        EmulationActivity a = game();
        pageLoaded(a);
        chip(a).performClick();
        // After each bridge call the test idles the main looper so the work run there lands before
        // the asserts.
        bridge(a).resume();
        idle();
        assertFalse(NativeLibrary.paused);
        assertEquals(View.INVISIBLE, menuWeb(a).getVisibility());
        chip(a).performClick();
        // exit hides the menu without resuming, so paused stays true while the screen finishes.
        bridge(a).exit();
        idle();
        assertTrue(a.isFinishing());
        assertTrue(NativeLibrary.paused);
    }

    @Test public void moveControlsUntilListoThenMenuAgain() throws Exception {
        EmulationActivity a = game();
        pageLoaded(a);
        chip(a).performClick();
        EmulationFragment frag = (EmulationFragment) Re4Boot.getFrag(a);
        // move hides the page and turns on the fragment's editing flag while the game stays
        // paused.
        bridge(a).move();
        idle();
        assertTrue(frag.editing);
        assertEquals(View.INVISIBLE, menuWeb(a).getVisibility());
        assertTrue(NativeLibrary.paused);
        // The done_control_config button ends edit mode and brings the page back.
        a.findViewById(R.id.done_control_config).performClick();
        assertFalse(frag.editing);
        assertEquals(View.VISIBLE, menuWeb(a).getVisibility());
        bridge(a).resume(); idle();
        chip(a).performClick();
        bridge(a).move(); idle();
        chip(a).performClick(); // PAUSA also leaves edit mode
        assertFalse(frag.editing);
        assertEquals(View.VISIBLE, menuWeb(a).getVisibility());
    }

    @Test public void moveWithoutFragmentSaysSoAndReopensMenu() throws Exception {
        EmulationActivity a = game();
        pageLoaded(a);
        // Sets EmulationActivity's field c to null; move then only toasts and the page stays
        // visible.
        java.lang.reflect.Field c = EmulationActivity.class.getDeclaredField("c");
        c.setAccessible(true); c.set(a, null);
        chip(a).performClick();
        bridge(a).move();
        idle();
        assertEquals("Controles no disponibles", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menuWeb(a).getVisibility());
    }

    @Test public void resolutionSaveAndRestart() throws Exception {
        EmulationActivity a = game();
        Re4Boot.Bridge b = bridge(a);
        // With no InternalResolution in the config, getRes reports -1; after that it echoes the
        // stored value.
        assertEquals("-1", b.getRes());
        NativeLibrary.SetConfig("GFX.ini", "Settings", "InternalResolution", "3");
        assertEquals("3", b.getRes());
        // save writes InternalResolution and also sets HiresTextures to 1, without finishing the
        // screen.
        b.setRes("2", "save");
        idle();
        assertEquals("2", NativeLibrary.GetConfig("GFX.ini", "Settings", "InternalResolution", null));
        assertEquals("1", NativeLibrary.GetConfig("GFX.ini", "Enhancements", "HiresTextures", null)); // Re4Tex.apply
        assertEquals("2", b.getRes());
        assertFalse(a.isFinishing());
        // restart also stores the code as rescode in re4cfg, toasts, and relaunches.
        b.setRes("4", "restart");
        idle();
        assertEquals("Reiniciando el juego…", ShadowToast.getTextOfLatestToast());
        assertEquals("4", app.getSharedPreferences("re4cfg", 0).getString("rescode", ""));
        assertRestarted(a);
    }

    /**
     * Mode 5 writes InternalResolution 1 and turns GPU texture decoding on; saving mode 2
     * afterwards sets that decoding and EFBAccessEnable to false.
     */
    @Test public void fastModeExtrasAreUndoneByOtherModes() throws Exception {
        EmulationActivity a = game();
        bridge(a).setRes("5", "save");
        idle();
        assertEquals("true", NativeLibrary.GetConfig("GFX.ini", "Settings", "EnableGPUTextureDecoding", null));
        assertEquals("1", NativeLibrary.GetConfig("GFX.ini", "Settings", "InternalResolution", null));
        bridge(a).setRes("2", "save");
        idle();
        assertEquals("false", NativeLibrary.GetConfig("GFX.ini", "Settings", "EnableGPUTextureDecoding", null));
        assertEquals("false", NativeLibrary.GetConfig("GFX.ini", "Hacks", "EFBAccessEnable", null));
        assertEquals("2", NativeLibrary.GetConfig("GFX.ini", "Settings", "InternalResolution", null));
    }

    /**
     * Sizes set while no control is picked go to all controls through InputOverlay.a; a picked
     * control reports that same 70 until it gets its own size.
     */
    @Test public void sizeForAllThenForPickedControl() throws Exception {
        EmulationActivity a = game();
        pageLoaded(a);
        Re4Boot.Bridge b = bridge(a);
        assertEquals("TODOS", b.getSel());
        b.setScale("70"); idle();
        assertEquals("70", b.getScale());
        b.pickMode(); idle();
        assertEquals(View.GONE, menuWeb(a).getVisibility());
        View ov = a.findViewById(R.id.surface_input_overlay);
        float x = ov.getWidth() * .86f, y = ov.getHeight() * .72f; // button A
        ov.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down touch at 86% of the width and 72% of the height picks button A, and the page
        // comes back on its own.
        assertEquals("BOTÓN A", b.getSel());
        assertEquals(View.VISIBLE, menuWeb(a).getVisibility());
        assertEquals("70", b.getScale());
        b.setScaleQ("20"); idle();
        assertEquals("20", b.getScale());
        // setScaleQ is the live variant: only the picked control changes, the all-controls size
        // stays 70, and nothing is saved.
        assertEquals(70, InputOverlay.a);
        b.setScale("30"); idle();
        b.pickMode(); idle();
        // A touch at mid-width and 30% of the height hits empty space, so all controls are
        // selected again.
        ov.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ov.getWidth() * .5f, ov.getHeight() * .3f, 0));
        assertEquals("TODOS", b.getSel());
        // The 70 came from the first setScale and the 30 for index 0 from the second; the live 20
        // was never stored.
        game(); // saved sizes come back on the next start
        assertEquals(70, InputOverlay.a);
        assertEquals(30, InputOverlay.re4BtnScale(0));
    }

    /**
     * Opacity starts at 100; setTranspQ changes it live to 40, but after a new screen the bridge
     * reads the saved 30.
     */
    @Test public void opacityLiveAndSaved() throws Exception {
        EmulationActivity a = game();
        Re4Boot.Bridge b = bridge(a);
        assertEquals("100", b.getTransp());
        b.setTransp("30"); idle();
        b.setTranspQ("40"); idle();
        assertEquals("40", b.getTransp());
        game();
        assertEquals("30", b.getTransp());
    }

    /**
     * The chip has no left drawable until RE4 is saved; a new screen reads the skin back and draws
     * it, and ORIGINAL removes the re4SkinBtn key instead of storing a value.
     */
    @Test public void skinSavedPutsGearOnPauseChip() throws Exception {
        EmulationActivity a = game();
        assertNull(chip(a).getCompoundDrawables()[0]);
        bridge(a).setSkin("RE4"); idle();
        assertEquals("RE4", bridge(a).getSkin());
        EmulationActivity again = game();
        assertEquals("RE4", bridge(again).getSkin());
        assertNotNull(chip(again).getCompoundDrawables()[0]);
        bridge(again).setSkin("ORIGINAL"); idle();
        assertEquals("ORIGINAL", bridge(again).getSkin());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("re4SkinBtn"));
    }

    /**
     * Gain defaults to 3.0; 250 clamps to 100 and 0.1 rises to 0.5, a non-number keeps the last
     * value, and a new screen restores it.
     */
    @Test public void joystickGainIsClampedAndKept() throws Exception {
        Re4Boot.Bridge b = bridge(game());
        assertEquals("3.0", b.getJoy());
        b.setJoy("250");
        assertEquals(100f, InputOverlay.re4Gain, 0f);
        b.setJoy("0.1");
        assertEquals("0.5", b.getJoy());
        b.setJoy("abc");
        assertEquals("0.5", b.getJoy());
        game();
        assertEquals(0.5f, InputOverlay.re4Gain, 0f);
    }

    /**
     * With no disc-2 image, restart mode returns ERR but still stores discsel 2 and restarts the
     * game.
     */
    @Test public void discRestartKeepsChoiceAndRestarts() throws Exception {
        EmulationActivity a = game();
        Re4Boot.Bridge b = bridge(a);
        assertEquals("1", b.getDisc());
        assertEquals("ERR", b.setDisc("2", "restart"));
        idle();
        assertEquals("2", b.getDisc());
        assertRestarted(a);
    }
}
