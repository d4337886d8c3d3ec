package com.galbetra.re4;

/** MOVER CONTROLES: entra al modo edición de los controles. */
public class BridgeMove implements Runnable {
    private final Re4Boot.Bridge b;
    public BridgeMove(Re4Boot.Bridge b) { this.b = b; }
    public void run() { try { Re4Boot.enterEditMode(b.a); } catch (Throwable e) {} }
}
