/*
 * Maps physical gamepad input onto GameCube buttons and stick axes and sends them to NativeLibrary
 * under the device name "Touchscreen". It also runs the assignment flow started from the UI, keeps
 * the mapping in the "re4cfg" preferences, and shows or hides the touch overlay depending on
 * whether a pad is connected. All state is static and shared. load fills it once, either from init
 * or lazily from the first hook call. hookKey and hookMotion then translate events, while padWait,
 * padAuto, padReset and padToggle change the mapping and status that getPadInfo reports.
 */
package com.galbetra.re4;

import android.view.KeyEvent;

import org.dolphinemu.dolphinemu.NativeLibrary;

// Pad alternativo: mapeo de los botones del mando fisico a botones GameCube
// y asignacion de botones desde la UI.
public class Re4Pad {

    /**
     * Set by init. applyOverlay only acts when this is an Activity, and save and Re4Tex.activate
     * return early while it is null.
     */
    static android.content.Context ctx;

    /**
     * Guards load so preferences are read once. The hooks call load lazily if init has not run
     * yet.
     */
    private static boolean loaded;
    /**
     * Ensures the device listener is registered and the first detectPlug runs only once per
     * process.
     */
    private static boolean lisOn;
    // indice GameCube (A,B,X,Y,Z,L,R,START,ARRIBA,ABAJO,IZQ,DER) -> boton Dolphin
    private static final int[] GCT = {0,1,3,4,5,20,21,2,6,7,8,9};
    /**
     * Indexed by GameCube slot in GCT order (0=A … 11=DERECHA); each value is the Android keycode
     * bound to that slot, or -1 when the slot is unbound.
     */
    private static int[] map;
    /**
     * Slot index waiting for a key to be assigned, or -1 when no assignment is pending.
     */
    private static int waiting;
    /**
     * Time padWait started the assignment; checkWait compares against it for the 15 s expiry.
     */
    private static long waitingAt;
    private static boolean enabled;
    private static String kind;
    /**
     * Status text reported through getPadInfo and updated by most actions and presses.
     */
    private static String last;
    /**
     * devName and devKind are refilled by scanDevs on every getPadInfo call.
     */
    private static String devName;
    private static String devKind;
    /**
     * Last reported trigger-as-Z state, so hookMotion sends Z only when the state changes.
     */
    private static boolean trigOn;
    /**
     * Last hat values seen, so hookMotion sends the hat's d-pad keys only when the hat moves.
     */
    private static float hatX, hatY;

    // hay al menos un mando conectado?
    // padPlugged se usa al armar el overlay (si NO hay mando -> overlay visible).
    private static boolean padPlugged;

    /**
     * Hides the view surface_input_overlay while a pad is plugged and shows it otherwise. It does
     * nothing until ctx is an Activity whose layout holds that view.
     */
    public static void applyOverlay() {
        try {
            android.content.Context c = ctx;
            if (c == null) return;
            if (!(c instanceof android.app.Activity)) return;
            android.view.View ov = ((android.app.Activity) c).findViewById(residentGH4.galbetra.R.id.surface_input_overlay);
            if (ov == null) return;
            if (padPlugged) ov.setVisibility(android.view.View.GONE);
            else ov.setVisibility(android.view.View.VISIBLE);
        } catch (Throwable t) {
            // no-op: si la UI no esta lista, el flag se aplicara la proxima.
        }
    }

    /**
     * Rescans all input devices, records whether any counts as a pad, updates the overlay, and
     * lets Re4Tex pick the button textures. Re4PadLis calls it on every add, remove or change.
     */
    public static void detectPlug() {
        boolean now = false;
        try {
            int[] ids = android.view.InputDevice.getDeviceIds();
            for (int i : ids) {
                android.view.InputDevice d = android.view.InputDevice.getDevice(i);
                if (d == null) continue;
                int src = d.getSources();
                // Any device with one of these source bits counts as plugged; the scan stops at
                // the first match.
                if ((src & 0x1000410) != 0) { now = true; break; }
            }
        } catch (Throwable t) {}
        padPlugged = now;
        applyOverlay();
        // texturas de botones segun el mando conectado.
        try { com.galbetra.re4.Re4Tex.activate(); } catch (Throwable r) {}
    }

