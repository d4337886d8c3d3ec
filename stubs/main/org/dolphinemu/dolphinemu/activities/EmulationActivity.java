// Stand-in for the emulator's game screen (the real one runs the emulator core and its renderer).
// It lays out the touch overlay and the controls fragment, hands the game layer to Re4Boot.init,
// passes key and motion events to Re4Pad first, and asks before leaving on Back.
package org.dolphinemu.dolphinemu.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galbetra.re4.Re4Boot;
import com.galbetra.re4.Re4ExitListener;
import com.galbetra.re4.Re4Pad;
import com.galbetra.re4.Re4ResumeListener;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.fragments.EmulationFragment;
import org.dolphinemu.dolphinemu.overlay.InputOverlay;
import org.dolphinemu.dolphinemu.utils.DirectoryInitialization;

import residentGH4.galbetra.R;

public class EmulationActivity extends Activity {
    private EmulationFragment c;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DirectoryInitialization.a(this);
        FrameLayout root = new FrameLayout(this);
        InputOverlay overlay = new InputOverlay(this);
        overlay.setId(R.id.surface_input_overlay);
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        c = new EmulationFragment(this);
        root.addView(c.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        Re4Boot.init(this);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        return Re4Pad.hookKey(event) || super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return Re4Pad.hookMotion(event) || super.dispatchGenericMotionEvent(event);
    }

    @Override public void onBackPressed() {
        NativeLibrary.PauseEmulation();
        new AlertDialog.Builder(this)
                .setMessage("¿Salir del juego?")
                .setPositiveButton("SALIR", new Re4ExitListener(this))
                .setNegativeButton("REANUDAR", new Re4ResumeListener(this))
                .setCancelable(false)
                .show();
    }

    public void re4Exit() { finish(); }

    public void re4Resume() {
        NativeLibrary.UnPauseEmulation();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
