package com.galbetra.re4;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

/**
 * Runs on the thread that Re4Crash.toastReport starts: shows the crash report in a long toast,
 * then quits this thread's looper once the toast has had its time on screen.
 */
public class Re4CrashToast implements Runnable {
    private final String rep;
    private final Context ctx;

    public Re4CrashToast(String rep, Context ctx) {
        this.rep = rep; this.ctx = ctx;
    }

    public void run() {
        try {
            Looper.prepare();
            final Looper lp = Looper.myLooper();
            Toast.makeText(ctx, rep, Toast.LENGTH_LONG).show();
            // LENGTH_LONG dura 3,5 s; el hilo termina poco después, muy por debajo de los 14,5 s.
            new Thread(new Runnable() { public void run() {
                try { Thread.sleep(4000L); } catch (Throwable e) {}
                lp.quitSafely();
            } }).start();
            Looper.loop();
        } catch (Throwable e) {}
    }
}
