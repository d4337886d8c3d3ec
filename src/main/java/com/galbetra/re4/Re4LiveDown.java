package com.galbetra.re4;

import org.dolphinemu.dolphinemu.NativeLibrary;

public class Re4LiveDown implements Runnable {
    private final int t;

    public Re4LiveDown(int t) {
        this.t = t;
    }

    /**
     * Pauses only if no nonzero live call has come in since this was scheduled.
     */
    public void run() {
        try {
            if (t == Re4Live.tok)
                NativeLibrary.PauseEmulation();
        } catch (Throwable ignored) {}
    }
}
