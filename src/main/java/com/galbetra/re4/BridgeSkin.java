package com.galbetra.re4;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.dolphinemu.dolphinemu.overlay.InputOverlay;

/**
 * SKIN DE BOTONES: "ORIGINAL" o "RE4". Un skin elegido queda en re4SkinBtn (preferencias por
 * defecto), que re4PillIcon lee para el engranaje del chip PAUSA; ORIGINAL lo borra.
 */
public class BridgeSkin implements Runnable {
    private final Re4Boot.Bridge b;
    private final String s;
    public BridgeSkin(Re4Boot.Bridge b, String s) { this.b = b; this.s = s; }
    public void run() {
        try {
            boolean orig = !"RE4".equals(s);
            InputOverlay.re4SkinS = orig ? "ORIGINAL" : "RE4";
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(b.a).edit();
            if (orig) e.remove("re4SkinBtn"); else e.putString("re4SkinBtn", "RE4");
            e.apply();
            BridgeScale.redraw(b.a);
        } catch (Throwable e) {}
    }
}
