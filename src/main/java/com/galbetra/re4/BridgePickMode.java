package com.galbetra.re4;

import org.dolphinemu.dolphinemu.overlay.InputOverlay;

/**
 * TOCAR UN BOTÓN: oculta el menú y deja el overlay esperando un toque; el toque elige el control
 * (o todos, en espacio vacío) y el overlay vuelve a mostrar el menú con Re4Boot.re4ShowMenu.
 */
public class BridgePickMode implements Runnable {
    private final Re4Boot.Bridge b;
    public BridgePickMode(Re4Boot.Bridge b) { this.b = b; }
    public void run() {
        try { Re4Boot.re4HideMenu(); } catch (Throwable e) {}
        InputOverlay.re4Pick = true;
        Re4Boot.toastUI(b.a, "Toca un botón (o espacio vacío para todos)");
    }
}
