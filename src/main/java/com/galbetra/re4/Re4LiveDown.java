/*
 * Delayed pause that fires only if Re4Live.tok still equals the token captured when it was
 * scheduled, so any later resume cancels it.
 */
package com.galbetra.re4;

import org.dolphinemu.dolphinemu.NativeLibrary;

public class Re4LiveDown implements Runnable {
    private final int token;

    public Re4LiveDown(int token) {
        this.token = token;
    }

    public void run() {
        try {
            if (token == Re4Live.tok)
                NativeLibrary.PauseEmulation();
        } catch (Throwable ignored) {}
    }
}
