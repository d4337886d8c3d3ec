/*
 * Checks Re4Tex.apply against NativeLibrary's settings table and the files under Re4GCandorid. It
 * expects texture settings on, the game's ini extended only once however often apply runs, a
 * diagnostic file that lists GameSettings, and dumping switched off once enough dumped textures
 * exist.
 */
package com.galbetra.re4;

import java.io.File;
import java.nio.file.Files;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.utils.DirectoryInitialization;
import org.junit.Test;

import static org.junit.Assert.*;

public class Re4TexTest extends AppRig {
    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

    @Test public void applyWritesSettingsAppendsIniOnceAndListsFolders() throws Exception {
        DirectoryInitialization.a(app);
        File root = new File(android.os.Environment.getExternalStorageDirectory(), "Re4GCandorid");
        File ini = new File(root, "GameSettings/G4BE08.ini");
        Files.write(ini.toPath(), "[Core]\nCPUThread = True\n".getBytes());
        Re4Tex.apply();
        // The second run must not append again: the Video_Enhancements header is expected to
        // appear only once.
        Re4Tex.apply();
        assertEquals("1", NativeLibrary.GetConfig("GFX.ini", "Debug", "DumpTextures", null));
        for (String sec : new String[]{"Enhancements", "Video_Enhancements"}) {
            assertEquals("1", NativeLibrary.GetConfig("GFX.ini", sec, "HiresTextures", null));
            assertEquals("1", NativeLibrary.GetConfig("GFX.ini", sec, "CacheHiresTextures", null));
        }
        String text = read(ini);
        assertTrue(text.startsWith("[Core]\nCPUThread = True\n\n[Enhancements]\nHiresTextures = True\n"));
        assertEquals(text.indexOf("[Video_Enhancements]"), text.lastIndexOf("[Video_Enhancements]"));
        String diag = read(new File(root, "Dump/re4_diag/diag.txt"));
        assertTrue(diag.contains("--- re4 diag v3.71 ---\n"));
        assertTrue(diag.contains("\n[GameSettings]\n"));
        assertTrue(diag.contains("G4BE08.ini\n"));
        File dump = new File(root, "Dump/Textures/sub");
        dump.mkdirs();
        // 61 files in a subfolder of Dump/Textures are enough for apply to set DumpTextures back
        // to 0, so files in nested folders are counted.
        for (int i = 0; i < 61; i++) new File(dump, "t" + i + ".png").createNewFile();
        Re4Tex.apply();
        assertEquals("0", NativeLibrary.GetConfig("GFX.ini", "Debug", "DumpTextures", null));
    }
}
