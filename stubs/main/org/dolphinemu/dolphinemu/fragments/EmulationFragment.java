// Stand-in for the emulator's controls fragment: its view holds the LISTO button that ends moving
// the on-screen controls; e() starts moving them, f() ends it.
package org.dolphinemu.dolphinemu.fragments;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import residentGH4.galbetra.R;

public class EmulationFragment {
    private final FrameLayout view;
    private final Button done;
    public boolean editing;

    public EmulationFragment(Context context) {
        view = new FrameLayout(context);
        done = new Button(context);
        done.setId(R.id.done_control_config);
        done.setText("LISTO");
        done.setVisibility(View.GONE);
        view.addView(done, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public View getView() { return view; }

    public void e() { editing = true; done.setVisibility(View.VISIBLE); }

    public void f() { editing = false; done.setVisibility(View.GONE); }
}
