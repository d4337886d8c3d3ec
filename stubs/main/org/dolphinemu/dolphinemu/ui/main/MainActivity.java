// Stand-in for the emulator's main screen: on start it hands over to the game's launcher.
package org.dolphinemu.dolphinemu.ui.main;

import android.app.Activity;
import android.os.Bundle;

import com.galbetra.re4.BootHelper;

public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BootHelper.go(this);
    }
}
