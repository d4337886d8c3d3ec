package com.galbetra.re4;

import android.app.Activity;

/**
 * The thread of restartGame: gives the "Reiniciando el juego…" toast time to show, then restarts
 * the game on the UI thread through the emulator's main screen, which boots again with the saved
 * settings and disc.
 */
public class Re4Restart implements Runnable {
    private final Activity a;
    private final String code;

    public Re4Restart(Activity a, String code) { this.a = a; this.code = code; }

    public void run() {
        try { Thread.sleep(1200); } catch (Throwable e) {}
        a.runOnUiThread(new Runnable() { public void run() {
            try { Re4Boot.dbg(a, "reinicio res=" + code); } catch (Throwable e) {}
            try { BootHelper.relaunch(a); } catch (Throwable e) { try { Re4Boot.dbg(a, "reinicio fallo: " + e); } catch (Throwable e2) {} }
        } });
    }
}
