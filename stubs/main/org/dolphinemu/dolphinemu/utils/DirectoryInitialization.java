// Stand-in for the emulator's directory set-up: creates its user folder with Config and
// GameSettings on external storage.
package org.dolphinemu.dolphinemu.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class DirectoryInitialization {
    public static void a(Context context) {
        File user = new File(Environment.getExternalStorageDirectory(), "Re4GCandorid");
        new File(user, "Config").mkdirs();
        new File(user, "GameSettings").mkdirs();
    }
}
