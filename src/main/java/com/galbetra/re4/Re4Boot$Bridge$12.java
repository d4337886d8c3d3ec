package com.galbetra.re4;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.dolphinemu.dolphinemu.overlay.InputOverlay;

/** TRANSPARENCIA (barra soltada): aplica la opacidad 0..100 y la guarda. */
public class Re4Boot$Bridge$12 implements Runnable {
    private final Re4Boot.Bridge b;
    private final String s;
    public Re4Boot$Bridge$12(Re4Boot.Bridge b, String s) { this.b = b; this.s = s; }
    public void run() { opacity(b.a, s, true); }

    static void opacity(Activity a, String s, boolean save) {
        try {
            int v = Re4Boot$Bridge$6.pct(s);
            InputOverlay.re4Op = v;
            if (save) PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("re4Op", v).apply();
            Re4Boot$Bridge$6.redraw(a);
        } catch (Throwable e) {}
    }
}
