/*
 * Manages the PS button texture pack and the hi-res texture settings for game G4BE08 under
 * Re4GCandorid on external storage. activate, called from Re4Pad.detectPlug, installs or removes
 * three PNGs from assets/re4tex and records the result in the marker file re4_pack.state. apply
 * writes the texture settings through NativeLibrary.SetConfig, appends the same settings to the
 * game ini once, and writes a diagnostic listing plus copies of the Config inis into
 * Dump/re4_diag. All errors are swallowed, so a failed step simply leaves files as they were.
 */
package com.galbetra.re4;

import org.dolphinemu.dolphinemu.NativeLibrary;

public class Re4Tex {
    private static final String MARKER = "re4_pack.state";

    /**
     * Deletes the three pack files. Missing files are simply skipped.
     */
    private static void rmTex(java.io.File g4) {
        try {
            new java.io.File(g4, P1).delete();
            new java.io.File(g4, P2).delete();
            new java.io.File(g4, P3).delete();
        } catch (Throwable t) {}
    }

    /**
     * Copies one asset into g4: n 0 gives P1, n 1 gives P2, and any other n gives P3. Any failure
     * abandons the copy and deletes the partial file, so the next activate copies it again.
     */
    private static void copyAsset(android.content.Context c, java.io.File g4, int n) {
        java.io.File dst = null;
        try {
            String nm;
            if (n == 0) nm = P1;
            else if (n == 1) nm = P2;
            else nm = P3;
            String path = "re4tex/" + nm;
            dst = new java.io.File(g4, nm);
            try (java.io.InputStream is = c.getAssets().open(path);
                 java.io.FileOutputStream os = new java.io.FileOutputStream(dst)) {
                byte[] b = new byte[8192];
                int r;
                while ((r = is.read(b)) > 0) os.write(b, 0, r);
            }
        } catch (Throwable t) { if (dst != null) dst.delete(); }
    }

    /**
     * Texture dumping stays on until Dump/Textures holds more than 60 PNGs. After that the
     * re4_dump2.flag file turns it off on this and every later call, since nothing here deletes
     * the flag.
     */
    public static void apply() {
        try {
            java.io.File ext = android.os.Environment.getExternalStorageDirectory();
            java.io.File base = new java.io.File(ext, "Re4GCandorid");
            java.io.File settings = new java.io.File(base, "GameSettings");
            java.io.File g4 = new java.io.File(new java.io.File(new java.io.File(base,"Load"),"Textures"), "G4BE08");
            java.io.File dumpT = new java.io.File(new java.io.File(base,"Dump"), "Textures");

            // diag: cuantas png hay en Dump/Textures.
            int n = countPng(dumpT);
            java.io.File d2 = new java.io.File(settings, "re4_dump2.flag");
            if (n > 60) touch(d2);
            // el volcado de texturas se apaga una vez marcado el flag.
            NativeLibrary.SetConfig("GFX.ini", "Debug", "DumpTextures", d2.exists() ? "0" : "1");
            NativeLibrary.SetConfig("GFX.ini", "Enhancements", "HiresTextures", "1");
            NativeLibrary.SetConfig("GFX.ini", "Video_Enhancements", "HiresTextures", "1");
            NativeLibrary.SetConfig("GFX.ini", "Enhancements", "CacheHiresTextures", "1");
            NativeLibrary.SetConfig("GFX.ini", "Video_Enhancements", "CacheHiresTextures", "1");

            // las texturas HD se anaden una sola vez al ini del juego.
            java.io.File texIni = new java.io.File(settings, "re4_texini2.flag");
            // The ini append is guarded by re4_texini2.flag, so the sections are added once rather
            // than duplicated on each call; a failed write leaves the flag unset. A missing ini
            // starts from an empty string.
            if (!texIni.exists()) {
                java.io.File gIni = new java.io.File(settings, "G4BE08.ini");
                if (writeAll(gIni, (gIni.isFile() ? readAll(gIni) : "")
                        + "\n[Enhancements]\nHiresTextures = True\nCacheHiresTextures = True\n\n[Video_Enhancements]\nHiresTextures = True\nCacheHiresTextures = True\n"))
                    touch(texIni);
            }

            java.io.File diag = new java.io.File(base, "Dump/re4_diag");
            diag.mkdirs();
            StringBuilder sb = new StringBuilder();
            sb.append(System.currentTimeMillis()).append("\n");
            sb.append("--- re4 diag v3.71 ---\n");
            sb.append("\n[pack state re4_pack.state]\n");
            // Includes the marker contents, or nothing if the marker is absent, so the report
            // shows what activate last recorded.
            sb.append(readAll(new java.io.File(settings, MARKER)));
            sb.append("\n[Load/Textures/G4BE08]\n");
            listDir(sb, g4);
            sb.append("\n[Dump/Textures/*]\n");
            listDir(sb, dumpT);
            sb.append("\n[GameSettings]\n");
            listDir(sb, settings);
            sb.append("\n[raiz Re4GCandorid]\n");
            listDir(sb, base);
            writeAll(new java.io.File(diag, "diag.txt"), sb.toString());

            // copia de los ini de Config en Dump/re4_diag.
            java.io.File cfg = new java.io.File(base, "Config");
            java.io.File gfx = new java.io.File(cfg, "GFX.ini");
            if (gfx.isFile()) copyFile(gfx, new java.io.File(diag, "GFX_copy.ini"));
            java.io.File dolI = new java.io.File(cfg, "Dolphin.ini");
            if (dolI.isFile()) copyFile(dolI, new java.io.File(diag, "Dolphin_copy.ini"));
        } catch (Throwable t) {}
    }

