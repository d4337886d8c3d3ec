/*
 * Builds an overlay layer on top of the emulator activity and prepares the disc images before
 * play. init attaches a hidden HTML pause menu WebView, a native fallback box and a PAUSA chip to
 * the content root, and on first run schedules a support survey page. The chip opens the menu,
 * which pauses emulation through NativeLibrary by reflection and shows the WebView if its page
 * loaded, otherwise the native box; closing hides every overlay and resumes. Page scripts call
 * back through Bridge objects registered as "re4", which keep settings in the "re4cfg"
 * preferences, the engine's GFX.ini and InputOverlay statics. bootThread runs on a worker thread,
 * checks or copies both ISOs and then starts the game on the UI thread. Static fields hold the
 * activity, the views and the webReady, editing and menuShowing flags that all these paths share.
 */
package com.galbetra.re4;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dolphinemu.dolphinemu.NativeLibrary;
import org.dolphinemu.dolphinemu.overlay.InputOverlay;

import residentGH4.galbetra.R;

public class Re4Boot {

  // --- Pantalla de soporte (helpers) ---
  public static String getDevInfo() { try { return Build.MANUFACTURER + " " + Build.MODEL; } catch (Throwable e) { return ""; } }
  /**
   * Joins the hardware name with the first supported ABI; an empty SUPPORTED_ABIS array throws on
   * index 0 and is turned into an empty string like any other failure.
   */
  public static String getCpuInfo() { try { return Build.HARDWARE + " · " + Build.SUPPORTED_ABIS[0]; } catch (Throwable e) { return ""; } }

  /**
   * Filled once by getFont and then reused; when the asset cannot be loaded, SERIF is stored here,
   * so later calls do not retry the asset.
   */
  private static Typeface font;
  /**
   * Pause menu WebView from addWeb; openMenu shows it only while webReady is true, or as a last
   * resort when the fallback box is missing.
   */
  private static WebView web;
  /**
   * Survey WebView from addSurveyWeb; SurveyOpen rebuilds it when it is null or was created for a
   * different activity.
   */
  public static WebView webS;
  /**
   * At most one chip is kept: addPause detaches the previous one from its parent before creating a
   * new one.
   */
  private static View pauseBtn;
  /**
   * Set true by onPageFinished and false by onReceivedError; openMenu reads it to choose between
   * the HTML menu and the native fallback.
   */
  private static boolean webReady = false;
  /**
   * Stored by init and used by the static survey entry points, which receive no activity from the
   * page; they do nothing while it is null.
   */
  private static Activity emuAct;
  private static ViewGroup fallback;
  private static View hintChip;
  /**
   * While true, a tap on the PAUSA chip leaves control editing instead of toggling the menu.
   */
  private static boolean editing = false;
  /**
   * Set by openMenu and SurveyOpen and cleared only by hideMenu; toggleMenu uses it to pick
   * between opening and closing.
   */
  private static boolean menuShowing = false;

  // ============================================================
  // INIT
  // ============================================================
  public static void init(Activity a) {
	// Each step has its own catch so one failure cannot stop the rest. The order matters:
	// attachTop appends each view as the last child, so the fallback box and the WebView go in
	// first and the PAUSA chip lands above them. emuAct is set first because the delayed
	// SurveyOpen posted by maybeSurvey and every Bridge survey call read it.
	emuAct = a; try { dbg(a, "init v3.12"); } catch (Throwable e2) {}
    try { installCrash(a); } catch (Throwable e2) {} // guardar cualquier fallo en re4_crash.txt
    try { hideBars(a); } catch (Throwable e) {}
    try { addFallback(a); } catch (Throwable e) { try { dbg(a,"addFallback fallo "+e); } catch (Throwable e2) {} }
    try { addWeb(a); } catch (Throwable e) { try { dbg(a,"addWeb fallo "+e); } catch (Throwable e2) {} }
    try { addPause(a); } catch (Throwable e) {}
    try { maybeSurvey(a); } catch (Throwable e) {} // abre la encuesta sólo la primera vez
	  try { Re4Pad.init(a); } catch (Throwable e) {}
    try { dbg(a,"init listo web="+(web!=null)+" fb="+(fallback!=null)); } catch (Throwable e) {}
  }

  // --- Guardar cualquier fallo no capturado en /sdcard/Android/data/.../files/re4_crash.txt ---
  public static void installCrash(final Context ctx) {
    // The application context is kept instead of the activity. The instanceof check stops a second
    // init from chaining a new handler onto an existing Re4Crash, which would write and show each
    // report twice.
    try {
      final Context app = ctx.getApplicationContext();
      final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
      if (prev instanceof Re4Crash) return;
      Thread.setDefaultUncaughtExceptionHandler(new Re4Crash(app, prev));
    } catch (Throwable e) {}
  }

  /**
   * Default handler for uncaught exceptions; prev is the handler that was installed before it and
   * gets the exception afterwards.
   */
  static class Re4Crash implements Thread.UncaughtExceptionHandler {
    private final Context app;
    private final Thread.UncaughtExceptionHandler prev;
    Re4Crash(Context app, Thread.UncaughtExceptionHandler prev) { this.app = app; this.prev = prev; }
    /**
     * Steps run in a fixed order: build the report, write it to the file, show the notice and
     * wait, then hand off to prev or kill the process. Each step is caught on its own, so a failed
     * write still ends the process, and an exception thrown by prev also ends in killProcess.
     */
    public void uncaughtException(final Thread t, final Throwable e) {
      final String rep = dump(e);
      try { save(app, rep); } catch (Throwable ig) {}
      try { toastReport(app, rep); } catch (Throwable ig) {}
      try {
        if (prev != null) prev.uncaughtException(t, e);
        else android.os.Process.killProcess(android.os.Process.myPid());
      } catch (Throwable ig) { android.os.Process.killProcess(android.os.Process.myPid()); }
    }
    /**
     * Writes the top exception with at most 22 frames, then follows getCause for at most 4 causes
     * with at most 8 frames each. For example, an exception with 30 frames and a chain of 6 causes
     * gives 22 frame lines plus four "Causa:" blocks. If anything throws midway, the text built so
     * far is kept and a marker is appended.
     */
    private String dump(Throwable e) {
      StringBuilder sb = new StringBuilder();
      try {
        sb.append("RE4 Port v3.12 - Error\n");
        try {
          // Uses the default locale and time zone; if formatting fails, the report simply has no
          // date line.
          sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
          sb.append("\n\n");
        } catch (Throwable ig) {}
        sb.append(e.getClass().getName()).append(": ").append(e.getMessage()).append('\n');
        StackTraceElement[] st = e.getStackTrace();
        if (st != null) { int n = Math.min(st.length, 22); for (int i=0;i<n;i++) sb.append("  ").append(st[i].toString()).append('\n'); }
        Throwable c = e.getCause(); int d=0;
        while (c != null && d < 4) {
          sb.append("Causa: ").append(c.getClass().getName()).append(": ").append(c.getMessage()).append('\n');
          StackTraceElement[] cs = c.getStackTrace();
          if (cs != null) { int n = Math.min(cs.length, 8); for (int i=0;i<n;i++) sb.append("  ").append(cs[i].toString()).append('\n'); }
          c = c.getCause(); d++;
        }
      } catch (Throwable ig) { sb.append("(error generando informe)"); }
      return sb.toString();
    }
    /**
     * Opens with append false, so the file holds only the latest crash. With no external files
     * directory (for example, storage not mounted) nothing is written.
     */
    private void save(Context ctx, String rep) {
      FileOutputStream fos = null;
      try {
        File d = ctx.getExternalFilesDir(null);
        if (d == null) return;
        File f = new File(d, "re4_crash.txt");
        fos = new FileOutputStream(f, false);
        fos.write(rep.getBytes("UTF-8"));
        // fos is set to null after a successful close so the finally block does not close it a
        // second time; if the write throws, the finally block closes the stream.
        fos.close(); fos = null;
      } catch (Throwable ig) {}
      finally { try { if (fos != null) fos.close(); } catch (Throwable ig) {} }
    }
    // el aviso corre en un hilo aparte; se le espera como mucho 14,5 s antes de seguir con el cierre
    private void toastReport(final Context ctx, final String rep) {
      // Re4CrashToast gets the report text and the application context and runs on a fresh thread,
      // while the crashing thread blocks here.
      Thread th = new Thread(new Re4CrashToast(rep, ctx));
      th.start();
      // An interrupt only cuts the wait short; the handler then goes on to prev or killProcess
      // whether or not the notice thread has finished.
      try { th.join(14500L); } catch (InterruptedException ig) {}
    }
  }

  // ============================================================
  // BARRAS / INMERSIVO
  // ============================================================
  private static void hideBars(Activity a) {
    // Looks up getSupportActionBar by reflection because the concrete activity type is not known
    // here; if the method is missing, the exception is swallowed and the platform action bar below
    // is still tried, so both kinds get hidden when present.
    try { Object ab = a.getClass().getMethod("getSupportActionBar").invoke(a); if (ab != null) ab.getClass().getMethod("hide").invoke(ab); } catch (Throwable e) {}
    try { ActionBar ab2 = a.getActionBar(); if (ab2 != null) ab2.hide(); } catch (Throwable e) {}
  }