    /**
     * Sets defaults first, so a missing or malformed preference still leaves usable values, then
     * overlays whatever "re4cfg" holds.
     */
    private static void load(android.content.Context c) {
        loaded = true;
        resetMap(); waiting = -1; waitingAt = 0; kind = "XBOX";
        last = "SIN EVENTOS"; devName = ""; devKind = ""; trigOn = false;
        try {
            android.content.SharedPreferences sp =
                c.getSharedPreferences("re4cfg", android.content.Context.MODE_PRIVATE);
            kind = sp.getString("padkind", "XBOX");
            String o = sp.getString("padon", "1");
            // Only the string "1" enables the pad. The default "1" means it is enabled when
            // nothing was saved yet.
            enabled = o.equals("1");
            String m = sp.getString("padmap", "");
            // Reads at most 12 entries. A shorter list keeps the defaults in the remaining slots,
            // and a non-number stops parsing there, keeping only the entries already read.
            if (m.length() > 0) {
                String[] p = m.split(",");
                int nl = p.length; if (nl > 12) nl = 12;
                for (int i = 0; i < nl; i++)
                    map[i] = Integer.parseInt(p[i]);
            }
        } catch (Throwable t) {}
        // The listener is registered through ctx, which init or the lazy hook path has set before
        // calling load.
        if (!lisOn) {
            lisOn = true;
            try {
                android.content.Context ac = ctx;
                if (ac != null) {
                    Object o = ac.getSystemService(android.content.Context.INPUT_SERVICE);
                    if (o != null) {
                        ((android.hardware.input.InputManager) o)
                            .registerInputDeviceListener(new Re4PadLis(), null);
                    }
                }
            } catch (Throwable t) {}
            detectPlug();
        }
    }

