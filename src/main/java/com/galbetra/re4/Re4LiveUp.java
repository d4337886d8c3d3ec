/*
 * Resumes emulation when run and ignores any Throwable from the native call.
 */
package com.galbetra.re4;

import org.dolphinemu.dolphinemu.NativeLibrary;

public class Re4LiveUp implements Runnable {
    public void run() {
        try {
            NativeLibrary.UnPauseEmulation();
        } catch (Throwable ignored) {}
    }
}