    // con un mando Sony conectado se instalan las texturas PS4; si no, se quitan.
    public static void activate() {
        try {
            android.content.Context c = Re4Pad.ctx; if (c == null) return;
            boolean ps = false;
            int[] ids = android.view.InputDevice.getDeviceIds();
            if (ids != null) for (int i : ids) {
                android.view.InputDevice d = android.view.InputDevice.getDevice(i);
                if (d != null && d.getVendorId() == 0x054C) { ps = true; break; }
            }
            java.io.File ext = android.os.Environment.getExternalStorageDirectory();
            java.io.File base = new java.io.File(ext, "Re4GCandorid");
            java.io.File g4 = new java.io.File(new java.io.File(new java.io.File(base, "Load"), "Textures"), "G4BE08");
            java.io.File settings = new java.io.File(base, "GameSettings");
            java.io.File mk = new java.io.File(settings, MARKER);
            if (ps) {
                // The files are re-copied when the marker is absent, does not say ps4, or any of
                // the three files is missing. Repeated plug events therefore skip the copy once
                // the pack is in place.
                if (!mk.exists() || !readAll(mk).contains("ps4") || !ps4FilesOk(g4)) {
                    g4.mkdirs();
                    copyAsset(c, g4, 0);
                    copyAsset(c, g4, 1);
                    copyAsset(c, g4, 2);
                    writeAll(mk, "ps4\n");
                }
            } else {
                // The files are deleted only when the marker does not already say none, so they
                // are not removed again on each rescan.
                if (!mk.exists() || !readAll(mk).contains("none")) {
                    rmTex(g4);
                    writeAll(mk, "none\n");
                }
            }
        } catch (Throwable t) {}
    }

    private static boolean ps4FilesOk(java.io.File g4) {
        try {
            return new java.io.File(g4, P1).isFile()
                && new java.io.File(g4, P2).isFile()
                && new java.io.File(g4, P3).isFile();
        } catch (Throwable t) { return false; }
    }

    /**
     * Returns the file with every line ending turned into "\n", plus a trailing newline. A missing
     * or unreadable file yields "".
     */
    private static String readAll(java.io.File f) {
        StringBuilder sb = new StringBuilder();
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(f))) {
            String l;
            while ((l = r.readLine()) != null) sb.append(l).append("\n");
        } catch (Throwable t) {}
        return sb.toString();
    }

    /**
     * Replaces the whole file with s, encoded in the platform default charset. Returns false if
     * that fails.
     */
    private static boolean writeAll(java.io.File f, String s) {
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(f)) {
            os.write(s.getBytes());
            return true;
        } catch (Throwable t) { return false; }
    }

    // texturas del pack PS4 incluidas en assets/re4tex.
    private static final String P1 = "tex1_32x32_a750a5b2aa17fc94_2b20755ed68b4b30_8.png";

    private static final String P2 = "tex1_59x48_64eeae8a185af903_768871e51dccd6c0_8.png";
    private static final String P3 = "tex1_59x51_b15f2884bf04c9c8_6afeb4f2235201c0_8.png";

    private static void touch(java.io.File f) {
        try { f.createNewFile(); } catch (Throwable t) {}
    }

    /**
     * Counts files ending in ".png" (case-sensitive) through all subdirectories, and returns 0 for
     * a missing directory or any error.
     */
    private static int countPng(java.io.File d) {
        try {
            if (d == null || !d.isDirectory()) return 0;
            java.io.File[] fs = d.listFiles();
            if (fs == null) return 0;
            int n = 0;
            for (java.io.File f : fs) {
                if (f == null) continue;
                if (f.isDirectory()) n += countPng(f);
                else if (f.getName().endsWith(".png")) n++;
            }
            return n;
        } catch (Throwable t) { return 0; }
    }

    /**
     * Lists only direct children, one name per line, in the order listFiles returns them.
     */
    private static void listDir(StringBuilder sb, java.io.File d) {
        try {
            if (d == null || !d.isDirectory()) return;
            java.io.File[] fs = d.listFiles();
            if (fs == null) return;
            for (java.io.File f : fs) {
                if (f == null) continue;
                sb.append(f.getName()).append("\n");
            }
        } catch (Throwable t) {}
    }

    private static void copyFile(java.io.File src, java.io.File dst) {
        try (java.io.InputStream is = new java.io.FileInputStream(src);
             java.io.OutputStream os = new java.io.FileOutputStream(dst)) {
            byte[] b = new byte[8192];
            int r;
            while ((r = is.read(b)) > 0) os.write(b, 0, r);
        } catch (Throwable t) {}
    }
}