    private static void resetMap() {
        // Default binding by nameOf's labels: A→BOTÓN A, B→BOTÓN B, X→BOTÓN X, Y→BOTÓN Y, Z→L2,
        // L→L1, R→R1, START→START, and the four directions→the cross pad 19..22.
        map = new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT};
    }

    /**
     * Stores the map as 12 comma-joined codes, e.g. the defaults give
     * "96,97,99,100,104,102,103,108,19,20,21,22", alongside padon and padkind. It does nothing
     * while ctx is null.
     */
    private static void save() {
        android.content.Context c = ctx; if (c == null) return;
        try {
            android.content.SharedPreferences.Editor e =
                c.getSharedPreferences("re4cfg", android.content.Context.MODE_PRIVATE).edit();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) { if (i>0) sb.append(","); sb.append(map[i]); }
            e.putString("padmap", sb.toString());
            e.putString("padon", enabled ? "1" : "0");
            e.putString("padkind", kind);
            e.apply();
        } catch (Throwable t) {}
    }

    /**
     * Entry point that binds the context. It re-runs detectPlug on every call, so a later call
     * with an Activity can apply the overlay even if load ran with a different context.
     */
    public static void init(android.content.Context c) {
        ctx = c; if (!loaded) load(c);
        detectPlug();
    }

    /**
     * Returns true when the event is consumed here, false to let it pass on. Presses go out as
     * pressType on the GameCube id from GCT, and key-downs during an assignment are captured
     * rather than sent.
     */
    public static boolean hookKey(KeyEvent e) {
        if (!loaded) { android.content.Context cc = ctx;
            if (cc == null) return false; load(cc); }
        checkWait();
        int kc = e.getKeyCode();
        // MENU / SELECT sin asignar quedan bloqueados.
        if (kc==KeyEvent.KEYCODE_BUTTON_SELECT || kc==KeyEvent.KEYCODE_MENU) {
            // SELECT and MENU are swallowed whenever they are not bound to a slot and no
            // assignment is pending, even while the pad is disabled.
            if (waiting < 0 && idxOf(kc)<0) {
                if (e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==0)
                    last = "EVENTO: SELECT/MENU (BLOQUEADO)";
                return true;
            }
        }
        // When disabled, only a first key-down goes further. Outside an assignment it just records
        // the key name and passes the event on, so the key still reaches the rest of the app.
        if (!enabled) {
            // mando desactivado: solo se captura el evento si se esta asignando.
            if (e.getAction() != KeyEvent.ACTION_DOWN || e.getRepeatCount() != 0) return false;
            if (waiting < 0) {
                if (assignable(kc)) last = "EVENTO: " + nameOf(kc);
                return false;
            }
        } else if (e.getAction() != KeyEvent.ACTION_DOWN) {
            // When enabled, ACTION_UP releases the bound GameCube button. Other non-down actions
            // and key repeats are consumed, so repeats never re-press.
            if (e.getAction() != KeyEvent.ACTION_UP) return true;
            int up = idxOf(kc);
            if (up >= 0) { pressType(GCT[up], 0); return true; }
            return false;
        } else if (e.getRepeatCount() != 0) return true;
        int w = waiting;
        // Normal press: an unbound key passes through, and a bound one is pressed on the GameCube
        // side and consumed.
        if (w < 0) {
            int idx = idxOf(kc);
            if (idx < 0) return false;
            pressType(GCT[idx], 1);
            last = "MANDO: " + nameOf(kc);
            return true;
        }
        // While assigning, BACK cancels instead of being bound.
        if (kc==KeyEvent.KEYCODE_BACK) {
            waiting = -1; last = "ASIGNACI\u00d3N CANCELADA"; return true;
        }
        // A non-assignable key during an assignment is consumed with no change, so the wait stays
        // open until a valid key, BACK or the timeout.
        if (assignable(kc)) {
            map[w] = kc;
            // un codigo solo queda asignado a un boton
            for (int i = 0; i < 12; i++) if (i != w && map[i] == kc) map[i] = -1;
            // Any completed assignment also turns the pad on and marks the layout CUSTOM before
            // saving.
            waiting = -1; kind = "CUSTOM"; enabled = true;
            last = gcName(w)+" = "+nameOf(kc);
            save();
        }
        return true;
    }

    // stick -> 4 ejes Dolphin (arriba, abajo, izquierda, derecha) con zona muerta.
    private static void sendQuad(int base, float x, float y) {
        // Each value within ±0.12 becomes 0, and each sign goes to its own axis as a signed value.
        // For example, x=0.5 and y=-0.3 send base=-0.3, base+1=0, base+2=0 and base+3=0.5.
        float nx=x, ny=y;
        if (Math.abs(nx)<=0.12f) nx=0f;
        if (Math.abs(ny)<=0.12f) ny=0f;
        axis(base, ny<0f?ny:0f);
        axis(base+1, ny>0f?ny:0f);
        axis(base+2, nx<0f?nx:0f);
        axis(base+3, nx>0f?nx:0f);
    }

    private static void axis(int key, float v) {
        NativeLibrary.onGamePadMoveEvent("Touchscreen", key, v);
    }

    /**
     * Returns false while an assignment is pending, while disabled, or for non-joystick sources.
     * Otherwise it consumes the event after forwarding both sticks, the hat and the triggers.
     */
    public static boolean hookMotion(android.view.MotionEvent e) {
        if (!loaded) { android.content.Context cc = ctx;
            if (cc == null) return false; load(cc); }
        checkWait();
        if (waiting >= 0) return false;
        if (!enabled
            || (e.getSource() & android.view.InputDevice.SOURCE_CLASS_JOYSTICK) == 0) return false;
        // Values are read as left x, left y, right x, right y, then two trigger values in r[4] and
        // r[5].
        float[] r = Re4Ax.pick(e);
        float lx=r[0], ly=r[1]; float rx2=r[2], ry2=r[3];
        // The left stick uses axis ids 11..14 and the right stick 16..19.
        sendQuad(11, lx, ly);
        sendQuad(11+5, rx2, ry2);
        float hx = e.getAxisValue(android.view.MotionEvent.AXIS_HAT_X);
        float hy = e.getAxisValue(android.view.MotionEvent.AXIS_HAT_Y);
        // The hat is treated as d-pad keys through the current map, beyond ±0.5. Both states are
        // sent only when the hat moves, so stick motion does not release a d-pad held as keys.
        if (hx != hatX || hy != hatY) { hatX = hx; hatY = hy;
        transKey(KeyEvent.KEYCODE_DPAD_LEFT, hx<-0.5f);
        transKey(KeyEvent.KEYCODE_DPAD_RIGHT, hx>0.5f);
        transKey(KeyEvent.KEYCODE_DPAD_UP,   hy<-0.5f);
        transKey(KeyEvent.KEYCODE_DPAD_DOWN, hy>0.5f);
        }
        // cualquiera de los gatillos analogicos pulsa Z
        float tz = Math.max(r[4], r[5]);
        boolean gz = tz>0.65f;
        // Z is sent only on a change. For example, a trigger at 0.7 presses once, and it releases
        // only when both triggers fall to 0.65 or below.
        if (trigOn!=gz) { trigOn=gz; gcIdxPress(4, gz); }
        return true;
    }

    /**
     * Does nothing if kc is not bound to any slot.
     */
    private static void transKey(int kc, boolean pr) {
        int i = idxOf(kc);
        if (i<0) return;
        pressType(GCT[i], pr?1:0);
        if (pr) last = "MANDO: "+nameOf(kc);
    }

    /**
     * The slot index is bounds-checked, and the press goes straight to the GameCube button,
     * ignoring which key is bound to that slot.
     */
    private static void gcIdxPress(int gciIdx, boolean pr) {
        if (gciIdx<0||gciIdx>=12) return;
        pressType(GCT[gciIdx], pr?1:0);
        if (pr) last = "MANDO: "+gcName(gciIdx);
    }

    /**
     * Restores the default binding and enables the pad. kind takes the upper-cased argument, and a
     * null argument keeps XBOX.
     */
    public static void padAuto(String k) {
        resetMap(); waiting = -1; enabled = true;
        kind = "XBOX";
        if (k != null) { try { kind = k.toUpperCase(); } catch (Throwable t) {} }
        last = "AUTO "+kind+": ACTIVADO"; save();
    }

    /**
     * Restores the default binding but leaves the pad disabled.
     */
    public static void padReset() {
        resetMap(); enabled = false; waiting = -1;
        kind = "XBOX";
        last = "POR DEFECTO"; save();
    }

    /**
     * Only "1" enables the pad; any other value, null included, disables it. Enabling also drops a
     * pending assignment.
     */
    public static void padToggle(String s) {
        enabled = "1".equals(s);
        if (enabled) { waiting = -1; last = "MANDO ACTIVADO"; }
        else last = "MANDO DESACTIVADO";
        save();
    }

    /**
     * Starts waiting for a key for slot n. A non-number, or a value outside 0..11, is ignored and
     * leaves the state unchanged.
     */
    public static void padWait(String s) {
        try {
            int n = Integer.parseInt(s);
            if (n >= 0 && n < 12) {
                waiting = n;
                waitingAt = System.currentTimeMillis();
                last = "PULSA UN BOT\u00d3N DEL MANDO...";
            }
        } catch (Throwable t) {}
    }

    // la asignacion pendiente caduca a los 15 s.
    private static void checkWait() {
        // Expiry is only checked when a hook runs, so waiting can stay set past 15 s until the
        // next input event.
        if (waiting >= 0 && System.currentTimeMillis() - waitingAt > 15000L) waiting = -1;
    }

    // cruceta (19..22) y botones de mando (96..110).
    private static boolean assignable(int kc) {
        // These are exactly the ranges nameOf labels as cross pad and pad buttons; other keys
        // cannot be bound.
        return kc >= KeyEvent.KEYCODE_DPAD_UP && kc <= KeyEvent.KEYCODE_DPAD_RIGHT
            || kc >= KeyEvent.KEYCODE_BUTTON_A && kc <= KeyEvent.KEYCODE_BUTTON_MODE;
    }

    /**
     * Returns the first slot holding kc, or -1. Unbound slots hold -1, so they never match a real
     * keycode, since keycodes are not negative.
     */
    private static int idxOf(int kc) {
        int[] m = map;
        if (m != null) {
            for (int i = 0; i < 12; i++) if (m[i] == kc) return i;
        }
        return -1;
    }

    private static void pressType(int type, int state) {
        NativeLibrary.onGamePadEvent("Touchscreen", type, state);
    }

    private static String gcName(int i) {
        switch (i) {
            case 0: return "A";
            case 1: return "B";
            case 2: return "X";
            case 3: return "Y";
            case 4: return "Z";
            case 5: return "L";
            case 6: return "R";
            case 7: return "START";
            case 8: return "ARRIBA";
            case 9: return "ABAJO";
            case 10: return "IZQUIERDA";
            case 11: return "DERECHA";
            default: return "?";
        }
    }

    /**
     * Unlisted codes fall back to "CÓDIGO <n>", e.g. 98 gives "CÓDIGO 98".
     */
    private static String nameOf(int kc) {
        switch (kc) {
            case KeyEvent.KEYCODE_DPAD_UP: return "CRUZ ARRIBA";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "CRUZ ABAJO";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "CRUZ IZQUIERDA";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "CRUZ DERECHA";
            case KeyEvent.KEYCODE_BUTTON_A: return "BOT\u00d3N A";
            case KeyEvent.KEYCODE_BUTTON_B: return "BOT\u00d3N B";
            case KeyEvent.KEYCODE_BUTTON_X: return "BOT\u00d3N X";
            case KeyEvent.KEYCODE_BUTTON_Y: return "BOT\u00d3N Y";
            case KeyEvent.KEYCODE_BUTTON_L1: return "L1";
            case KeyEvent.KEYCODE_BUTTON_R1: return "R1";
            case KeyEvent.KEYCODE_BUTTON_L2: return "GATILLO IZQ (L2)";
            case KeyEvent.KEYCODE_BUTTON_R2: return "GATILLO DER (R2)";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "L3";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "R3";
            case KeyEvent.KEYCODE_BUTTON_START: return "START / OPTIONS";
            case KeyEvent.KEYCODE_BUTTON_SELECT: return "SELECT / SHARE";
            case KeyEvent.KEYCODE_BUTTON_MODE: return "HOME / PS";
            default: return "C\u00d3DIGO " + kc;
        }
    }

    /**
     * Builds a JSON string for the UI, e.g.
     * {"on":true,"kind":"XBOX","wait":-1,"last":"…","map":[96,…],"dk":"","dev":""}. Any exception
     * returns {"err":1}, including a null map before load has run.
     */
    public static String getPadInfo() {
        try {
            scanDevs();
            StringBuilder sb = new StringBuilder();
            sb.append("{\"on\":").append(enabled);
            String k = kind;
            sb.append(",\"kind\":\"").append(k == null ? "XBOX" : k);
            sb.append("\",\"wait\":").append(waiting);
            String l = last;
            sb.append(",\"last\":\"").append(l == null ? "" : l);
            sb.append("\",\"map\":[");
            for (int i = 0; i < 12; i++) { if (i>0) sb.append(","); sb.append(map[i]); }
            sb.append("],\"dk\":\"").append(devKind).append("\",\"dev\":\"").append(devName).append("\"}");
            return sb.toString();
        } catch (Throwable t) {
            return "{\"err\":1}";
        }
    }

    // primer mando Xbox o PlayStation reconocido (por vendor id o nombre).
    private static void scanDevs() {
        // Cleared first, so the fields stay empty when no device matches. For each device the XBOX
        // test runs before the PS4 test, and the first match wins.
        devName = ""; devKind = "";
        try {
            int[] ids = android.view.InputDevice.getDeviceIds();
            for (int i : ids) {
                android.view.InputDevice d = android.view.InputDevice.getDevice(i);
                if (d == null) continue;
                int src = d.getSources();
                if ((src & android.view.InputDevice.SOURCE_JOYSTICK) == 0 && (src & 0x400) == 0 && (src & 0x200) == 0) continue;
                String name = d.getName();
                String low = name.toLowerCase();
                int vid = d.getVendorId();
                if (vid == 1118 || low.contains("xbox")) {
                    devKind = "XBOX"; devName = name; return;
                }
                if (vid == 1356 || low.contains("dualshock") || low.contains("dualsense")
                        || low.contains("wireless controller") || low.contains("sony")) {
                    devKind = "PS4"; devName = name; return;
                }
            }
        } catch (Throwable t) {}
    }

    /**
     * Returns true only while the pad is enabled and some device reports the gamepad or joystick
     * source.
     * It stays false while disabled, whatever is connected.
     */
    public static boolean touchBlock() {
        if (!enabled) return false;
        try {
            int[] ids = android.view.InputDevice.getDeviceIds();
            for (int i : ids) {
                android.view.InputDevice d = android.view.InputDevice.getDevice(i);
                if (d == null) continue;
                int src = d.getSources();
                if ((src & android.view.InputDevice.SOURCE_GAMEPAD) == android.view.InputDevice.SOURCE_GAMEPAD
                        || (src & android.view.InputDevice.SOURCE_JOYSTICK) != 0) return true;
            }
        } catch (Throwable t) {}
        return false;
    }

}
