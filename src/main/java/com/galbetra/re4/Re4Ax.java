package com.galbetra.re4;

import android.view.InputDevice;
import android.view.MotionEvent;

// Mapeo de ejes analógicos según el tipo de mando.
// pick devuelve {stick izq X, stick izq Y, stick der X, stick der Y,
// gatillo izq, gatillo der}. El stick derecho sale de Z/RZ (11/14) en los
// mandos Sony y de RX/RY (12/13) en el resto; si el eje preferido está en
// reposo se usa el otro.
public class Re4Ax {
public static float[] pick(MotionEvent e) {
    float lx = e.getAxisValue(MotionEvent.AXIS_X);
    float ly = e.getAxisValue(MotionEvent.AXIS_Y);
    float z  = e.getAxisValue(MotionEvent.AXIS_Z);
    float rz = e.getAxisValue(MotionEvent.AXIS_RZ);
    float rx = e.getAxisValue(MotionEvent.AXIS_RX);
    float ry = e.getAxisValue(MotionEvent.AXIS_RY);
    // Gatillos: el mayor valor absoluto de LTRIGGER/BRAKE (17/23) y RTRIGGER/GAS (18/22).
    float lt = Math.max(Math.abs(e.getAxisValue(MotionEvent.AXIS_LTRIGGER)), Math.abs(e.getAxisValue(MotionEvent.AXIS_BRAKE)));
    float rt = Math.max(Math.abs(e.getAxisValue(MotionEvent.AXIS_RTRIGGER)), Math.abs(e.getAxisValue(MotionEvent.AXIS_GAS)));
    int m = kind(e);
    float rxOut, ryOut;
    // Sony kinds (2 and 3) prefer Z/RZ. Every other kind, including unknown, prefers RX/RY.
    if (m == 2 || m == 3) { rxOut = choose(z, rx); ryOut = choose(rz, ry); }
    else { rxOut = choose(rx, z); ryOut = choose(ry, rz); }
    return new float[]{lx, ly, rxOut, ryOut, lt, rt};
}
private static int kind(MotionEvent e) {
    // 0 = desconocido, 1 = Xbox (1118:736), 2 = Sony con PID 2508,
    // 3 = otro Sony / "wireless controller", 4 = Xbox con otro PID.
    // Primero por vendor; si no, por el nombre del dispositivo.
    try {
        InputDevice d = e.getDevice();
        if (d == null) return 0;
        int pid = d.getProductId();
        int vid = d.getVendorId();
        // The vendor id is checked before the name, so a Microsoft vendor id counts as Xbox
        // whatever the name says.
        if (vid == 1118) return pid == 736 ? 1 : 4;   // Microsoft
        if (vid == 1356) return pid == 2508 ? 2 : 3;  // Sony
        String name = d.getName();
        if (name != null) {
            String n = name.toLowerCase();
            if (n.contains("xbox")) return pid == 736 ? 1 : 4;
            if (n.contains("dualshock") || n.contains("dualsense") ||
                n.contains("sony") || n.contains("wireless controller")) {
                return pid == 2508 ? 2 : 3;
            }
        }
    } catch (Throwable ignored) {}
    return 0;
}
private static float choose(float primary, float fallback) {
    // Usa el eje principal salvo que esté en reposo (|v| <= 0.01); entonces el alternativo.
    return Math.abs(primary) <= 0.01f ? fallback : primary;
}
}
