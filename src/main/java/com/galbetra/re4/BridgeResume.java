package com.galbetra.re4;

/** REANUDAR: cierra el menú y reanuda. */
public class BridgeResume implements Runnable {
    private final Re4Boot.Bridge b;
    public BridgeResume(Re4Boot.Bridge b) { this.b = b; }
    public void run() { try { Re4Boot.closeMenu(b.a); } catch (Throwable e) {} }
}
