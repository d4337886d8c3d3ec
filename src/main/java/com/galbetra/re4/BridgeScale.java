package com.galbetra.re4;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import org.dolphinemu.dolphinemu.overlay.InputOverlay;

import residentGH4.galbetra.R;

/**
 * TAMAÑO: aplica el tamaño al control elegido o a todos; al soltar la barra (save) también lo
 * guarda, y en el arrastre en vivo no.
 */
public class BridgeScale implements Runnable {
    private final Re4Boot.Bridge b;
    private final String s;
    private final boolean save;
    public BridgeScale(Re4Boot.Bridge b, String s, boolean save) { this.b = b; this.s = s; this.save = save; }

    // 0..100 al control de InputOverlay.re4Sel, o a todos si es -1.
    public void run() {
        try {
            int v = pct(s);
            int sel = InputOverlay.re4Sel;
            if (sel >= 0) InputOverlay.re4SetBtnScale(sel, v); else InputOverlay.a = v;
            if (save) PreferenceManager.getDefaultSharedPreferences(b.a).edit().putInt(sel >= 0 ? "re4Scale_" + sel : "re4Scale", v).apply();
            redraw(b.a);
        } catch (Throwable e) {}
    }

    // valor de la barra de la página, 0..100
    static int pct(String s) { return Math.max(0, Math.min(100, Math.round(Float.parseFloat(s)))); }

    static void redraw(Activity a) {
        try { View ov = a.findViewById(R.id.surface_input_overlay); if (ov != null) ov.invalidate(); } catch (Throwable e) {}
    }
}
