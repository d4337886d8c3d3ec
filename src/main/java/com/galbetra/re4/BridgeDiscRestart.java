/*
 * Saves the chosen disc v as discsel in the re4cfg preferences, logs it with mode and shows a
 * toast, then starts Re4Restart on a new thread so its sleep never blocks the caller.
 */
package com.galbetra.re4;

import android.content.Context;

/** DISCO · REINICIAR: guarda el disco elegido (discsel) y reinicia el juego con él. */
public class BridgeDiscRestart implements Runnable {
    private final Re4Boot.Bridge b;
    private final String mode;
    private final String v;
    public BridgeDiscRestart(Re4Boot.Bridge b, String mode, String v) { this.b = b; this.mode = mode; this.v = v; }
    public void run() {
        // apply() updates the in-memory preferences at once, so the relaunched screen already
        // reads the new discsel.
        try { b.a.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).edit().putString("discsel", v).apply(); } catch (Throwable e) {}
        try { Re4Boot.dbg(b.a, "disco " + v + " (" + mode + ")"); } catch (Throwable e) {}
        Re4Boot.toastUI(b.a, "Reiniciando el juego…");
        new Thread(new Re4Restart(b.a, b.getRes())).start();
    }
}
