package com.galbetra.re4;

/** SALIR: oculta el menú sin reanudar y sale del juego, como el botón nativo. */
public class BridgeExit implements Runnable {
    private final Re4Boot.Bridge b;
    public BridgeExit(Re4Boot.Bridge b) { this.b = b; }
    public void run() {
        try { Re4Boot.hideMenu(); } catch (Throwable e) {}
        try { Re4Boot.exitGame(b.a); } catch (Throwable e) {}
    }
}
