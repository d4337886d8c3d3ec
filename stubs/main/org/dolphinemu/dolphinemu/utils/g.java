// Stand-in for the emulator's permission helper: whether the storage permission is granted.
package org.dolphinemu.dolphinemu.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class g {
    public static boolean a(Context context) {
        return context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }
}
