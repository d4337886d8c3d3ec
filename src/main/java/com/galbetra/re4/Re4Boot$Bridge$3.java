package com.galbetra.re4;

/** MOVER CONTROLES: entra al modo edición de los controles. */
public class Re4Boot$Bridge$3 implements Runnable {
    private final Re4Boot.Bridge b;
    public Re4Boot$Bridge$3(Re4Boot.Bridge b) { this.b = b; }
    public void run() { try { Re4Boot.enterEditMode(b.a); } catch (Throwable e) {} }
}