  // ============================================================
  // ARRANQUE (con copia).
  // Llamado desde un hilo propio. Prepara las ISOs (copia si hace falta) y al final
  // lanza el arranque original (doBoot) en el hilo de UI.
  // ============================================================
  public static void bootThread(final LoadActivity a) {
    // mode values set in this method are 0 while copying, 1 just before booting and 2 for the
    // error screen; postUiR(a, 0) follows each change so the posted UI update reads the new value.
    try { dbg(a,"bootThread inicio"); } catch (Throwable e) {}
    boolean ok = true;
    // ok starts as true, so a missing class or a failed reflective call lets the boot go on; only
    // an explicit false result posts code 3 and stops before any file work.
    try { ok = ((Boolean) Class.forName("org.dolphinemu.dolphinemu.utils.g").getMethod("a", Context.class).invoke(null, a)).booleanValue(); } catch (Throwable e) {}
    if (!ok) {
      try { dbg(a,"sin permiso -> pedir"); } catch (Throwable e) {}
      try { postUiR(a, 3); } catch (Throwable e) {} // pedir permiso
      return;
    }
    try {
      // The OBB directory is preferred and the app's external files directory is the fallback;
      // when both are null the error screen is shown and the method returns without booting.
      File dir = null; try { dir = a.getObbDir(); } catch (Throwable e2) {}
      if (dir == null) dir = a.getExternalFilesDir(null);
      if (dir == null) { try { dbg(a,"sin directorio util"); } catch (Throwable e) {} errScreen(a,"sin dir"); return; }
      try { dir.mkdirs(); } catch (Throwable e2) {}
      File iso = new File(dir, "re4_disc1.iso");
      // need is true when the file is invalid or a forced re-copy is flagged. A valid ISO with no
      // force flag skips copying; a valid ISO with the flag set is deleted and copied again.
      boolean need = !(isoOk(iso) && !BootHelper.isoVerForce(a));
      if (!need) { try { dbg(a,"ISO ya valida (sin copia)"); } catch (Throwable e) {} }
      boolean ok2 = !need;
      if (need) {
        // Any existing file is removed before copyIso writes a new one, so a failed copy is never
        // mistaken for the old image by size alone.
        if (iso.exists()) { try { iso.delete(); } catch (Throwable e) {} }
        setMode(a, 0);
        postUiR(a, 0);
        try {
          // copyIso is private in LoadActivity and reached by reflection. The version mark is
          // stored only after a first-attempt success, so a failed copy keeps the force condition
          // for the next run.
          Method m = LoadActivity.class.getDeclaredMethod("copyIso", File.class);
          m.setAccessible(true); m.invoke(a, iso);
          try { dbg(a,"copia OK"); BootHelper.isoVerSet(a); } catch (Throwable e) {}
          ok2 = true;
        } catch (Throwable e) { try { dbg(a,"copia fallo 1: "+e); } catch (Throwable e2) {} }
      }
      // reintento
      if (!ok2) {
        // Runs only when the first copy failed; when no copy was needed, ok2 is already true and
        // this block is skipped.
        try { if (iso.exists()) iso.delete(); } catch (Throwable e) {}
        try {
          Method m = LoadActivity.class.getDeclaredMethod("copyIso", File.class);
          m.setAccessible(true); m.invoke(a, iso); ok2 = true;
          try { dbg(a,"copia OK en reintento"); } catch (Throwable e) {}
        } catch (Throwable e) { try { dbg(a,"copia fallo 2: "+e); } catch (Throwable e2) {} }
      }
      if (!ok2) {
        // After two failed copies, a file that still passes isoOk is used anyway. Otherwise the
        // error screen is shown and the method returns without booting, leaving the activity open.
        if (!isoOk(iso)) { try { dbg(a,"copia KO -> pantalla error (sin cerrar)"); } catch (Throwable e) {} errScreen(a,"copia"); return; }
      }
	  // Disco 2: se copia sólo si no es válido o si se forzó la recopia
	  try {
	    // Disc 2 lives next to disc 1. Any failure in this block is logged and the boot goes on
	    // without it, because the whole block sits in a single catch.
	    File parent = iso.getParentFile();
	    if (parent != null) {
	      File d2 = new File(parent, "re4_disc2.iso");
	      // Copies when the second image is invalid or its own force flag is set, and then marks
	      // its version the same way as disc 1.
	      if (!isoOk(d2) || BootHelper.isoVer2Force(a)) {
	        if (d2.exists()) d2.delete();
	        setMode(a, 0);
	        postUiR(a, 0);
	        a.copyIso2(d2);
	        dbg(a,"disc2 copia OK");
	        BootHelper.isoVer2Set(a);
	      }
	    }
	  } catch (Throwable e2) { try { dbg(a,"disc2 copia fallo (continua)"); } catch (Throwable e3) {} }
      // directorios del motor
      try { Class.forName("org.dolphinemu.dolphinemu.utils.DirectoryInitialization").getMethod("a", Context.class).invoke(null, a); try { dbg(a,"dirInit ok"); } catch (Throwable e3) {} }
      catch (Throwable e) { try { dbg(a,"dirInit fallo (ignorado): "+e); } catch (Throwable e2) {} }
      // OK: barra al 100% y arrancar el juego con doBoot.
      try { setMode(a, 1); setPct(a, 100); postUiR(a, 0); } catch (Throwable e) {}
      // Leaves 1.2 s between the 100% update posted just above and doBoot, so the full bar has
      // time to appear before the boot replaces the screen.
      try { Thread.sleep(1200); } catch (Throwable e) {}
      try { dbg(a,"lanzando doBoot"); } catch (Throwable e) {}
      // doBoot must run on the UI thread. If it throws, the failure is only logged and the "doBoot
      // lanzado" line is skipped by the return.
      a.runOnUiThread(new Runnable() { public void run() { try { LoadActivity.doBoot(a); } catch (Throwable e) { try { dbg(a,"doBoot fallo: "+e); } catch (Throwable e2) {} return; } try { dbg(a,"doBoot lanzado"); } catch (Throwable e) {} } });
    } catch (Throwable e) {
      // Any exception during preparation still tries doBoot on the UI thread; only if posting that
      // runnable fails does the error screen appear.
      try { dbg(a,"bootThread excepcion: "+e); } catch (Throwable e2) {}
      try { a.runOnUiThread(new Runnable() { public void run() { try { LoadActivity.doBoot(a); } catch (Throwable e3) { try { dbg(a,"doBoot rescate fallo: "+e3); } catch (Throwable e4) {} } } }); }
      catch (Throwable e2) { try { errScreen(a,"rescate"); } catch (Throwable e3) {} }
    }
  }

  // válida = tamaño exacto de la ISO y cabecera correcta
  private static boolean isoOk(File iso) {
    // The cheap checks (null, exists, exact length equal to EXPECTED_SIZE) come before headerOk
    // reads the file; a file one byte short fails without being opened, and any exception counts
    // as invalid.
    try { return iso != null && iso.exists() && iso.length() == LoadActivity.EXPECTED_SIZE && BootHelper.headerOk(iso); }
    catch (Throwable e) { return false; }
  }

  // Acceso por reflexión a métodos/campos privados de LoadActivity; los fallos se ignoran.
  private static void postUiR(LoadActivity a, int v) {
	// postUi is private, so it is called by reflection; a missing method or a failed call is
	// ignored so the boot thread keeps going.
	try {
	  Method m = LoadActivity.class.getDeclaredMethod("postUi", int.class);
	  m.setAccessible(true); m.invoke(a, Integer.valueOf(v));
	} catch (Throwable e) {}
  }
  private static void setMode(LoadActivity a, int v) {
	// Writes the private int field "mode" directly, with no UI update of its own; callers follow
	// it with postUiR so the screen picks up the value.
	try { Field f = LoadActivity.class.getDeclaredField("mode"); f.setAccessible(true); f.setInt(a, v); } catch (Throwable e) {}
  }
  private static void setPct(LoadActivity a, int v) {
	// Same pattern for the private "pct" field; bootThread sets it to 100 only once both discs are
	// handled.
	try { Field f = LoadActivity.class.getDeclaredField("pct"); f.setAccessible(true); f.setInt(a, v); } catch (Throwable e) {}
  }

  // Muestra la pantalla de error SIN cerrar la app.
  private static void errScreen(LoadActivity a, String tag) {
	// mode 2 is set before the post so the posted update draws the error state; the tag only goes
	// into the debug log.
	try {
	  setMode(a, 2); postUiR(a, 0);
	  dbg(a,"pantalla error ("+tag+"), app abierta");
	} catch (Throwable e) {}
  }

