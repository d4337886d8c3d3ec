package com.galbetra.re4;

/** TRANSPARENCIA (arrastre en vivo): sólo aplica la opacidad, sin guardarla. */
public class BridgeTranspLive implements Runnable {
    private final Re4Boot.Bridge b;
    private final String s;
    public BridgeTranspLive(Re4Boot.Bridge b, String s) { this.b = b; this.s = s; }
    public void run() { BridgeTransp.opacity(b.a, s, false); }
}
