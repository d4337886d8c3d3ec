package com.galbetra.re4;

import android.Manifest;

/**
 * Runnable that runs one LoadActivity step chosen by step: 0 refreshes the UI, 1 boots, 2 finishes
 * the activity, and 3 requests both storage permissions with request code 500. Any other step does
 * nothing.
 */
public class UiUpd implements Runnable {
    public LoadActivity activity; public int step;
    public UiUpd(LoadActivity activity, int step) { this.activity = activity; this.step = step; }
    public void run() {
        switch (step) {
            case 0: LoadActivity.refreshUi(activity); break;
            case 1: LoadActivity.doBoot(activity); break;
            case 2: activity.finish(); break;
            case 3:
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 500);
                break;
        }
    }
}
