package com.galbetra.re4;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import org.dolphinemu.dolphinemu.overlay.InputOverlay;

import residentGH4.galbetra.R;

/** TAMAÑO (barra soltada): aplica el tamaño al control elegido o a todos, y lo guarda. */
public class BridgeScale implements Runnable {
    private final Re4Boot.Bridge b;
    private final String s;
    public BridgeScale(Re4Boot.Bridge b, String s) { this.b = b; this.s = s; }
    public void run() { scale(b.a, s, true); }

    // 0..100 al control de InputOverlay.re4Sel, o a todos si es -1.
    static void scale(Activity a, String s, boolean save) {
        try {
            int v = pct(s);
            int sel = InputOverlay.re4Sel;
            if (sel >= 0) InputOverlay.re4SetBtnScale(sel, v); else InputOverlay.a = v;
            if (save) PreferenceManager.getDefaultSharedPreferences(a).edit().putInt(sel >= 0 ? "re4Scale_" + sel : "re4Scale", v).apply();
            redraw(a);
        } catch (Throwable e) {}
    }

    // valor de la barra de la página, 0..100
    static int pct(String s) { return Math.max(0, Math.min(100, Math.round(Float.parseFloat(s)))); }

    static void redraw(Activity a) {
        try { View ov = a.findViewById(R.id.surface_input_overlay); if (ov != null) ov.invalidate(); } catch (Throwable e) {}
    }
}
