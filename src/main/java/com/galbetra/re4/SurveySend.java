package com.galbetra.re4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Runs on the UI thread: opens the mail app with the survey answer to the address the survey page
 * names, then closes the survey as surveyClose does.
 */
public class SurveySend implements Runnable {
    private final Activity a;
    private final String text;
    private final String msg;

    public SurveySend(Activity a, String text, String msg) {
        this.a = a; this.text = text; this.msg = msg;
    }

    public void run() {
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:soporte@example.com"));
            i.putExtra(Intent.EXTRA_SUBJECT, text);
            i.putExtra(Intent.EXTRA_TEXT, msg);
            a.startActivity(i);
        } catch (Throwable e) { Re4Boot.toastUI(a, "No hay app de correo"); }
        new Re4Boot.SurveyClose(a).run();
    }
}