  // ============================================================
  // WEBVIEW (menú de pausa en HTML/JS con la fuente del juego)
  // ============================================================
  private static void addWeb(final Activity a) {
    // The transparent background lets the game show through wherever the page is transparent,
    // which happens when the tam screen adds the 'st' body class and hides the background image.
    final WebView w = new WebView(a);
    try { w.setBackgroundColor(0x00000000); } catch (Throwable e) {}
    try { w.setOverScrollMode(View.OVER_SCROLL_NEVER); } catch (Throwable e) {}
    try { w.setVerticalScrollBarEnabled(false); } catch (Throwable e) {}
    try { w.setHorizontalScrollBarEnabled(false); } catch (Throwable e) {}
    try { w.setHapticFeedbackEnabled(false); } catch (Throwable e) {}
    // Returning true consumes every long press, so the WebView's own long-press handling never
    // runs on the menu.
    try { w.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { return true; } }); } catch (Throwable e) {}
    try {
      WebSettings s = w.getSettings();
      // JavaScript is required: every button in MENU_HTML calls page functions, and those call the
      // re4 and re4x bridges.
      s.setJavaScriptEnabled(true);
      try { s.setAllowFileAccess(true); } catch (Throwable e) {}
      s.setLoadsImagesAutomatically(true);
    } catch (Throwable e) {}
    // Two objects are exposed: Bridge as "re4" for the menu actions and Re4Live as "re4x"; the
    // page wraps every re4x call in try, so the menu still works if that second object is missing.
    try { w.addJavascriptInterface(new Bridge(a), "re4"); } catch (Throwable e) {}
    try { w.addJavascriptInterface(new Re4Live(), "re4x"); } catch (Throwable e) {}
    try {
      w.setWebViewClient(new WebViewClient() {
        // webReady only changes in these callbacks; once an error has set it to false, openMenu
        // falls back to the native box until a later page load finishes.
        public void onPageFinished(WebView v, String u) { webReady = true; try { dbg(a,"web lista"); } catch (Throwable e) {} }
        public void onReceivedError(WebView v, int errorCode, String desc, String failingUrl) { webReady = false; try { dbg(a,"web error "+errorCode+" "+desc); } catch (Throwable e) {} }
      });
    } catch (Throwable e) {}
    // The asset base URL makes the relative 'font.ttf' and 'pause_bg.jpg' in the page load from
    // the re4 asset folder, the same folder getFont reads the native font from.
    try { w.loadDataWithBaseURL("file:///android_asset/re4/", MENU_HTML, "text/html", "utf-8", null); }
    catch (Throwable e) { try { dbg(a,"loadData fallo "+e); } catch (Throwable e2) {} }
    // Kept INVISIBLE rather than GONE, so it keeps its full-screen layout while hidden; hideMenu
    // also uses INVISIBLE, whereas re4HideMenu uses GONE.
    w.setVisibility(View.INVISIBLE);
    // A null layout argument makes attachTop use MATCH_PARENT in both directions, so the menu
    // covers the whole content area.
    attachTop(a, w, null);
    web = w;
    // si el WebView no queda listo, manda el fallback nativo (webReady=false)
  }

  // ============================================================
  // FALLBACK NATIVO (si el WebView no carga). Caja simple con fuente del juego.
  // ============================================================
  private static void addFallback(final Activity a) {
    // A minimal pause menu with only a title, REANUDAR and SALIR, used when the HTML page did not
    // load. Each part is caught on its own, so a font or styling failure drops that part and
    // leaves the box usable.
    LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    try {
      GradientDrawable gd = new GradientDrawable();
      gd.setColor(0xF214120F);
      gd.setCornerRadius(dp(a, 8));
      gd.setStroke(dp(a, 2), 0xFFC9B27E);
      box.setBackground(gd);
    } catch (Throwable e) {}
    int pad = dp(a, 22);
    box.setPadding(pad, pad, pad, pad);
    try {
      TextView t = new TextView(a);
      t.setText("RESIDENT EVIL 4");
      t.setAllCaps(true);
      t.setTextColor(0xFFF2E6C8);
      t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
      t.setLetterSpacing(0.25f);
      t.setTypeface(getFont(a), Typeface.BOLD);
      t.setGravity(Gravity.CENTER);
      box.addView(t, mkWrap());
    } catch (Throwable ignored) {}
    box.addView(spacer(a, 16), mkWrap());
    try {
      TextView b1 = natBtn(a, "REANUDAR");
      // closeMenu hides every overlay, resumes emulation and restores immersive mode, the same
      // path the HTML REANUDAR button reaches through the bridge.
      b1.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { closeMenu(a); } catch (Throwable e) {} } });
      box.addView(b1, mkWrap());
    } catch (Throwable ignored) {}
    box.addView(spacer(a, 10), mkWrap());
    try {
      TextView b2 = natBtn(a, "SALIR");
      // Overlays are hidden before the exit call, and the two steps are caught separately so a
      // failed hide never blocks the exit.
      b2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { hideMenu(); } catch (Throwable ex) {} try { exitGame(a); } catch (Throwable e) {} } });
      box.addView(b2, mkWrap());
    } catch (Throwable ignored) {}
    // GONE takes the box out of layout until openMenu decides to use it.
    box.setVisibility(View.GONE);
    // Wrap-content with centered gravity keeps the box in the middle of the content root instead
    // of stretching it across the screen.
    attachTop(a, box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    fallback = box;
  }

  /**
   * Builds a bordered text button for the fallback box. Horizontal padding is three times the
   * vertical: at density 2.0, p is 16 px, so the sides get 48 px and the top and bottom 16 px.
   */
  private static TextView natBtn(final Activity a, String label) {
    TextView b = new TextView(a);
    b.setText(label);
    b.setAllCaps(true);
    b.setTextColor(0xFFFFE9C9);
    b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    b.setLetterSpacing(0.30f);
    b.setTypeface(getFont(a), Typeface.BOLD);
    b.setGravity(Gravity.CENTER);
    int p = dp(a, 8);
    b.setPadding(p * 3, p, p * 3, p);
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(0xCC1A1510);
    gd.setCornerRadius(dp(a, 4));
    gd.setStroke(dp(a, 2), 0xFFC9B27E);
    b.setBackground(gd);
    return b;
  }

  // ============================================================
  // BOTON PAUSA (chip en la esquina superior derecha). Arriba y pequenio.
  // ============================================================
  private static void addPause(final Activity a) {
    // Si ya existia un PAUSA lo quito — siempre uno solo.
    try { if (pauseBtn != null && pauseBtn.getParent() instanceof ViewGroup) ((ViewGroup) pauseBtn.getParent()).removeView(pauseBtn); } catch (Throwable e) {}
    // The chip is built inside one try; if any step throws, no chip is attached and pauseBtn keeps
    // whatever it held before.
    try {
      TextView t = new TextView(a);
      t.setText("PAUSA");
      t.setAllCaps(true);
      t.setTextColor(0xFFEFE7D5);
      t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
      t.setLetterSpacing(0.28f);
      t.setTypeface(getFont(a), Typeface.BOLD);
      t.setShadowLayer(6, 0, 2, 0xB3000000);
      t.setGravity(Gravity.CENTER);
      int p = dp(a, 7);
      t.setPadding(p * 2, p, p * 2, p);
      GradientDrawable gd = new GradientDrawable();
      gd.setColor(0x5F000000);
      gd.setCornerRadius(dp(a, 5));
      gd.setStroke(dp(a, 1), 0x59B8A87E);
      t.setBackground(gd);
      // engranaje pequeño a la izquierda (sólo si hay skin de botones guardado)
      Drawable gear = re4PillIcon(a);
      // The gear icon goes on the left only when re4PillIcon finds both a saved skin and the
      // drawable; otherwise the chip shows text only.
      if (gear != null) t.setCompoundDrawablesWithIntrinsicBounds(gear, null, null, null);
      // TOP|END gravity with 10 dp top and 12 dp right margins places the chip in the upper corner
      // above the game.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
      lp.topMargin = dp(a, 10);
      lp.rightMargin = dp(a, 12);
      t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        // While editing, the chip first runs exitEditMode, which reopens the menu; otherwise it
        // opens or closes the menu according to menuShowing.
        try { if (editing) exitEditMode(a); else toggleMenu(a); } catch (Throwable e) {}
      } });
      attachTop(a, t, lp);
      // attachTop has already made it the last child; this keeps it above overlays added earlier,
      // and openMenu repeats the raise after showing a menu.
      t.bringToFront();
      pauseBtn = t;
    } catch (Throwable e) {}
  }

  /**
   * The choice depends only on menuShowing, which SurveyOpen also sets, so a tap while the survey
   * is open closes it through closeMenu.
   */
  private static void toggleMenu(Activity a) { if (menuShowing) closeMenu(a); else openMenu(a); }

  private static void openMenu(Activity a) {
	// Leaves early when the menu is already up, so emulation is not paused a second time.
	if (menuShowing) return;
	try { dbg(a,"openMenu webReady="+webReady); } catch (Throwable e) {}
	try { pauseEmu(); } catch (Throwable e) {}
	boolean shown = false;
	// The HTML menu is used only when its page finished loading. If that fails or was never ready,
	// the fallback box is tried, and as a last resort the WebView is shown anyway so the game is
	// never left paused with no menu.
	if (webReady) { try { web.setVisibility(View.VISIBLE); web.bringToFront(); shown = true; } catch (Throwable e) { try { dbg(a,"show web fallo "+e); } catch (Throwable e2) {} } }
	if (!shown) { try { if (fallback != null) { fallback.setVisibility(View.VISIBLE); fallback.bringToFront(); shown = true; } } catch (Throwable e) {} }
	// si nada de lo anterior anduvo, igualmente muestro el WebView para que NO quede el juego pausado sin menu
	if (!shown) { try { if (web != null) { web.setVisibility(View.VISIBLE); web.bringToFront(); } } catch (Throwable e) {} }
	// The chip is raised above whichever menu was shown so it stays tappable for closing.
	try { if (pauseBtn != null) pauseBtn.bringToFront(); } catch (Throwable e) {}
	// Set even when no view could be shown, so the next chip tap goes through closeMenu and
	// resumes emulation.
	menuShowing = true;
  }

  /**
   * Hiding comes first, then resuming through NativeLibrary and restoring immersive mode through
   * the activity's re4Resume; each step is caught so a failed resume still restores the bars.
   */
  static void closeMenu(Activity a) {
    try { hideMenu(); } catch (Throwable e) {}
    try { resumeEmu(); } catch (Throwable e) {}
    try { immersive(a); } catch (Throwable e) {}
  }

  /**
   * Hides the menu, the fallback and the survey but does not resume emulation, so enterEditMode
   * can call it and keep the game paused while controls are edited.
   */
  static void hideMenu() {
	try { if (web != null) web.setVisibility(View.INVISIBLE); } catch (Throwable e) {}
	try { if (fallback != null) fallback.setVisibility(View.GONE); } catch (Throwable e) {}
	try { if (webS != null) webS.setVisibility(View.INVISIBLE); } catch (Throwable e) {}
	menuShowing = false;
  }

  // ============================================================
  // EDICION DE CONTROLES (mover). exitEditMode sale al tocar el botón LISTO o PAUSA.
  // ============================================================
  static Object getFrag(Activity a) {
    // getDeclaredField searches only the runtime class itself, not its superclasses; any failure
    // yields null, which enterEditMode turns into an error toast.
    try { Field f = a.getClass().getDeclaredField("c"); f.setAccessible(true); return f.get(a); }
    catch (Throwable e) { return null; }
  }

  // llama un metodo sin argumentos del fragmento (e() = entrar al modo edicion, f() = salir)
  static void callNoArg(Object frag, String name) throws Exception {
    // getMethod finds public methods, inherited ones included. Reflection exceptions and anything
    // thrown inside the target reach the caller, which decides how to recover.
    Method m = frag.getClass().getMethod(name);
    m.setAccessible(true);
    m.invoke(frag);
  }

  /**
   * On every failure path, editing is cleared and the menu is reopened, so the player is never
   * left without an overlay while the game is paused.
   */
  static void enterEditMode(final Activity a) {
	try { dbg(a,"editMode: entrar"); } catch (Throwable e) {}
	try { hideMenu(); } catch (Throwable e) {}
	final Object frag = getFrag(a);
	// Without the object from getFrag, nothing can be edited: a toast explains it and the pause
	// menu comes back.
	if (frag == null) { editing = false; toastUI(a, "Controles no disponibles"); try { openMenu(a); } catch (Throwable e) {} return; }
	editing = true;
	// el boton LISTO del fragmento sale del modo edicion por aqui
	try {
	  Object view = frag.getClass().getMethod("getView").invoke(frag);
	  if (view instanceof View) {
		// setOnClickListener replaces any listener already on the done button, so tapping it
		// always runs exitEditMode, which clears the flag and the hint and reopens the menu.
		View done = ((View) view).findViewById(R.id.done_control_config);
		if (done != null) done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { exitEditMode(a); } catch (Throwable e2) {} } });
	  }
	} catch (Throwable e) { try { dbg(a,"editMode: hook listo fallo "+e); } catch (Throwable e2) {} }
	// The hint chip goes up before the reflective call; if that call fails, the catch below
	// removes it again.
	try { showHint(a); } catch (Throwable e) {}
	try { callNoArg(frag, "e"); toastUI(a,"Arrastra los botones · toca LISTO"); try { dbg(a,"editMode: activo"); } catch (Throwable e) {} }
	catch (Throwable e) { try { dbg(a,"editMode: e() fallo "+e); } catch (Throwable e2) {} editing = false; try { removeHint(a); } catch (Throwable e3) {} toastUI(a,"No se pudo activar el modo edición"); try { openMenu(a); } catch (Throwable e3) {} }
  }

  /**
   * Emulation stays paused across edit mode because hideMenu never resumed it, and openMenu at the
   * end pauses again and shows the menu.
   */
  private static void exitEditMode(Activity a) {
    try { dbg(a,"editMode: salir"); } catch (Throwable e) {}
    // A missing object or a failed call is ignored, so the flag and the hint are still cleared
    // below.
    try { Object frag = getFrag(a); if (frag != null) callNoArg(frag, "f"); } catch (Throwable e) {}
    editing = false;
    try { removeHint(a); } catch (Throwable e) {}
    try { openMenu(a); } catch (Throwable e) {}
  }

  /**
   * Removing any earlier chip first keeps at most one hint on screen when edit mode is entered
   * twice.
   */
  private static void showHint(Activity a) {
    removeHint(a);
    try {
      TextView t = new TextView(a);
      t.setText("ARRASTRA LOS BOTONES · TOCA LISTO");
      t.setTextColor(0xFFF2E6C8);
      t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
      t.setLetterSpacing(0.12f);
      t.setTypeface(getFont(a), Typeface.BOLD);
      t.setGravity(Gravity.CENTER);
      int hp = dp(a, 8);
      t.setPadding(hp, hp, hp, hp);
      GradientDrawable gd = new GradientDrawable();
      gd.setColor(0xB314120F);
      gd.setCornerRadius(dp(a, 5));
      gd.setStroke(dp(a, 1), 0x66B8A87E);
      t.setBackground(gd);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      lp.topMargin = dp(a, 10);
      attachTop(a, t, lp);
      hintChip = t;
    } catch (Throwable e) {}
  }

  /**
   * The reference is dropped even if detaching fails, so the next showHint starts from a clean
   * state.
   */
  private static void removeHint(Activity a) {
    try { if (hintChip != null && hintChip.getParent() instanceof ViewGroup) ((ViewGroup) hintChip.getParent()).removeView(hintChip); } catch (Throwable e) {}
    hintChip = null;
  }

  // ============================================================
  // CONFIGURACION DEL MOTOR (NativeLibrary)
  // ============================================================
  static String nlGet(String file, String sec, String key, String def) {
    // Any reflection failure returns def. A null returned by GetConfig itself passes through,
    // which getRes then maps to "-1".
    try { return (String) Class.forName("org.dolphinemu.dolphinemu.NativeLibrary").getMethod("GetConfig", String.class, String.class, String.class, String.class).invoke(null, file, sec, key, def); }
    catch (Throwable e) { return def; }
  }
  /**
   * Lets exceptions reach the caller, so writeRes can group several writes in one try.
   */
  private static void nlSet(String file, String sec, String key, String val) throws Exception {
    Class.forName("org.dolphinemu.dolphinemu.NativeLibrary").getMethod("SetConfig", String.class, String.class, String.class, String.class).invoke(null, file, sec, key, val);
  }

  /**
   * The GFX.ini values and the stored "rescode" are written without a restart; the page is then
   * switched back to its main screen through a javascript URL.
   */
  static void saveRes(Activity a, String code) {
    writeRes(code);
    try { a.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).edit().putString("rescode", code).apply(); } catch (Throwable e) {}
    try { dbg(a,"res guardada "+code); } catch (Throwable e) {}
    // volver al menu principal
    try { if (web != null) web.loadUrl("javascript:try{showScreen('main');}catch(e){}"); } catch (Throwable e) {}
  }

  /**
   * Writes the same settings as saveRes, shows a toast, then hands the activity and code to
   * Re4Restart on a new thread so this caller is not blocked.
   */
  static void restartGame(final Activity a, final String code) {
    try { dbg(a,"restart con res="+code); } catch (Throwable e) {}
    try { writeRes(code); } catch (Throwable e) {}
    try { a.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).edit().putString("rescode", code).apply(); } catch (Throwable e) {}
    toastUI(a, "Reiniciando el juego…");
    new Thread(new Re4Restart(a, code)).start();
  }

  /**
   * Safe to call from any thread because the toast is always posted to the UI thread; failures are
   * silent.
   */
  static void toastUI(final Activity a, final String msg) {
    try { a.runOnUiThread(new Runnable() { public void run() { try { Toast.makeText(a, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable e) {} } }); }
    catch (Throwable e) {}
  }

  /**
   * Screens are shown one at a time by showScreen. The confirm box serves both resolution and disc
   * picks, switched by window._pm ('res' or 'dis'). Resolution codes 0 to 6 go to re4.setRes as
   * strings with 'restart' or 'save'. Live slider calls are throttled to one per 300 ms and disc
   * taps to one per 1500 ms. The size slider shows its value plus 50 as a percent, so 0 gives 50%,
   * 50 gives 100% and 100 gives 150%. A 400 ms timer refreshes the pad screen and the selected
   * control name.
   */
  private static final String MENU_HTML = "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no'>"
    + "<style>@font-face { font-family:'re4f'; src:url('font.ttf'); }"
    + "* { margin:0; padding:0; box-sizing:border-box; -webkit-user-select:none; user-select:none; -webkit-tap-highlight-color:transparent; }"
    + "html,body { width:100%; height:100%; overflow:hidden; }"
    + "body { background:#141210; font-family:'re4f', serif; }"
    + "#bg { position:absolute; left:0; top:0; width:100%; height:100%; background:url('pause_bg.jpg') center center no-repeat; background-size:cover; }"
    + "#veil { position:absolute; left:0; top:0; width:100%; height:100%; background:rgba(0,0,0,0.52); }"
    + ".screen { position:absolute; left:0; right:0; top:46%; transform:translateY(-50%); text-align:center; }"
    + "h1 { color:#F2E6C8; font-size:5.2vh; letter-spacing:0.30em; text-indent:0.30em; text-shadow:0 3px 10px rgba(0,0,0,0.9); font-weight:bold; margin-bottom:4.6vh; }"
    + ".btn { display:block; width:62vw; max-width:340px; margin:2.6vh auto; padding:2.0vh 0; background:rgba(26,21,16,0.86); border:2px solid #C9B27E; border-radius:4px; color:#FFE9C9; font-size:3.4vh; letter-spacing:0.30em; text-indent:0.30em; text-shadow:0 2px 6px rgba(0,0,0,0.8); }"
    + ".btn:active { background:rgba(201,178,126,0.38); }"
    + ".btn.s { font-size:2.7vh; padding:1.5vh 0; margin:1.7vh auto; width:70vw; }"
    + ".btn.cur { background:rgba(201,178,126,0.45); border-color:#FFF3D6; color:#FFFFFF; }"
    + ".note { color:#D8CBA8; font-size:1.9vh; opacity:0.92; margin:1.2vh auto 2.2vh auto; width:84vw; max-width:420px; }"
    + "#confirm { position:absolute; left:50%; top:50%; transform:translate(-50%,-50%); display:none; width:82vw; max-width:430px; background:rgba(20,18,16,0.96); border:2px solid #C9B27E; border-radius:6px; padding:2.6vh 3vw; text-align:center; }"
    + "#confirm p { color:#F2E6C8; font-size:2.6vh; margin-bottom:2.2vh; }"
    + ".jrwrap { display:flex; align-items:center; width:80vw; max-width:410px; margin:2.4vh auto 1vh auto; }"
    + ".jlab { color:#D8CBA8; font-size:1.8vh; letter-spacing:0.10em; }"
    + "input.jr { -webkit-appearance:none; appearance:none; flex:1; height:3.4vh; margin:0 2.5vw; background:rgba(26,21,16,0.86); border:2px solid #C9B27E; border-radius:4px; outline:none; }"
    + "input.jr::-webkit-slider-thumb { -webkit-appearance:none; appearance:none; width:5.4vh; height:5.4vh; border-radius:50%; background:#C9B27E; border:2px solid #FFF3D6; }"
    + "input.jr::-moz-range-thumb { width:5.4vh; height:5.4vh; border-radius:50%; background:#C9B27E; border:2px solid #FFF3D6; }"
    + ".jval { color:#FFE9C9; font-size:2.6vh; letter-spacing:0.12em; margin:0.8vh auto 2.2vh auto; }"
    + "body.st{background:transparent !important}body.st #bg{display:none}body.st #veil{background:rgba(0,0,0,0.18)}"
    + "</style></head><body><div id='bg'></div><div id='veil'></div>"
    + "<div class='screen' id='main'>"
    + "<h1>RESIDENT EVIL 4</h1>"
    + "<div class='btn' onclick='try{re4x.live(1)}catch(e){}re4.resume()'>REANUDAR</div>"
    + "<div class='btn' onclick='re4.move()'>MOVER CONTROLES</div>"
    + "<div class='btn' onclick=\"showScreen('tam')\">TAMAÑO DE CONTROLES</div>"
    + "<div class='btn' onclick=\"showScreen('res')\">RESOLUCIÓN</div>"
    + "<div class='btn' onclick=\"showScreen('jug')\">JUGABILIDAD</div>"
    + "<div class='btn' onclick=\"showScreen('pad')\">MAPEO DE MANDO</div>"
    + "<div class='btn' onclick=\"showScreen('dis');try{re4x.live(1)}catch(e){}\">DISCO</div>"
    + "<div class='btn' onclick='re4.exit()'>SALIR</div>"
    + "<div class='btn' onclick='re4.surveyOpen()'>SOPORTE</div>"
    + "</div>"
    + "<div class='screen' id='res' style='display:none'>"
    + "<h1>RESOLUCIÓN</h1>"
    + "<div class='note'>Menos resolución = más velocidad. 640x336 y 640x360 activan ajustes extra para máxima fluidez (imagen retro pixelada). La imagen final se adapta a tu pantalla.</div>"
    + "<div class='btn s' data-v='6' onclick='pick(6)'>640x336 · MÁS FLUIDO</div>"
    + "<div class='btn s' data-v='5' onclick='pick(5)'>640x360 · PIXELADO · MÁS FLUIDO</div>"
    + "<div class='btn s' data-v='1' onclick='pick(1)'>640x480 · MÁXIMA VELOCIDAD</div>"
    + "<div class='btn s' data-v='2' onclick='pick(2)'>1280x960 · EQUILIBRADA</div>"
    + "<div class='btn s' data-v='3' onclick='pick(3)'>1920x1440 · ALTA</div>"
    + "<div class='btn s' data-v='4' onclick='pick(4)'>2560x1920 · MUY ALTA (EXIGE GPU)</div>"
    + "<div class='btn s' data-v='0' onclick='pick(0)'>AUTO · SEGÚN PANTALLA</div>"
    + "<div class='btn s' onclick=\"showScreen('main')\">VOLVER</div>"
    + "</div>"
    + "<div class='screen' id='jug' style='display:none'>"
    + "<h1>JUGABILIDAD</h1>"
    + "<div class='note'>Mueve la barra: LENTO = apunte fino, RÁPIDO = mueve el arma más rápido. Sólo afecta al joystick invisible del centro. Se aplica al soltar la barra.</div>"
    + "<div class='jrwrap'><span class='jlab'>LENTO</span><input id='jr' class='jr' type='range' min='0.5' max='100' step='0.1' value='3' oninput='jugMove(this.value)' onchange='doJoy(this.value)'><span class='jlab'>RÁPIDO</span></div>"
    + "<div class='jval' id='jv'>NORMAL · 3.0</div>"
    + "<div class='btn s' onclick='jugDef()'>NORMAL · POR DEFECTO</div>"
    + "<div class='btn s' onclick=\"showScreen('main')\">VOLVER</div>"
    + "</div>"
    + "<div class='screen' id='dis' style='display:none'>"
    + "<h1>DISCO</h1>"
    + "<div class='note' id='disnote'>Con esta pantalla abierta el juego SIGUE corriendo. Toca DISCO 1 o DISCO 2 y el disco se inserta al momento (el juego lo detecta solo, sin reiniciar); se abrirá la ventana para APLICAR Y REINICIAR, igual que en RESOLUCIÓN, por si el juego no lo detecta solo. Úsalo cuando el juego pida el Disco 2. DISCO 2 · REINICIAR arranca de nuevo el juego con ese disco. Tu partida vive en la tarjeta de memoria.</div>"
    + "<div class='btn s' data-d='1' onclick='pickD(1)'>DISCO 1</div>"
    + "<div class='btn s' data-d='2' onclick='pickD(2)'>DISCO 2</div>"
    + "<div class='btn s' onclick='pickDR(2)'>DISCO 2 · REINICIAR</div>"
    + "<div class='btn s' onclick=\"showScreen('main');try{re4x.live(0)}catch(e){}\">VOLVER</div>"
    + "</div>"
    + "<div class='screen' id='pad' style='display:none'>"
    + "<h1>MAPEO DE MANDO</h1>"
    + "<div class='note'>Conecta tu mando Xbox o PS4 por Bluetooth y toca AUTO. El stick izquierdo mueve al personaje y el derecho mueve la cámara (automático). Los gatillos L2/R2 valen como Z. También puedes mapear cada botón a mano. Si el mando está conectado, al pulsar un botón verás abajo su nombre. Con el mando activo, el táctil se bloquea para no interferir.</div>"
    + "<div class='btn s' id='padstat'>MANDO: ?</div>"
    + "<div class='btn s' onclick='padOnOff()'>ACTIVAR / DESACTIVAR</div>"
    + "<div class='btn s' onclick=\"padAuto('xbox')\">AUTO XBOX</div>"
    + "<div class='btn s' onclick=\"padAuto('ps4')\">AUTO PS4</div>"
    + "<div class='btn s' onclick='padList()'>MAPEAR BOTONES</div>"
    + "<div class='btn s' id='padlast'>...</div>"
    + "<div class='btn s' onclick='padReset()'>POR DEFECTO</div>"
    + "<div id='padmap' style='display:none'></div>"
    + "<div class='btn s' onclick=\"showScreen('main')\">VOLVER</div>"
    + "</div>"
    + "<div class='screen' id='tam' style='display:none'>"
    + "<h1>TAMAÑO DE CONTROLES</h1>"
    + "<div class='note'>Mueve la barra y suelta: el cambio se aplica AL INSTANTE sobre TODOS los controles y queda guardado. Para cambiar el tamaño de UN SOLO BOTÓN: toca TOCAR UN BOTÓN; el menú se oculta, toca directamente ese botón en la pantalla y el menú vuelve solo con ese botón seleccionado (verás su nombre arriba). Toca un espacio vacío para volver a ajustar TODOS. PEQUEÑO los hace más chicos, GRANDE más grandes; NORMAL es el tamaño de siempre. La barra de abajo es TRANSPARENCIA: VISIBLE normal, INVISIBLE oculta los controles para ver el juego completo.</div>"
    + "<div class='jrwrap'><span class='jlab'>PEQUEÑO</span><input id='ts' class='jr' type='range' min='0' max='100' step='5' value='50' oninput='tamMove(this.value);tamLive(this.value)' onchange='doTam(this.value)'><span class='jlab'>GRANDE</span></div>"
    + "<div class='jval' id='tv'>NORMAL · 100%</div>"
    + "<div class='btn s' onclick='pickBtn()'>TOCAR UN BOTÓN</div>"
    + "<div class='btn s' onclick=\"showScreen('skn')\">SKIN DE BOTONES</div>"
    + "<div class='btn s' onclick='tamDef()'>NORMAL · POR DEFECTO</div>"
    + "<div class='jval'>TRANSPARENCIA</div>"
    + "<div class='jrwrap'><span class='jlab'>VISIBLE</span><input id='ops' class='jr' type='range' min='0' max='100' step='5' value='100' oninput='opMove(this.value);opLive(this.value)' onchange='doOp(this.value)'><span class='jlab'>INVISIBLE</span></div>"
    + "<div class='jval' id='opv'>VISIBLE · 100%</div>"
    + "<div class='btn s' onclick='opDef()'>TODO VISIBLE · POR DEFECTO</div>"
    + "<div class='btn s' onclick=\"showScreen('main')\">VOLVER</div>"
    + "</div>"
    + "<div class='screen' id='skn' style='display:none'>"
    + "<h1>SKIN DE BOTONES</h1>"
    + "<div class='note'>Elige el estilo de los botones táctiles: RE4 NARANJA aplica los iconos nuevos a disparar, correr, cuchillo, mapa, apuntar, inventario, menú y al stick. ORIGINAL restaura los botones de siempre. Se aplica al momento, sin reiniciar nada, y queda guardado.</div>"
    + "<div class='btn s' data-k='ORIGINAL' onclick=\"pickSkn('ORIGINAL')\">ORIGINAL · LOS DE SIEMPRE</div>"
    + "<div class='btn s' data-k='RE4' onclick=\"pickSkn('RE4')\">RE4 NARANJA · NUEVO</div>"
    + "<div class='btn s' onclick=\"showScreen('tam')\">VOLVER</div>"
    + "</div>"
    + "<div id='confirm'>"
    + "<p>Aplicar <b id='pickname'></b> ahora?<br>El juego se reiniciará (sin guardar).</p>"
    + "<div class='btn s' id='bApply' onclick='doApply()'>APLICAR Y REINICIAR</div>"
    + "<div class='btn s' id='bSave' onclick='doSave()'>SÓLO GUARDAR</div>"
    + "<div class='btn s' onclick='doCancel()'>CANCELAR</div>"
    + "</div>"
    + "<script>"
    + "function showScreen(n){try{document.getElementById('main').style.display=(n=='main')?'block':'none';document.getElementById('res').style.display=(n=='res')?'block':'none';document.getElementById('jug').style.display=(n=='jug')?'block':'none';document.getElementById('dis').style.display=(n=='dis')?'block':'none';document.getElementById('pad').style.display=(n=='pad')?'block':'none';document.getElementById('tam').style.display=(n=='tam')?'block':'none';document.getElementById('skn').style.display=(n=='skn')?'block':'none';document.getElementById('confirm').style.display='none';if(n=='res'){mark();}if(n=='jug'){markJug();}if(n=='dis'){markD();}if(n=='pad'){padRender();}if(n=='skn'){markSkn();}if(n=='tam'){markTam();markOp();document.body.className='st';}else{document.body.className='';}}catch(e){}}"
    + "function mark(){try{var c=parseInt(re4.getRes());if(isNaN(c)||c<0||c>6){c=-1;}var b=document.querySelectorAll('.btn.s');for(var i=0;i<b.length;i++){var d=b[i].getAttribute('data-v');if(d!=null){b[i].className='btn s'+(parseInt(d)==c?' cur':'');}}}catch(e){}}"
    + "function nameOf(v){if(v==6)return '640x336';if(v==5)return '640x360';if(v==1)return '640x480';if(v==2)return '1280x960';if(v==3)return '1920x1440';if(v==4)return '2560x1920';return 'AUTO';}"
    + "function markD(){try{var c=''+re4.getDisc();if(c!='2'){c='1';}var b=document.querySelectorAll('#dis .btn.s');for(var i=0;i<b.length;i++){var d=b[i].getAttribute('data-d');if(d!=null){b[i].className='btn s'+(d==c?' cur':'');}}}catch(e){}}"
    + "function pickD(v){try{var nw=Date.now();if(window._dgt&&nw-window._dgt<1500){return;}window._dgt=nw;var b=document.querySelectorAll('#dis .btn.s');for(var i=0;i<b.length;i++){var d=b[i].getAttribute('data-d');if(d!=null){b[i].className='btn s'+((''+d)==(''+v)?' cur':'');}}var r=re4.setDisc(''+v,'swap');var nt=document.getElementById('disnote');if(nt){nt.textContent=(''+r).indexOf('OK')==0?'Disco '+v+' insertado. Si el juego no lo detecta solo, toca APLICAR Y REINICIAR en la ventana.':'No encontré el ISO del Disco '+v+': cópialo como re4_disc'+v+'.iso en Android/obb/residentGH4.galbetra, en /sdcard/Re4GCandorid, o suéltalo en Download.';}if((''+r).indexOf('OK')==0){window._pm='dis';window._dv=v;window._dAp=0;var bs=document.getElementById('bSave');if(bs){bs.style.display='none';}var ba=document.getElementById('bApply');if(ba){ba.setAttribute('onclick','doApplyDis()');}document.getElementById('pickname').textContent='DISCO '+v;document.getElementById('confirm').style.display='block';}}catch(e){}}"
    + "function pickDR(v){try{var nt=document.getElementById('disnote');if(nt){nt.textContent='Reiniciando con el Disco '+v+'... espera: el juego arrancará de nuevo; en su menú elige CONTINUAR.';}re4.setDisc(''+v,'restart');}catch(e){}}"
    + "function pick(v){try{window._pm='res';var ba=document.getElementById('bApply');if(ba){ba.setAttribute('onclick','doApply()');}var bs=document.getElementById('bSave');if(bs){bs.style.display='block';}document.getElementById('pickname').textContent=nameOf(v);document.getElementById('confirm').style.display='block';window._pv=v;}catch(e){}}"
    + "function doApply(){try{if(window._pm=='dis'){doApplyDis();}else{re4.setRes(''+window._pv,'restart');}}catch(e){}}"
    + "function doApplyDis(){try{if(window._dAp){return;}window._dAp=1;var nt=document.getElementById('disnote');if(nt){nt.textContent='Reiniciando con el Disco '+window._dv+'... espera: el juego arrancará de nuevo; en su menú elige CONTINUAR. Tu partida vive en la tarjeta de memoria.';}var cf=document.getElementById('confirm');if(cf){cf.style.display='none';}try{re4x.live(0);}catch(e2){}setTimeout(function(){try{var rc=''+re4.getRes();if(rc!='0'&&rc!='1'&&rc!='2'&&rc!='3'&&rc!='4'&&rc!='5'&&rc!='6'){rc='0';}re4.setRes(rc,'restart');}catch(e3){try{re4.setDisc(''+window._dv,'restart');}catch(e4){}}},1600);}catch(e){}}"
    + "function doSave(){try{if(window._pm=='dis'){return;}re4.setRes(''+window._pv,'save');}catch(e){}}"
    + "function doCancel(){try{window._pm='res';var ba=document.getElementById('bApply');if(ba){ba.setAttribute('onclick','doApply()');}var bs=document.getElementById('bSave');if(bs){bs.style.display='block';}document.getElementById('confirm').style.display='none';}catch(e){}}"
    + "function markJug(){try{var c=parseFloat(re4.getJoy());if(isNaN(c)||c<0.5||c>100){c=3;}var s=document.getElementById('jr');if(s){s.value=c;}var t=document.getElementById('jv');if(t){t.textContent=jname(c);}}catch(e){}}"
    + "function jname(c){return (c<1.8?'MUY LENTO':(c<2.6?'LENTO':(c<3.8?'NORMAL':(c<5?'RÁPIDO':'MUY RÁPIDO'))))+' · '+c.toFixed(1);}"
    + "function jugMove(v){try{var t=document.getElementById('jv');if(t){t.textContent=jname(parseFloat(v));}}catch(e){}}"
    + "function jugDef(){try{var s=document.getElementById('jr');if(s){s.value=3;}var t=document.getElementById('jv');if(t){t.textContent=jname(3);}doJoy(3);}catch(e){}}"
    + "function doJoy(v){try{re4.setJoy(''+v);}catch(e){}}"
    + "var PADN=['A','B','X','Y','Z','L','R','START','ARRIBA','ABAJO','IZQUIERDA','DERECHA'];"
    + "var PADCN={96:'BOTÓN A',97:'BOTÓN B',99:'BOTÓN X',100:'BOTÓN Y',102:'L1',103:'R1',104:'GATILLO IZQ (L2)',105:'GATILLO DER (R2)',106:'L3',107:'R3',108:'START / OPTIONS',109:'SELECT / SHARE',110:'HOME / PS',19:'CRUZ ARRIBA',20:'CRUZ ABAJO',21:'CRUZ IZQUIERDA',22:'CRUZ DERECHA'};"
    + "function padGet(){try{return JSON.parse(re4.getPadInfo());}catch(e){return null;}}"
    + "function padName(c){try{return PADCN[c]||('CÓDIGO '+c);}catch(e){return '?';}}"
    + "function padRows(p){try{var h='';for(var i=0;i<12;i++){var nm;if(p.wait==i){nm='ESPERANDO BOTÓN...';}else if(p.map[i]>=0){nm=padName(p.map[i]);}else{nm='TOCA Y PULSA UN BOTÓN';}h+='<div class=\"btn s\" data-i=\"'+i+'\">'+PADN[i]+' = '+nm+'</div>';}return h;}catch(e){return '';}}"
    + "function padRender(){try{var p=padGet();if(!p)return;var st=document.getElementById('padstat');if(st)st.textContent='MANDO: '+(p.on?'ACTIVO':'NO ACTIVO')+' · '+p.kind+(p.dk?' · DETECTADO: '+p.dev:' · SIN MANDO DETECTADO');var ls=document.getElementById('padlast');if(ls)ls.textContent=p.last||'...';var d=document.getElementById('padmap');if(d&&d.style.display!='none'){var g=d.getAttribute('re4w');if(!g){d.setAttribute('re4w','1');d.onclick=function(ev){try{var t=ev.target;var i=t.getAttribute('data-i');if(i!=null)re4.padWait(i);}catch(e){}};}d.innerHTML=padRows(p);}}catch(e){}}"
    + "function padOnOff(){try{var p=padGet();re4.padToggle(p&&p.on?'0':'1');}catch(e){}}"
    + "function padAuto(k){try{re4.padAuto(k);}catch(e){}}"
    + "function padList(){try{var d=document.getElementById('padmap');if(d){d.style.display=(d.style.display=='none')?'block':'none';}}catch(e){}}"
    + "function padReset(){try{re4.padReset();}catch(e){}}"
    + "var _tl=0;function tamLive(v){var d=Date.now();if(d-_tl<300){return;}_tl=d;try{re4.setScaleQ(String(v));}catch(e){}}"
    + "function tamName(c){c=parseInt(c);if(isNaN(c)||c<0){c=50;}if(c>100){c=100;}var p=c+50;return (c<25?'MUY PEQUEÑO':(c<45?'PEQUEÑO':(c<60?'NORMAL':(c<80?'GRANDE':'MUY GRANDE'))))+' · '+p+'%';}"
    + "function markTam(){try{var nm=''+re4.getSel();var c=parseInt(re4.getScale());if(isNaN(c)||c<0||c>100){c=50;}var s=document.getElementById('ts');if(s){s.value=c;}var t=document.getElementById('tv');if(t){t.textContent=nm+' · '+(c+50)+'%';}window._tsel=nm;}catch(e){}}"
    + "function tamMove(v){try{var nm=''+re4.getSel();var t=document.getElementById('tv');if(t){t.textContent=nm+' · '+(parseInt(v)+50)+'%';}}catch(e){}}"
    + "function doTam(v){try{re4.setScale(''+v);}catch(e){}}"
    + "function tamDef(){try{var s=document.getElementById('ts');if(s){s.value=50;}var t=document.getElementById('tv');if(t){t.textContent=(''+re4.getSel())+' \u00b7 100%';}doTam(50);}catch(e){}}"
    + "function pickBtn(){try{re4.pickMode();}catch(e){}}"
    + "function markSkn(){try{var c=''+re4.getSkin();var b=document.querySelectorAll('#skn .btn.s');for(var i=0;i<b.length;i++){var d=b[i].getAttribute('data-k');if(d!=null){b[i].className='btn s'+(d==c?' cur':'');}}}catch(e){}}"
    + "function pickSkn(k){try{var b=document.querySelectorAll('#skn .btn.s');for(var i=0;i<b.length;i++){var d=b[i].getAttribute('data-k');if(d!=null){b[i].className='btn s'+((''+d)==(''+k)?' cur':'');}}}catch(e){}try{re4.setSkin(''+k);}catch(e){}}"
    + "var _ol=0;function opLive(v){var d=Date.now();if(d-_ol<300){return;}_ol=d;try{re4.setTranspQ(String(v));}catch(e){}}"
    + "function doOp(v){try{re4.setTransp(String(v));}catch(e){}}"
    + "function opTxt(v){v=parseInt(v);if(isNaN(v)||v<0){v=0;}if(v>100){v=100;}if(v<=0){return 'INVISIBLE · 0%';}return 'VISIBLE · '+v+'%';}"
    + "function opMove(v){try{var t=document.getElementById('opv');if(t){t.textContent=opTxt(v);}}catch(e){}}"
    + "function markOp(){try{var c=parseInt(re4.getTransp());if(isNaN(c)||c<0||c>100){c=100;}var s=document.getElementById('ops');if(s){s.value=c;}var t=document.getElementById('opv');if(t){t.textContent=opTxt(c);}}catch(e){}}"
    + "function opDef(){try{var s=document.getElementById('ops');if(s){s.value=100;}opMove(100);opLive(100);doOp(100);}catch(e){}}"
    + "setInterval(function(){try{var s=document.getElementById('pad');if(s&&s.style.display!='none'){padRender();}var tm=document.getElementById('tam');if(tm&&tm.style.display!='none'){var nm=''+re4.getSel();if(window._tsel!==nm){window._tsel=nm;markTam();}}}catch(e){}},400);"
    + "</script></body></html>";

  /**
   * JavascriptInterface methods are called on a WebView thread, not the UI thread, so actions that
   * touch views are posted with runOnUiThread, while getters read preferences or InputOverlay
   * statics directly. Each WebView gets its own instance holding the activity.
   */
  static class Bridge {
    final Activity a;
    Bridge(Activity a) { this.a = a; }
    /**
     * resume, exit, move and setRes pass their work to runnables that keep this Bridge; a failed
     * post is swallowed, so the page gets no error.
     */
    @JavascriptInterface public void resume() { try { a.runOnUiThread(new BridgeResume(this)); } catch (Throwable e) {} }
    @JavascriptInterface public void exit() { try { a.runOnUiThread(new BridgeExit(this)); } catch (Throwable e) {} }
    @JavascriptInterface public void move() { try { a.runOnUiThread(new BridgeMove(this)); } catch (Throwable e) {} }
    @JavascriptInterface public void setRes(String code, String act) { try { a.runOnUiThread(new BridgeSetRes(this, act, code)); } catch (Throwable e) {} }
    // ---- Tamaño de controles (todos o un solo botón) ----
    @JavascriptInterface public void pickMode() { try { a.runOnUiThread(new BridgePickMode(this)); } catch (Throwable e) {} }
    @JavascriptInterface public String getSel() {
      try {
        int sel = InputOverlay.re4Sel;
        if (sel >= 0) {
          switch (sel) {
            case 0: return "BOTÓN A";
            case 1: return "BOTÓN B";
            case 2: return "START";
            case 3: return "BOTÓN X";
            case 4: return "BOTÓN Y";
            case 5: return "BOTÓN Z";
            case 6: return "CRUZ";
            case 10: return "STICK PRINCIPAL";
            case 15: return "STICK C";
            case 20: return "BOTÓN L";
            case 21: return "BOTÓN R";
            default: return "BOTÓN #" + sel;
          }
        }
        return "TODOS";
      } catch (Throwable e) { return "TODOS"; }
    }
    /**
     * Only the exact value -1 reads InputOverlay.a; any other index reads the per-button scale. On
     * failure it returns "50", which the page shows as 100%.
     */
    @JavascriptInterface public String getScale() { try { int sel = InputOverlay.re4Sel; return sel != -1 ? String.valueOf(InputOverlay.re4BtnScale(sel)) : String.valueOf(InputOverlay.a); } catch (Throwable e) { return "50"; } }
    /**
     * The third argument is true for the final value sent on slider release and false for the
     * throttled live updates sent from setScaleQ.
     */
    @JavascriptInterface public void setScale(final String s) { try { a.runOnUiThread(new BridgeScale(this, s, true)); } catch (Throwable e) {} }
    // arrastre en vivo: el JS lo llama como mucho cada 300 ms mientras se mueve la barra
    @JavascriptInterface public void setScaleQ(final String s) { try { a.runOnUiThread(new BridgeScale(this, s, false)); } catch (Throwable e) {} }
    // skin de botones
    @JavascriptInterface public String getSkin() { try { String v = InputOverlay.re4SkinS; return v != null && v.length() != 0 ? v : "ORIGINAL"; } catch (Throwable e) { return "ORIGINAL"; } }
    /**
     * The skin change runs on the UI thread through BridgeSkin; the page has already highlighted
     * the chosen button before calling.
     */
    @JavascriptInterface public void setSkin(final String s) { try { a.runOnUiThread(new BridgeSkin(this, s)); } catch (Throwable e) {} }
    /**
     * Any failure reports "100"; the page's markOp also maps values outside 0 to 100 to 100.
     */
    @JavascriptInterface public String getTransp() { try { return String.valueOf(InputOverlay.re4Op); } catch (Throwable e) { return "100"; } }
    /**
     * As with scale, true marks the value sent on release and false the live updates from
     * setTranspQ.
     */
    @JavascriptInterface public void setTransp(final String s) { try { a.runOnUiThread(new BridgeTransp(this, s, true)); } catch (Throwable e) {} }
    @JavascriptInterface public void setTranspQ(final String s) { try { a.runOnUiThread(new BridgeTransp(this, s, false)); } catch (Throwable e) {} }
    /**
     * 3.0 is the default here and on the page slider, so a fresh install shows NORMAL · 3.0.
     */
    @JavascriptInterface public String getJoy() { try { return String.valueOf(a.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).getFloat("re4JoyGain", 3.0f)); } catch (Throwable e) { return "3.0"; } }
    /**
     * The value is clamped to 0.5..100 before use: "0.2" becomes 0.5 and "250" becomes 100. A
     * non-numeric string throws in parseFloat and nothing changes. The gain goes to InputOverlay
     * first and is then stored in re4cfg.
     */
    @JavascriptInterface public void setJoy(String v) {
      try {
        float g = Float.parseFloat(v);
        if (g < 0.5f) g = 0.5f;
        if (g > 100f) g = 100f;
        InputOverlay.re4SetGain(g);
        SharedPreferences p = a.getSharedPreferences("re4cfg", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit(); e.putFloat("re4JoyGain", g); e.apply();
      } catch (Throwable t) {}
    }
    // ---- Disco: "swap" lo inserta al momento y devuelve el resultado (empieza por "OK" si se insertó);
    // cualquier otro modo reinicia con el disco elegido y devuelve "ERR"
    @JavascriptInterface public String setDisc(final String v, final String mode) {
      // A null mode is not "swap", so it takes the restart branch. Swap runs on this bridge thread
      // and its text goes straight back to the page, which checks for a leading "OK".
      try {
        if ("swap".equals(mode)) return Re4Disc.swap(a, v);
        a.runOnUiThread(new BridgeDiscRestart(this, mode, v));
      } catch (Throwable t) {}
      return "ERR";
    }
    /**
     * Returns the stored "discsel" or "1" when it is empty or cannot be read; the page treats any
     * value other than "2" as disc 1.
     */
    @JavascriptInterface public String getDisc() {
      try {
        String d = a.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).getString("discsel", "1");
        if (d.length() > 0) return d;
      } catch (Throwable e) {}
      return "1";
    }
    // ---- Mapeo de mando Xbox/PS4 por Bluetooth ----
    @JavascriptInterface public String getPadInfo() { try { return Re4Pad.getPadInfo(); } catch (Throwable e) { return "{\"err\":1}"; } }
    /**
     * The pad calls pass the page's strings through to Re4Pad unchanged; exceptions are swallowed,
     * so a failed call leaves the page showing the previous state.
     */
    @JavascriptInterface public void padWait(String i) { try { Re4Pad.padWait(i); } catch (Throwable e) {} }
    @JavascriptInterface public void padAuto(String k) { try { Re4Pad.padAuto(k); } catch (Throwable e) {} }
    @JavascriptInterface public void padReset() { try { Re4Pad.padReset(); } catch (Throwable e) {} }
    @JavascriptInterface public void padToggle(String v) { try { Re4Pad.padToggle(v); } catch (Throwable e) {} }
    /**
     * The order is the stored "rescode", then InternalResolution from GFX.ini, then "-1". The page
     * highlights only codes 0 to 6, and doApplyDis replaces any other value with "0" before
     * restarting.
     */
    @JavascriptInterface public String getRes() {
      try {
        String c = a.getSharedPreferences("re4cfg", Context.MODE_PRIVATE).getString("rescode", "");
        if (c.length() > 0) return c;
      } catch (Throwable e) {}
      String r = nlGet("GFX.ini", "Settings", "InternalResolution", "-1");
      return r == null || r.length() == 0 ? "-1" : r;
    }
    // ---- Encuesta de soporte ----
    @JavascriptInterface public String getDevInfo() { try { return Re4Boot.getDevInfo(); } catch (Throwable e) { return ""; } }
    @JavascriptInterface public String getCpuInfo() { try { return Re4Boot.getCpuInfo(); } catch (Throwable e) { return ""; } }
    /**
     * Survey answers arrive as six strings, and sendSurvey on the static side builds the message
     * from them.
     */
    @JavascriptInterface public void surveySend(String dev, String cpu, String rend, String tex, String aud, String otro) { try { Re4Boot.sendSurvey(dev, cpu, rend, tex, aud, otro); } catch (Throwable e) {} }
    @JavascriptInterface public void surveyOpen() { try { Re4Boot.surveyOpen(); } catch (Throwable e) {} }
    @JavascriptInterface public void surveyClose() { try { Re4Boot.surveyClose(); } catch (Throwable e) {} }
  }

  // ============================================================
  // ENCUESTA DE SOPORTE — pantalla propia: aparece sola la primera vez y
  // vuelve a abrirse desde "SOPORTE" en el menú de pausa.
  // ============================================================
  public static String SURVEY_HTML =
    "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no'>"
    + "<style>@font-face { font-family:'re4f'; src:url('font.ttf'); }"
    + "* { margin:0; padding:0; box-sizing:border-box; -webkit-user-select:none; user-select:none; -webkit-tap-highlight-color:transparent; }"
    + "html,body { width:100%; height:100%; overflow:hidden; }"
    + "body { background:#141210; font-family:'re4f', serif; }"
    + "#bg { position:absolute; left:0; top:0; width:100%; height:100%; background:url('pause_bg.jpg') center center no-repeat; background-size:cover; }"
    + "#veil { position:absolute; left:0; top:0; width:100%; height:100%; background:rgba(0,0,0,0.60); }"
    + "#card { position:absolute; left:50%; top:50%; transform:translate(-50%,-50%); width:90vw; max-width:470px; max-height:94vh; overflow-y:auto; background:rgba(20,18,16,0.95); border:2px solid #C9B27E; border-radius:6px; padding:2.4vh 3.5vw; }"
    + "h1 { color:#F2E6C8; font-size:4.8vh; letter-spacing:0.30em; text-indent:0.30em; text-shadow:0 3px 10px rgba(0,0,0,0.9); font-weight:bold; text-align:center; margin-bottom:1.2vh; }"
    + ".note { color:#D8CBA8; font-size:1.9vh; opacity:0.92; text-align:center; margin:0 auto 1.6vh auto; }"
    + ".q { color:#F2E6C8; font-size:2.2vh; margin:1.7vh 0 0.7vh 0; letter-spacing:0.04em; }"
    + ".svin { -webkit-user-select:text; user-select:text; width:100%; background:rgba(26,21,16,0.86); border:2px solid #C9B27E; border-radius:4px; outline:none; color:#FFE9C9; font-family:'re4f', serif; font-size:2.5vh; padding:1.1vh 2vw; }"
    + "textarea.svin { height:9.5vh; resize:none; }"
    + ".sw { display:flex; width:100%; }"
    + ".sw .btn { flex:1; width:auto; margin:0; }"
    + ".sw .btn:first-child { margin-right:2vw; }"
    + ".btn { display:block; width:100%; margin:1.4vh auto 0 auto; padding:1.7vh 0; background:rgba(26,21,16,0.86); border:2px solid #C9B27E; border-radius:4px; color:#FFE9C9; font-size:3.0vh; letter-spacing:0.20em; text-indent:0.20em; text-shadow:0 2px 6px rgba(0,0,0,0.8); text-align:center; }"
    + ".btn:active { background:rgba(201,178,126,0.38); }"
    + ".btn.s { font-size:2.5vh; padding:1.5vh 0; }"
    + ".btn.cur { background:rgba(201,178,126,0.45); border-color:#FFF3D6; color:#FFFFFF; }"
    + "</style></head><body><div id='bg'></div><div id='veil'></div>"
    + "<div id='card'>"
    + "<h1>SOPORTE</h1>"
    + "<div class='note'>Cuéntanos tu experiencia para mejorar el juego. Tu respuesta se envía por correo a soporte@example.com.</div>"
    + "<div class='q'>\u00bfQu\u00e9 dispositivo est\u00e1s jugando?</div>"
    + "<input class='svin' id='sv_dev'>"
    + "<div class='q'>Procesador:</div>"
    + "<input class='svin' id='sv_cpu'>"
    + "<div class='q'>\u00bfTienes problemas de rendimiento?</div>"
    + "<div class='sw' id='sv_r'><div class='btn s svb' data-s='S\u00ed' onclick=\"svPick('sv_r','S\u00ed')\">S\u00cd</div><div class='btn s svb' data-s='No' onclick=\"svPick('sv_r','No')\">NO</div></div>"
    + "<div class='q'>\u00bfFallo de texturas?</div>"
    + "<div class='sw' id='sv_t'><div class='btn s svb' data-s='S\u00ed' onclick=\"svPick('sv_t','S\u00ed')\">S\u00cd</div><div class='btn s svb' data-s='No' onclick=\"svPick('sv_t','No')\">NO</div></div>"
    + "<div class='q'>\u00bfFallo de audio?</div>"
    + "<div class='sw' id='sv_a'><div class='btn s svb' data-s='S\u00ed' onclick=\"svPick('sv_a','S\u00ed')\">S\u00cd</div><div class='btn s svb' data-s='No' onclick=\"svPick('sv_a','No')\">NO</div></div>"
    + "<div class='q'>Otro problema (rellena esto s\u00f3lo si no sale ninguno de los anteriores):</div>"
    + "<textarea class='svin' id='sv_otro'></textarea>"
    + "<div class='btn' onclick='sendS()'>ENVIAR MI RESPUESTA</div>"
    + "<div class='btn s' onclick='re4.surveyClose()'>CERRAR</div>"
    + "</div>"
    + "<script>"
    + "function svPick(i,v){try{var b=document.querySelectorAll('#'+i+' .svb');for(var k=0;k<b.length;k++){b[k].className='btn s svb'+(b[k].getAttribute('data-s')==v?' cur':'');}}catch(e){}}"
    + "function svVal(i){try{var b=document.querySelectorAll('#'+i+' .svb');for(var k=0;k<b.length;k++){if(b[k].className.indexOf('cur')>=0){return b[k].getAttribute('data-s');}}}catch(e){}return '';}"
    + "function sendS(){try{var d=document.getElementById('sv_dev').value;var c=document.getElementById('sv_cpu').value;var r=svVal('sv_r');var t=svVal('sv_t');var a=svVal('sv_a');var o=document.getElementById('sv_otro').value;if(!r){r='(sin responder)';}if(!t){t='(sin responder)';}if(!a){a='(sin responder)';}if(!o){o='(ninguno)';}re4.surveySend(d,c,r,t,a,o);}catch(e){}}"
    + "function svFill(){try{var d=re4.getDevInfo();var c=re4.getCpuInfo();if(d){document.getElementById('sv_dev').value=d;}if(c){document.getElementById('sv_cpu').value=c;}}catch(e){}}"
    + "setTimeout(svFill,150);"
    + "</script></body></html>";

  /**
   * Runs on the UI thread, posted either by surveyOpen or by the delayed handler in maybeSurvey.
   * It also sets menuShowing, so the PAUSA chip's next tap goes through closeMenu, which hides the
   * survey and resumes the game.
   */
  static class SurveyOpen implements Runnable {
    private final Activity a;
    SurveyOpen(Activity a) { this.a = a; }
    public void run() {
      try {
        // Creates the menu WebView if init never did, so that later chip taps still have a menu to
        // show.
        if (web == null) addWeb(a);
        // A WebView created for another activity instance is replaced, so the survey is attached
        // to the activity now on screen.
        if (webS == null || webS.getContext() != a) addSurveyWeb(a);
        try { NativeLibrary.PauseEmulation(); } catch (Throwable e) {}
        // Focus is requested so the form's text fields can take keyboard input right away.
        try { webS.setVisibility(View.VISIBLE); webS.bringToFront(); webS.requestFocus(); } catch (Throwable e) {}
        try { if (pauseBtn != null) pauseBtn.bringToFront(); } catch (Throwable e) {}
        menuShowing = true;
      } catch (Throwable t) { try { dbg(a,"surveyOpen: "+t); } catch (Throwable e) {} }
    }
  }

  static class SurveyClose implements Runnable {
    private final Activity a;
    SurveyClose(Activity a) { this.a = a; }
    /**
     * This reverses SurveyOpen: it hides the page and the menu it may have been opened from,
     * clears the flag, resumes emulation and restores immersive mode.
     */
    public void run() {
      try {
        hideMenu();
        try { NativeLibrary.UnPauseEmulation(); } catch (Throwable e) {}
        try { immersive(a); } catch (Throwable e) {}
      } catch (Throwable t) {}
    }
  }

  /**
   * Static entry point for the page's CERRAR button; it does nothing before init has set emuAct.
   */
  public static void surveyClose() {
    try { if (emuAct != null) emuAct.runOnUiThread(new SurveyClose(emuAct)); } catch (Throwable e) {}
  }

  /**
   * Static entry point for the SOPORTE button; it does nothing before init has set emuAct.
   */
  public static void surveyOpen() {
    try { if (emuAct != null) emuAct.runOnUiThread(new SurveyOpen(emuAct)); } catch (Throwable e) {}
  }

  // arma el texto de la respuesta y lo pasa a SurveySend en el hilo de UI
  public static void sendSurvey(String dev, String cpu, String rend, String tex, String aud, String otro) {
    // The page has already replaced unanswered yes/no questions with "(sin responder)" and an
    // empty free-text field with "(ninguno)", so every line here has a value. The text is sent on
    // the UI thread through SurveySend.
    try {
      final Activity a = emuAct;
      if (a == null) return;
      final String msg = "Dispositivo: " + dev + "\nProcesador: " + cpu
        + "\nProblemas de rendimiento: " + rend
        + "\nFallo de texturas: " + tex
        + "\nFallo de audio: " + aud
        + "\nOtro problema: " + otro;
      final String text = "Encuesta RE4 Port";
      a.runOnUiThread(new SurveySend(a, text, msg));
    } catch (Throwable t) {}
  }

  // ============================================================
  // Escribe en GFX.ini la resolucion interna elegida y sus ajustes.
  // ============================================================
  static void writeRes(String code) {
    // Re4Tex.apply runs first, and any failure in it is ignored so the resolution keys below are
    // still written.
    try { Re4Tex.apply(); } catch (Throwable e) {}
    // duro: el juego siempre 4:3 (AR 1) y escala 1.34, en cualquier modo
    NativeLibrary.SetConfig("GFX.ini", "Settings", "AspectRatio", "1");
    NativeLibrary.SetConfig("GFX.ini", "Settings", "DisplayScale", "1.34");
    // Codes 5 and 6 both use internal resolution 1 and differ in three keys: 5 sets MaxAnisotropy
    // 1, GPU texture decoding true and EFB access false, while 6 sets 0, false and true.
    if ("5".equals(code) || "6".equals(code)) {
      // 5 = 640x360, 6 = 640x336: resolucion interna 1 con ajustes extra de velocidad
      try {
        // All of these writes share one try, so the first one that throws skips the rest.
        nlSet("GFX.ini", "Settings", "InternalResolution", "1");
        nlSet("GFX.ini", "Settings", "MSAA", "0");
        nlSet("GFX.ini", "Enhancements", "MaxAnisotropy", "5".equals(code) ? "1" : "0");
        nlSet("GFX.ini", "Enhancements", "ForceFiltering", "false");
        nlSet("GFX.ini", "Enhancements", "DisableCopyFilter", "true");
        nlSet("GFX.ini", "Settings", "EnableGPUTextureDecoding", "5".equals(code) ? "true" : "false");
        nlSet("GFX.ini", "Hacks", "EFBAccessEnable", "5".equals(code) ? "false" : "true");
        nlSet("GFX.ini", "Hacks", "DeferEFBCopies", "true");
        nlSet("GFX.ini", "Hacks", "EFBToTextureEnable", "true");
        nlSet("GFX.ini", "Video_Settings", "InternalResolution", "1");
      } catch (Throwable e) {}
      // The return keeps these modes from reaching the generic branch below, which would reset EFB
      // access and GPU decoding.
      return;
    }
    // Other codes are written unchanged: for example, "3" sets InternalResolution 3 in both the
    // Settings and Video_Settings sections.
    try { nlSet("GFX.ini", "Settings", "InternalResolution", code); } catch (Throwable e) {}
    // resto de modos: quita los ajustes extra de un modo anterior
    try {
      // Only GPU texture decoding and EFB access are reset here; the MSAA, anisotropy and filter
      // keys written by codes 5 and 6 keep their values.
      nlSet("GFX.ini", "Video_Settings", "InternalResolution", code);
      nlSet("GFX.ini", "Settings", "EnableGPUTextureDecoding", "false");
      nlSet("GFX.ini", "Hacks", "EFBAccessEnable", "false");
    } catch (Throwable e) {}
  }

  /**
   * The font file is shared with the HTML pages, which load it as font.ttf from the same asset
   * folder.
   */
  private static Typeface getFont(Context ctx) {
    try {
      if (font == null) font = Typeface.createFromAsset(ctx.getAssets(), "re4/font.ttf");
      return font;
    } catch (Throwable e) { font = Typeface.SERIF; return font; }
  }

  /**
   * Both helpers call NativeLibrary by reflection and throw to their callers, which catch the
   * failure.
   */
  private static void pauseEmu() throws Exception { Class.forName("org.dolphinemu.dolphinemu.NativeLibrary").getMethod("PauseEmulation").invoke(null); }
  private static void resumeEmu() throws Exception { Class.forName("org.dolphinemu.dolphinemu.NativeLibrary").getMethod("UnPauseEmulation").invoke(null); }
  /**
   * Calls the public re4Resume on the activity; if the method does not exist, the exception
   * reaches the caller, which ignores it.
   */
  private static void immersive(Activity a) throws Exception { a.getClass().getMethod("re4Resume").invoke(a); }
  /**
   * re4Exit on the activity is preferred; if it is missing or throws, finishAffinity closes every
   * activity in the task.
   */
  static void exitGame(Activity a) throws Exception {
    try { a.getClass().getMethod("re4Exit").invoke(a); }
    catch (Throwable e) { a.finishAffinity(); }
  }

  /**
   * The view becomes the last child of the content root, so it draws above everything added before
   * it. A null layout argument becomes MATCH_PARENT in both directions. Only when the root is
   * missing does addContentView take over, and then with the original argument.
   */
  private static void attachTop(Activity a, View v, ViewGroup.LayoutParams lp) {
    boolean ok = false;
    try {
      ViewGroup root = a.findViewById(android.R.id.content);
      if (root != null) { if (lp == null) lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); root.addView(v, root.getChildCount(), lp); ok = true; }
    } catch (Throwable e) {}
    if (!ok) { try { a.addContentView(v, lp); } catch (Throwable e2) {} }
  }

  /**
   * A square empty view dp by dp in size; in the vertical fallback box it serves as vertical space
   * between rows.
   */
  private static View spacer(Context ctx, float dp) {
    View v = new View(ctx);
    v.setLayoutParams(new ViewGroup.LayoutParams(dp(ctx, dp), dp(ctx, dp)));
    return v;
  }

  private static ViewGroup.LayoutParams mkWrap() {
    return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5 px.
   */
  static int dp(Context c, float dp) {
    return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
  }

  // icono de engranaje del boton PAUSA, sólo si hay un skin de botones guardado; si no, null
  private static Drawable re4PillIcon(Activity a) {
    // Reads "re4SkinBtn" from the default shared preferences, not from "re4cfg". getIdentifier
    // returns 0 when the drawable is missing, which also gives null.
    try {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
      if (sp.getString("re4SkinBtn", "").length() != 0) {
        Resources r = a.getResources();
        int id = r.getIdentifier("re4_pill_gear", "drawable", a.getPackageName());
        if (id != 0) return r.getDrawable(id);
      }
    } catch (Throwable e) {}
    return null;
  }

  // Log de diagnostico a archivo en /sdcard/Android/data/.../files/re4_debug.txt (se borra al pasar de 64 KB)
  static void dbg(Context c, String msg) {
    // The file is checked before opening: once it exceeds 65536 bytes it is deleted, so the next
    // line starts a new file. Each call opens, appends one timestamped line and closes; with no
    // external directory nothing is logged.
    FileOutputStream fos = null;
    try {
      File d = c.getExternalFilesDir(null);
      if (d == null) return;
      File f = new File(d, "re4_debug.txt");
      if (f.length() > 65536) f.delete();
      fos = new FileOutputStream(f, true);
      String ts = new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date());
      fos.write((ts + " " + msg + "\n").getBytes("UTF-8"));
      fos.flush();
    } catch (Throwable e) {}
    finally { try { if (fos != null) fos.close(); } catch (Throwable e) {} }
  }
  // ============================================================
  // WEBVIEW de la encuesta de soporte (oculto hasta que se abre).
  // ============================================================
  public static void addSurveyWeb(final Activity a) {
    // Unlike the menu, this page has an opaque background and only the "re4" bridge, with no
    // "re4x".
    WebView w = new WebView(a);
    try { w.setBackgroundColor(0xFF141210); } catch (Throwable e) {}
    try { w.setOverScrollMode(View.OVER_SCROLL_NEVER); } catch (Throwable e) {}
    try { w.setVerticalScrollBarEnabled(false); w.setHorizontalScrollBarEnabled(false); w.setHapticFeedbackEnabled(false); } catch (Throwable e) {}
    try {
      WebSettings s = w.getSettings();
      s.setJavaScriptEnabled(true);
      s.setAllowFileAccess(true);
      s.setLoadsImagesAutomatically(true);
    } catch (Throwable e) {}
    try { w.addJavascriptInterface(new Bridge(a), "re4"); } catch (Throwable e) {}
    try {
      w.loadDataWithBaseURL("file:///android_asset/re4/", SURVEY_HTML, "text/html", "utf-8", null);
    } catch (Throwable e) {}
    // Kept hidden until SurveyOpen shows and raises it.
    w.setVisibility(View.INVISIBLE);
    attachTop(a, w, null);
    webS = w;
  }

  // abre la encuesta de soporte una sola vez (queda marcado "surv" en re4cfg)
  public static void maybeSurvey(Activity a) {
    // "surv" is stored before the survey is shown, so it opens automatically at most once even if
    // showing it fails.
    try {
      SharedPreferences p = a.getSharedPreferences("re4cfg", Context.MODE_PRIVATE);
      SharedPreferences.Editor e = p.edit();
      if (!"1".equals(p.getString("surv", ""))) {
        e.putString("surv", "1");
        e.apply();
        // The 1500 ms delay on the main looper gives init's views time to be attached before
        // SurveyOpen looks for them.
        new Handler(Looper.getMainLooper()).postDelayed(new SurveyOpen(a), 1500);
      }
    } catch (Throwable t) {}
  }

  /**
   * Only the HTML menu changes, to GONE; menuShowing and the emulation state are left as they
   * were.
   */
  public static void re4HideMenu() {
    try { if (web != null) web.setVisibility(View.GONE); } catch (Throwable t) {}
  }

  /**
   * Shows and raises the HTML menu without pausing emulation or setting menuShowing.
   */
  public static void re4ShowMenu() {
    try { if (web != null) { web.setVisibility(View.VISIBLE); web.bringToFront(); } } catch (Throwable t) {}
  }

}
