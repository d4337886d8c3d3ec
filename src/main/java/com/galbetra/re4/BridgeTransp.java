/*
 * Sets the overlay opacity from the page's slider string, stores it as re4Op only when save is
 * true, then invalidates the overlay view so the change shows.
 */
package com.galbetra.re4;

import android.preference.PreferenceManager;

import org.dolphinemu.dolphinemu.overlay.InputOverlay;

/** TRANSPARENCIA: aplica la opacidad 0..100; al soltar la barra (save) también la guarda. */
public class BridgeTransp implements Runnable {
    private final Re4Boot.Bridge b;
    private final String s;
    private final boolean save;
    public BridgeTransp(Re4Boot.Bridge b, String s, boolean save) { this.b = b; this.s = s; this.save = save; }

    public void run() {
        try {
            // For example, "37.6" rounds to 38 and "150" clamps to 100; a string that is not a
            // number throws, and the catch drops the whole call.
            int v = BridgeScale.pct(s);
            InputOverlay.re4Op = v;
            if (save) PreferenceManager.getDefaultSharedPreferences(b.a).edit().putInt("re4Op", v).apply();
            BridgeScale.redraw(b.a);
        } catch (Throwable e) {}
    }
}
