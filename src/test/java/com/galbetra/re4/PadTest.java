/*
 * Checks how Re4Pad turns physical pad input into emulated button and axis events, and how the
 * page bridge edits its key map. Key and motion events go in through EmulationActivity's dispatch
 * methods. Results are read from NativeLibrary's buttons and axes tables, from the JSON that
 * getPadInfo returns, and from the overlay and the files under Re4GCandorid. A pad must be
 * registered and announced through Re4PadLis before its motion events are sent, because move looks
 * the device up by its id.
 */
package com.galbetra.re4;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.activities.EmulationActivity;
import org.junit.Test;

import residentGH4.galbetra.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PadTest extends AppRig {
    /**
     * Map expected in a fresh getPadInfo: twelve slots, each holding an Android key code. 97 is
     * KEYCODE_BUTTON_B, as the reassignment in the first test shows.
     */
    private static final String DEFAULT_MAP = "\"map\":[96,97,99,100,104,102,103,108,19,20,21,22]";

    /**
     * Registers a pad that reports gamepad and joystick sources with Robolectric's InputManager
     * shadow, so InputDevice.getDevice(id) can find it. It then gives the id to a new Re4PadLis as
     * the added-device callback.
     */
    private InputDevice plug(int id, String name, int vendor, int product) {
        InputDevice d = new InputDevice.Builder().setId(id).setName(name).setVendorId(vendor).setProductId(product)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(d);
        new Re4PadLis().onInputDeviceAdded(id);
        return d;
    }

    private static boolean key(EmulationActivity a, int action, int code) { return a.dispatchKeyEvent(new KeyEvent(action, code)); }

    private static boolean press(EmulationActivity a, int code) { return key(a, KeyEvent.ACTION_DOWN, code); }

    /**
     * axisValues holds pairs of an axis constant and its value, so an odd count throws
     * ArrayIndexOutOfBoundsException. Axes left out keep PointerCoords' default of 0, which puts
     * that stick or trigger at rest.
     */
    private static void move(EmulationActivity a, int deviceId, float... axisValues) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2) pc.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(ev).setDevice(InputDevice.getDevice(deviceId)); // the device the event comes from, as Android looks it up
        a.dispatchGenericMotionEvent(ev);
    }

    @Test public void padMappingFromThePage() throws Exception {
        EmulationActivity a = game();
        Re4Boot.Bridge b = bridge(a);
        assertTrue(b.getPadInfo().startsWith("{\"on\":true,\"kind\":\"XBOX\",\"wait\":-1,"));
        assertTrue(b.getPadInfo().contains(DEFAULT_MAP));
        // padToggle with "0" turns the pad off, and padAuto turns it on again with the kind in
        // upper case. padReset is expected to restore XBOX with the pad off.
        b.padToggle("0");
        assertTrue(b.getPadInfo().startsWith("{\"on\":false,"));
        b.padAuto("ps4");
        assertTrue(b.getPadInfo().startsWith("{\"on\":true,\"kind\":\"PS4\","));
        b.padReset();
        assertTrue(b.getPadInfo().startsWith("{\"on\":false,\"kind\":\"XBOX\","));
        // Starts a wait for slot 0. While it lasts, pressed keys are consumed and none reaches
        // NativeLibrary.
        b.padWait("0");
        assertTrue(press(a, KeyEvent.KEYCODE_VOLUME_UP)); // not assignable: still waiting
        assertTrue(b.getPadInfo().contains("\"wait\":0,"));
        // BUTTON_B (97) sat in slot 1, so assigning it to slot 0 clears slot 1 to -1 and turns the
        // kind to CUSTOM.
        assertTrue(press(a, KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(b.getPadInfo().startsWith("{\"on\":true,\"kind\":\"CUSTOM\",\"wait\":-1,\"last\":\"A = BOT\u00d3N B\","));
        assertTrue(b.getPadInfo().contains("\"map\":[97,-1,99,"));
        assertTrue(NativeLibrary.buttons.isEmpty());
        b.padWait("2");
        assertTrue(press(a, KeyEvent.KEYCODE_BACK));
        assertTrue(b.getPadInfo().contains("\"wait\":-1,\"last\":\"ASIGNACI\u00d3N CANCELADA\""));
        b.padWait("3");
        set(Re4Pad.class, "waitingAt", System.currentTimeMillis() - 15001);
        assertFalse(press(a, KeyEvent.KEYCODE_BUTTON_C)); // expired: the key passes on unassigned
        assertTrue(b.getPadInfo().contains("\"wait\":-1,"));
        set(Re4Pad.class, "loaded", false);
        Re4Pad.init(a);
        assertTrue(b.getPadInfo().startsWith("{\"on\":true,\"kind\":\"CUSTOM\","));
        assertTrue(b.getPadInfo().contains("\"map\":[97,-1,99,100,104,102,103,108,19,20,21,22]"));
    }

    @Test public void keysPressBoundButtonsAndPassTheRestOn() throws Exception {
        EmulationActivity a = game();
        // R1 is bound by default and sends button id 21 as 1 on key down and 0 on key up.
        assertTrue(press(a, KeyEvent.KEYCODE_BUTTON_R1));
        assertEquals(Integer.valueOf(1), NativeLibrary.buttons.get(21));
        assertTrue(key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1));
        assertEquals(Integer.valueOf(0), NativeLibrary.buttons.get(21));
        NativeLibrary.buttons.clear();
        // SELECT and MENU are consumed yet send no pad button, as the table that is still empty at
        // the end shows. Unbound BUTTON_C passes on.
        assertTrue(press(a, KeyEvent.KEYCODE_BUTTON_SELECT));
        assertTrue(press(a, KeyEvent.KEYCODE_MENU));
        assertFalse(press(a, KeyEvent.KEYCODE_BUTTON_C));
        Re4Pad.padToggle("0");
        assertFalse(press(a, KeyEvent.KEYCODE_BUTTON_A));
        assertFalse(key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(NativeLibrary.buttons.isEmpty());
    }

    @Test public void sticksHatAndTriggersByPadKind() throws Exception {
        EmulationActivity a = game();
        Re4Pad.padAuto("xbox");
        plug(7, "Xbox Wireless Controller", 1118, 736);
        // On the Xbox pad, Y is expected on axis id 11, X on 14 and RX on 19, with 12 and 18 left
        // at 0.
        move(a, 7, MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -0.3f, MotionEvent.AXIS_RX, 0.8f, MotionEvent.AXIS_Z, -0.9f);
        assertEquals(-0.3f, NativeLibrary.axes.get(11), 0f);
        assertEquals(0f, NativeLibrary.axes.get(12), 0f);
        assertEquals(0.5f, NativeLibrary.axes.get(14), 0f);
        assertEquals(0.8f, NativeLibrary.axes.get(19), 0f);
        assertEquals(0f, NativeLibrary.axes.get(18), 0f);
        // 0.12 and -0.11 come out as 0, so small offsets fall in a dead zone, while 0.5 and -0.3
        // passed through unchanged.
        move(a, 7, MotionEvent.AXIS_X, 0.12f, MotionEvent.AXIS_Y, -0.11f);
        assertEquals(0f, NativeLibrary.axes.get(14), 0f);
        assertEquals(0f, NativeLibrary.axes.get(11), 0f);
        // On this second pad, AXIS_Z is expected to feed axis id 19, which on the Xbox pad came
        // from AXIS_RX.
        plug(8, "Wireless Controller", 0, 1);
        move(a, 8, MotionEvent.AXIS_Z, 0.8f, MotionEvent.AXIS_RX, -0.5f);
        assertEquals(0.8f, NativeLibrary.axes.get(19), 0f);
        move(a, 8, MotionEvent.AXIS_RX, -0.5f); // Z at rest: RX is used
        assertEquals(-0.5f, NativeLibrary.axes.get(18), 0f);
        move(a, 8, MotionEvent.AXIS_HAT_X, -1f);
        assertEquals(Integer.valueOf(1), NativeLibrary.buttons.get(8));
        move(a, 8, MotionEvent.AXIS_HAT_X, 0f);
        assertEquals(Integer.valueOf(0), NativeLibrary.buttons.get(8));
        assertTrue(press(a, KeyEvent.KEYCODE_DPAD_LEFT)); // a d-pad that sends keys stays held while a stick moves
        move(a, 8, MotionEvent.AXIS_X, 0.5f);
        assertEquals(Integer.valueOf(1), NativeLibrary.buttons.get(8));
        move(a, 8, MotionEvent.AXIS_LTRIGGER, 0.7f);
        assertEquals(Integer.valueOf(1), NativeLibrary.buttons.get(5));
        NativeLibrary.buttons.clear();
        move(a, 8, MotionEvent.AXIS_GAS, 0.9f);
        assertNull(NativeLibrary.buttons.get(5)); // Z sent once while held
        // A fresh event leaves GAS at 0, and LTRIGGER at 0.65, below the 0.7 that pressed it, is
        // expected to release button id 5.
        move(a, 8, MotionEvent.AXIS_LTRIGGER, 0.65f);
        assertEquals(Integer.valueOf(0), NativeLibrary.buttons.get(5));
    }

    @Test public void plugHidesOverlayInstallsSonyTexturesAndBlocksTouch() throws Exception {
        EmulationActivity a = game();
        View ov = a.findViewById(R.id.surface_input_overlay);
        assertEquals(View.VISIBLE, ov.getVisibility());
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(
                new InputDevice.Builder().setId(4).setName("Virtual").setSources(InputDevice.SOURCE_KEYBOARD).build());
        assertFalse(Re4Pad.touchBlock()); // a keyboard is no pad
        // Plugging this pad hides the overlay, copies each asset under re4tex into
        // Load/Textures/G4BE08 and writes ps4 to re4_pack.state.
        plug(5, "DualSense", 0x054C, 3302);
        assertEquals(View.GONE, ov.getVisibility());
        File root = new File(android.os.Environment.getExternalStorageDirectory(), "Re4GCandorid");
        File tex = new File(root, "Load/Textures/G4BE08");
        String[] names = app.getAssets().list("re4tex");
        assertEquals(3, names.length);
        for (String n : names) assertTrue(n, new File(tex, n).isFile());
        assertEquals("ps4\n", new String(Files.readAllBytes(new File(root, "GameSettings/re4_pack.state").toPath())));
        assertTrue(Re4Pad.touchBlock());
        // Shown again by hand so the tap reaches the overlay. The point is where InputOverlay
        // draws control 0, and touchBlock makes it drop the tap.
        ov.setVisibility(View.VISIBLE);
        ov.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ov.getWidth() * .86f, ov.getHeight() * .72f, 0));
        assertTrue(NativeLibrary.buttons.isEmpty());
        // With the pad off, touchBlock is false and the same tap presses button id 0.
        Re4Pad.padToggle("0");
        assertFalse(Re4Pad.touchBlock());
        ov.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ov.getWidth() * .86f, ov.getHeight() * .72f, 0));
        assertEquals(Integer.valueOf(1), NativeLibrary.buttons.get(0));
        // Removing the pad undoes the plug: the overlay comes back, the texture folder is emptied,
        // the state becomes none and the re4tex asset list is unchanged.
        shadowOf(app.getSystemService(InputManager.class)).removeInputDevice(5);
        new Re4PadLis().onInputDeviceRemoved(5);
        assertEquals(View.VISIBLE, ov.getVisibility());
        assertEquals(0, tex.list().length);
        assertEquals("none\n", new String(Files.readAllBytes(new File(root, "GameSettings/re4_pack.state").toPath())));
        assertEquals(Arrays.asList(names), Arrays.asList(app.getAssets().list("re4tex")));
    }
}
