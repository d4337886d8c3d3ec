package com.galbetra.re4;

/** RESOLUCIÓN: "restart" guarda y reinicia el juego; cualquier otra acción sólo guarda. */
public class BridgeSetRes implements Runnable {
    private final Re4Boot.Bridge b;
    private final String act;
    private final String code;
    public BridgeSetRes(Re4Boot.Bridge b, String act, String code) { this.b = b; this.act = act; this.code = code; }
    public void run() {
        try {
            if ("restart".equals(act)) Re4Boot.restartGame(b.a, code);
            else Re4Boot.saveRes(b.a, code);
        } catch (Throwable e) {}
    }
}
