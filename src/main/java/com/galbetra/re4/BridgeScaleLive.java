package com.galbetra.re4;

/** TAMAÑO (arrastre en vivo): sólo aplica el tamaño, sin guardarlo. */
public class BridgeScaleLive implements Runnable {
    private final Re4Boot.Bridge b;
    private final String s;
    public BridgeScaleLive(Re4Boot.Bridge b, String s) { this.b = b; this.s = s; }
    public void run() { BridgeScale.scale(b.a, s, false); }
}
