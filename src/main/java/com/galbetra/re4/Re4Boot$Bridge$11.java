package com.galbetra.re4;

/** TRANSPARENCIA (arrastre en vivo): sólo aplica la opacidad, sin guardarla. */
public class Re4Boot$Bridge$11 implements Runnable {
    private final Re4Boot.Bridge b;
    private final String s;
    public Re4Boot$Bridge$11(Re4Boot.Bridge b, String s) { this.b = b; this.s = s; }
    public void run() { Re4Boot$Bridge$12.opacity(b.a, s, false); }
}
