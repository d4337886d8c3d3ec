// Stand-in for the emulator's native bridge (the real one calls the emulator core through JNI).
// It keeps the settings in one in-memory table and records pause state, the inserted disc and the
// last state sent for every pad button and axis, so a run can read what the app sent.
package org.dolphinemu.dolphinemu;

import java.util.HashMap;
import java.util.Map;

public final class NativeLibrary {
    public static final Map<String, String> config = new HashMap<>();
    public static final Map<Integer, Integer> buttons = new HashMap<>();
    public static final Map<Integer, Float> axes = new HashMap<>();
    public static boolean paused;
    public static String disc;

    private static String key(String file, String section, String key) { return file + "/" + section + "/" + key; }

    public static void SetConfig(String file, String section, String key, String value) { config.put(key(file, section, key), value); }

    public static String GetConfig(String file, String section, String key, String defaultValue) {
        String v = config.get(key(file, section, key));
        return v != null ? v : defaultValue;
    }

    public static void PauseEmulation() { paused = true; }

    public static void UnPauseEmulation() { paused = false; }

    public static void ChangeDisc(String path) { disc = path; }

    public static boolean onGamePadEvent(String device, int button, int action) { buttons.put(button, action); return true; }

    public static void onGamePadMoveEvent(String device, int axis, float value) { axes.put(axis, value); }
}
