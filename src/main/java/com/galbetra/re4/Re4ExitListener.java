/*
 * Dialog click listener that forwards every click, whatever the button index, to the given
 * EmulationActivity's re4Exit.
 */
package com.galbetra.re4;

import android.content.DialogInterface;

import org.dolphinemu.dolphinemu.activities.EmulationActivity;

public class Re4ExitListener implements DialogInterface.OnClickListener {
    private final EmulationActivity activity;

    public Re4ExitListener(EmulationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        activity.re4Exit();
    }
}
