package com.galbetra.re4;

/** TAMAÑO (arrastre en vivo): sólo aplica el tamaño, sin guardarlo. */
public class Re4Boot$Bridge$9 implements Runnable {
    private final Re4Boot.Bridge b;
    private final String s;
    public Re4Boot$Bridge$9(Re4Boot.Bridge b, String s) { this.b = b; this.s = s; }
    public void run() { Re4Boot$Bridge$6.scale(b.a, s, false); }
}
