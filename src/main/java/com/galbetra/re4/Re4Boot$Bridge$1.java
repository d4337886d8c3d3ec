package com.galbetra.re4;

/** REANUDAR: cierra el menú y reanuda. */
public class Re4Boot$Bridge$1 implements Runnable {
    private final Re4Boot.Bridge b;
    public Re4Boot$Bridge$1(Re4Boot.Bridge b) { this.b = b; }
    public void run() { try { Re4Boot.closeMenu(b.a); } catch (Throwable e) {} }
}
