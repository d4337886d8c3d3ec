package com.galbetra.re4;

/**
 * Runnable that runs one LoadActivity step chosen by step: 0 refreshes the UI, 1 boots, 2 finishes
 * the activity, and 3 requests both storage permissions with request code 500. Any other step does
 * nothing.
 */
public class UiUpd implements Runnable {
    public LoadActivity activity; public int step;
    public UiUpd(LoadActivity activity, int step) { this.activity = activity; this.step = step; }
    public void run() {
        LoadActivity act = activity;
        switch (step) {
            case 0: LoadActivity.refreshUi(act); break;
            case 1: LoadActivity.doBoot(act); break;
            case 2: act.finish(); break;
            case 3:
                act.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"}, 500);
                break;
        }
    }
}
