package com.galbetra.re4;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.dolphinemu.dolphinemu.overlay.InputOverlay;

/** TRANSPARENCIA (barra soltada): aplica la opacidad 0..100 y la guarda. */
public class BridgeTransp implements Runnable {
    private final Re4Boot.Bridge b;
    private final String s;
    public BridgeTransp(Re4Boot.Bridge b, String s) { this.b = b; this.s = s; }
    public void run() { opacity(b.a, s, true); }

    static void opacity(Activity a, String s, boolean save) {
        try {
            int v = BridgeScale.pct(s);
            InputOverlay.re4Op = v;
            if (save) PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("re4Op", v).apply();
            BridgeScale.redraw(a);
        } catch (Throwable e) {}
    }
}
