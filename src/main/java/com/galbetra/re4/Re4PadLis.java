/*
 * Forwards every input-device add, remove and change to Re4Pad.detectPlug, which rescans all
 * devices, so the id is not used.
 */
package com.galbetra.re4;

public class Re4PadLis implements android.hardware.input.InputManager.InputDeviceListener {
    public void onInputDeviceAdded(int id)   { Re4Pad.detectPlug(); }
    public void onInputDeviceRemoved(int id) { Re4Pad.detectPlug(); }
    public void onInputDeviceChanged(int id) { Re4Pad.detectPlug(); }
}
