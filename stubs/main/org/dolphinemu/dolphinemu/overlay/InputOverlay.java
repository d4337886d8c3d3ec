// Stand-in for the emulator's touch overlay (the real one draws the skinned GameCube controls and
// drives the emulated pad). This one draws each control as a plain circle at a fixed place, sends
// touches on a control to NativeLibrary, drops touches while a physical pad owns the input, and
// keeps the size, opacity, skin and joystick gain that the pause menu sets, read back from the
// saved preferences when the game screen starts again.
package org.dolphinemu.dolphinemu.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.galbetra.re4.Re4Boot;
import com.galbetra.re4.Re4Pad;

import java.util.HashMap;
import java.util.Map;

import org.dolphinemu.dolphinemu.NativeLibrary;

public class InputOverlay extends View {
    /** The picked control's button id, or -1 for all controls. */
    public static int re4Sel = -1;
    /** Size of all controls, 0..100 (shown as 50..150 %). */
    public static int a = 50;
    public static String re4SkinS = "";
    /** Opacity 0..100. */
    public static int re4Op = 100;
    public static float re4Gain = 3.0f;
    /** While true, the next tap picks a control instead of pressing it. */
    public static boolean re4Pick;
    private static final Map<Integer, Integer> scales = new HashMap<>();

    // Button id and place (fractions of the width and height) of each control.
    private static final int[] IDS = {0, 1, 2, 3, 4, 5, 6, 10, 15, 20, 21};
    private static final float[][] AT = {{.86f, .72f}, {.76f, .84f}, {.50f, .90f}, {.94f, .58f}, {.78f, .56f},
            {.90f, .32f}, {.14f, .80f}, {.14f, .48f}, {.62f, .82f}, {.10f, .16f}, {.90f, .16f}};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pressed = -1;

    public InputOverlay(Context context) {
        super(context);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        a = p.getInt("re4Scale", 50);
        re4Op = p.getInt("re4Op", 100);
        re4SkinS = p.getString("re4SkinBtn", "");
        scales.clear();
        for (int id : IDS) if (p.contains("re4Scale_" + id)) scales.put(id, p.getInt("re4Scale_" + id, 50));
        re4SetGain(context.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).getFloat("re4JoyGain", 3.0f));
    }

    public static int re4BtnScale(int id) {
        Integer s = scales.get(id);
        return s != null ? s : a;
    }

    public static void re4SetBtnScale(int id, int s) { scales.put(id, s); }

    public static void re4SetGain(float g) { re4Gain = g; }

    private float radius(int id) {
        return Math.min(getWidth(), getHeight()) * 0.06f * (re4BtnScale(id) + 50) / 100f;
    }

    private int hit(float x, float y) {
        for (int i = 0; i < IDS.length; i++) {
            float dx = x - AT[i][0] * getWidth(), dy = y - AT[i][1] * getHeight(), r = radius(IDS[i]);
            if (dx * dx + dy * dy <= r * r) return IDS[i];
        }
        return -1;
    }

    @Override protected void onDraw(Canvas canvas) {
        paint.setColor("RE4".equals(re4SkinS) ? 0xFFC9B27E : 0xFFE0E0E0);
        paint.setAlpha(re4Op * 255 / 100);
        for (int i = 0; i < IDS.length; i++)
            canvas.drawCircle(AT[i][0] * getWidth(), AT[i][1] * getHeight(), radius(IDS[i]), paint);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (Re4Pad.touchBlock()) return false;
        int action = e.getActionMasked();
        if (re4Pick) {
            if (action != MotionEvent.ACTION_DOWN) return true;
            re4Pick = false;
            re4Sel = hit(e.getX(), e.getY());
            Re4Boot.re4ShowMenu();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = hit(e.getX(), e.getY());
            if (pressed >= 0) NativeLibrary.onGamePadEvent("Touchscreen", pressed, 1);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (pressed >= 0) NativeLibrary.onGamePadEvent("Touchscreen", pressed, 0);
            pressed = -1;
        }
        return true;
    }
}
