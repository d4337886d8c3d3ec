package com.galbetra.re4;

// Puente JS: live(distinto de 0) reanuda la emulación; live(0) la pausa tras
// 1200 ms, salvo que entretanto haya llegado otro live(distinto de 0).
public class Re4Live {
    /**
     * Each nonzero live increments tok, so a pending pause whose captured value is now stale does
     * nothing.
     */
    static int tok = 0;

    @android.webkit.JavascriptInterface
    public void live(int on) {
        try {
            if (on != 0) {
                tok++;
                // JavascriptInterface calls arrive off the main thread, so the resume is posted to
                // the main looper.
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .post(new Re4LiveUp());
            } else {
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(new Re4LiveDown(tok), 1200); // ~72f a 60fps
            }
        } catch (Throwable ignored) {}
    }
}
