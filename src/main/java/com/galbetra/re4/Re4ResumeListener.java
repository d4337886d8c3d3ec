/*
 * Dialog button handler that calls re4Resume on the EmulationActivity given at construction,
 * whichever button was pressed.
 */
package com.galbetra.re4;

public class Re4ResumeListener implements android.content.DialogInterface.OnClickListener {

    private final org.dolphinemu.dolphinemu.activities.EmulationActivity activity;

    public Re4ResumeListener(org.dolphinemu.dolphinemu.activities.EmulationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        activity.re4Resume();
    }
}
