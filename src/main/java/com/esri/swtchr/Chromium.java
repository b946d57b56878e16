/*
 * Hosts a native Chromium browser inside an SWT composite and implements IBrowser by passing each
 * call to a native method, together with the browser handle kept in instance. Loading the class
 * loads the native libraries. initialize has to run once before any browser is constructed, and
 * shutdown ends the native runtime for good, after which checkShutdown makes further use throw.
 * Native code calls back through the on_* methods; each runs its work through ExecDomain.SWT and
 * hands any result back through a one-element array. In off-screen mode ChromiumCompositeOSR
 * paints frames from on_osr_paint onto a canvas and sends focus, key and mouse input to native
 * code; otherwise the browser is created against the composite's native handle and resized with
 * it.
 */
package com.esri.swtchr;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.corebounce.rcp.Log;
import org.corebounce.rcp.PluginUtilities;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.Version;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.AuthenticationEvent;
import org.eclipse.swt.browser.AuthenticationListener;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Each instance owns one native browser, identified by the handle in instance. That handle is 0
 * before creation and after dispose or on_window_close, and each per-browser native call passes
 * it.
 */
@SuppressWarnings("restriction")
final class Chromium implements IBrowser {

    /**
     * Static fields are set in textual order, so LOG, OSR_ENABLED and STARTUP_ERROR_MSG exist
     * before the library-loading block runs. Activator.getDefault() must therefore already return
     * the plug-in when this class is first touched.
     */
    private static final Log LOG = Activator.getDefault().log;

    static final String FLAG_DISABLE_CHROMIUM = "disablechromium";
    /**
     * The integer value of this property becomes the remote debugging port handed to
     * browser_initialize; see getRemoteDebuggingPort.
     */
    static final String FLAG_DEBUGGING_PORT = "chromium_debugging_port";
    /**
     * Any value at all for this property, even an empty one, turns on off-screen rendering; see
     * isOSREnabled.
     */
    static final String FLAG_ENABLE_OSR = "chromium_enable_osr";

    /**
     * Computed once when the class loads. initialize and on_osr_paint use this cached value, so
     * changing the property later does not affect them.
     */
    private static final boolean OSR_ENABLED = isOSREnabled();
    /**
     * With DEBUG false, debug_log writes nothing, though each call still builds its message
     * string.
     */
    private static final boolean DEBUG = false;
    /**
     * Built once at class load from the configuration location. initialize throws it as a
     * RuntimeException on every startup failure path.
     */
    private static final String STARTUP_ERROR_MSG = "Failed to initialize Chromium browser, see chromium.log at "
            + Platform.getConfigurationLocation().getURL().getPath();
    /**
     * Target of the synchronous POST in the JavaScript stubs that updateFunction injects. A stub
     * treats status 200 with a non-empty body as a return value.
     */
    private static final String XHR_URL = "https://swtchr/callback";

    static {

        // System.loadLibrary resolves each name against java.library.path and throws
        // UnsatisfiedLinkError if the library is missing. That error fails initialization of the
        // whole class, and later uses of the class then fail as well. On macOS and unknown systems
        // nothing is loaded here.
        switch (Version.getOS()) {
        case LINUX:
            System.loadLibrary("com_esri_swtchr");
            break;

        case WINDOWS:
            System.loadLibrary("Release/chrome_elf");
            System.loadLibrary("Release/libcef");
            System.loadLibrary("com_esri_swtchr");
            break;

        default:
            break;
        }

    }

    /**
     * Pairs a JavaScript-callable function with the InvocationType that on_function_call uses to
     * decide where to run it.
     */
    private static final class Function {
        final IBrowser.IFunctionCallback function;
        final InvocationType type;

        Function(final IBrowser.IFunctionCallback function, final InvocationType type) {
            this.function = function;
            this.type = type;
        }
    }

    /**
     * Pairs an evaluation callback with its InvocationType. The object is handed to
     * browser_evaluate and comes back unchanged as the first argument of on_evaluation_result,
     * which dispatches on its type.
     */
    private static final class Callback {
        final IBrowser.IEvaluationCallback callback;
        final InvocationType type;

        Callback(final IBrowser.IEvaluationCallback callback, final InvocationType type) {
            this.callback = callback;
            this.type = type;
        }
    }

    /**
     * Base host for the native browser. It records its own native handle for browser_create,
     * closes the native browser when it is disposed, and on Linux and Windows keeps the native
     * view sized to the composite.
     */
    private class ChromiumComposite extends Composite {

        /**
         * Read once in the constructor and never refreshed. It is 0 on macOS, on unknown systems,
         * and when reflection fails; it is passed to browser_create and browser_resize.
         */
        final long hwnd;

        public ChromiumComposite(final Composite parent, final int style) {
            super(parent, style);

            hwnd = getSwtHandle();
            // Runs during SWT disposal, whether it comes from Chromium.dispose or from disposing a
            // parent. isDisposed here is the composite's own Widget method, not Chromium's.
            // browser_close receives whatever handle instance still holds, which is why
            // Chromium.dispose clears instance only after disposing the composite.
            addDisposeListener(new DisposeListener() {

                @Override
                public void widgetDisposed(final DisposeEvent e) {
                    if (!isDisposed()) {
                        debug_log("widget_disposed: " + url);
                        browser_close(instance.get(), true);
                    } else
                        debug_log("widget_dispose: ignored (browser already disposed)");
                }
            });

            // Resize events are forwarded only on Linux and Windows. controlMoved is empty, so
            // only size changes reach native code.
            switch (Version.getOS()) {
            case LINUX:
            case WINDOWS:
                addControlListener(new ControlListener() {

                    @Override
                    public void controlResized(final ControlEvent e) {
                        // Each resize sends the composite's current width and height along with
                        // the handle captured at construction.
                        browser_resize(instance.get(), hwnd, getSize().x, getSize().y);
                    }

                    @Override
                    public void controlMoved(final ControlEvent e) {

                    }
                });
                break;

            default:
                break;
            }

        }

        // reads the native window handle of this widget
        private final long getSwtHandle() {
            // The handle field is declared on Widget in the Linux SWT and on Control in the
            // Windows SWT, and it is an int or a long depending on the SWT build; an int is
            // widened to long. On macOS and unknown systems the switch falls through to return 0.
            // Any reflection exception prints its stack trace and also yields 0.
            try {
                Field field;
                switch (Version.getOS()) {
                case LINUX:
                    field = Widget.class.getDeclaredField("handle");
                    if (field.get(this) instanceof Long)
                        return (long) field.get(this);
                    else
                        return (int) field.get(this);
                case MACOSX:
                    break;
                case UNKNOWN:
                    break;
                case WINDOWS:
                    field = Control.class.getDeclaredField("handle");
                    if (field.get(this) instanceof Long)
                        return (long) field.get(this);
                    else
                        return (int) field.get(this);
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        /**
         * Widens Widget's protected checkWidget to public so the enclosing Chromium.checkWidget
         * can call it. SWT's check throws an SWTException when it is called off the widget's
         * thread or after disposal.
         */
        @Override
        public final void checkWidget() {
            super.checkWidget();
        }

        /**
         * The base version ignores frames; only ChromiumCompositeOSR draws what on_osr_paint
         * delivers.
         */
        void update(final ImageData data) {

        }
    }

    /**
     * Off-screen variant. Native code renders into pixel buffers that on_osr_paint hands to
     * update, and a single child Canvas paints the latest frame. The canvas also turns SWT focus,
     * key and mouse events into browser_osr_send_* calls.
     */
    private final class ChromiumCompositeOSR extends ChromiumComposite {

        /**
         * Latest frame not yet turned into an Image. update sets it and the next paint consumes
         * it, setting it back to null.
         */
        ImageData imageData;
        /**
         * Image currently on screen. It is replaced, and the old one disposed, on each new frame,
         * and the last one is disposed when the composite is disposed.
         */
        Image image;

        public ChromiumCompositeOSR(final Composite parent, final int style) {
            super(parent, style);

            addDisposeListener(new DisposeListener() {

                @Override
                public void widgetDisposed(final DisposeEvent e) {
                    if (image != null)
                        image.dispose();
                }
            });

            // FillLayout makes the canvas, the only child, cover the whole composite, so the mouse
            // coordinates sent below span the full browser area.
            setLayout(new FillLayout(SWT.HORIZONTAL));
            // canvas is assigned only after super() has returned. The overrides of
            // addFocusListener and addKeyListener below use it, so the superclass constructor must
            // not call them or it would hit a null canvas.
            canvas = new Canvas(this, SWT.NONE);
            canvas.addPaintListener(new PaintListener() {

                @Override
                public void paintControl(final PaintEvent e) {
                    // Converts a pending frame once: the previous Image is disposed, the new one
                    // is built and imageData is cleared. Repaints with no new frame then reuse the
                    // cached image instead of rebuilding it.
                    if (imageData != null) {
                        if (image != null)
                            image.dispose();
                        image = new Image(e.display, imageData);
                        imageData = null;
                    }
                    if (image != null)
                        e.gc.drawImage(image, 0, 0);
                }
            });

            canvas.addFocusListener(new FocusListener() {

                @Override
                public void focusLost(final FocusEvent e) {
                    // Canvas focus changes are passed to native code as focused false or true.
                    browser_osr_send_focus_event(instance.get(), false);
                }

                @Override
                public void focusGained(final FocusEvent e) {
                    browser_osr_send_focus_event(instance.get(), true);
                }
            });

            canvas.addKeyListener(new KeyListener() {

                @Override
                public void keyReleased(final KeyEvent e) {
                    // Only keys that isChar rejects produce a KEYUP. A key that isChar accepts
                    // sends just a CHAR event at press and nothing at release.
                    if (!ChromiumEventMapper.CefKeyEvent.isChar(e)) {
                        int type;
                        final int modifiers = ChromiumEventMapper.CefKeyEvent.mapModifiers(e);
                        final int windowsKeyCode = ChromiumEventMapper.CefKeyEvent.mapKeyCode(e);
                        final boolean isSystemKey = false;
                        final int character = 0x0;
                        final int unmodifiedCharacter = 0x0;
                        type = ChromiumEventMapper.CefKeyEvent.KEYEVENT_KEYUP;

                        debug_log("key raw up: " + String.format("0x%08x", (int) e.character) + ' '
                                + String.format("0x%08x", e.keyCode));

                        // For a key-up the native key code, character and unmodified character are
                        // all 0. Only the mapped key code and the modifiers carry information.
                        browser_osr_send_key_event(instance.get(), type, modifiers, windowsKeyCode, 0x0, isSystemKey,
                                character, unmodifiedCharacter);
                    }
                }

                @Override
                public void keyPressed(final KeyEvent e) {
                    int type;
                    final boolean isSystemKey = false;

                    // A key that isChar accepts becomes one CHAR event. Its key code, native key
                    // code, character and unmodified character are all e.character: typing 'a'
                    // (0x61) sends 0x61 in each of those four slots, plus the mapped modifiers.
                    if (ChromiumEventMapper.CefKeyEvent.isChar(e)) {
                        final int windowsKeyCode;
                        final int character;
                        final int unmodifiedCharacter;
                        type = ChromiumEventMapper.CefKeyEvent.KEYEVENT_CHAR;

                        final int modifiers = ChromiumEventMapper.CefKeyEvent.mapModifiers(e);

                        character = e.character;
                        unmodifiedCharacter = e.character;
                        windowsKeyCode = character;

                        debug_log("key char: " + String.format("0x%08x", (int) e.character) + ' '
                                + String.format("0x%08x", e.keyCode));

                        browser_osr_send_key_event(instance.get(), type, modifiers, windowsKeyCode, character,
                                isSystemKey, character, unmodifiedCharacter);
                    } else {
                        final int windowsKeyCode;
                        final int nativeKeyCode = 0;
                        final int character = 0x0, unmodifiedCharacter = 0x0;
                        // Other keys become RAWKEYDOWN with the Windows key code from
                        // ChromiumEventMapper and no character; nativeKeyCode stays 0.
                        type = ChromiumEventMapper.CefKeyEvent.KEYEVENT_RAWKEYDOWN;

                        final int modifiers = ChromiumEventMapper.CefKeyEvent.mapModifiers(e);
                        windowsKeyCode = ChromiumEventMapper.CefKeyEvent.mapKeyCode(e);

                        debug_log("key raw dn: " + String.format("0x%08x", (int) e.character) + ' '
                                + String.format("0x%08x", e.keyCode));

                        browser_osr_send_key_event(instance.get(), type, modifiers, windowsKeyCode, nativeKeyCode,
                                isSystemKey, character, unmodifiedCharacter);
                    }
                }
            });

            // SWT numbers mouse buttons from 1 and the value sent is button minus 1, so SWT button
            // 1 goes out as 0 and button 3 as 2. e.count is passed as the click count, so the
            // second press of a double click arrives with count 2.
            canvas.addMouseListener(new MouseListener() {

                // Values for the mouseUp argument of browser_osr_send_mouse_click_event: true for
                // a release, false for a press.
                final static boolean UP = true;
                final static boolean DOWN = false;

                @Override
                public void mouseUp(final MouseEvent e) {
                    browser_osr_send_mouse_click_event(instance.get(), e.x, e.y,
                            ChromiumEventMapper.CefMouseEvent.mapModifiers(e), e.button - 1, UP, e.count);

                }

                @Override
                public void mouseDown(final MouseEvent e) {
                    browser_osr_send_mouse_click_event(instance.get(), e.x, e.y,
                            ChromiumEventMapper.CefMouseEvent.mapModifiers(e), e.button - 1, DOWN, e.count);
                }

                // Left empty: double clicks reach native code only through the click count carried
                // by mouseDown and mouseUp.
                @Override
                public void mouseDoubleClick(final MouseEvent e) {

                }
            });

            canvas.addMouseMoveListener(new MouseMoveListener() {

                @Override
                public void mouseMove(final MouseEvent e) {
                    // Every move is sent with mouseLeave false, and this class registers no
                    // mouse-exit handler, so no leave is reported from here.
                    browser_osr_send_mouse_move_event(instance.get(), e.x, e.y,
                            ChromiumEventMapper.CefMouseEvent.mapModifiers(e), false);
                }
            });

            canvas.addMouseWheelListener(new MouseWheelListener() {

                private final int multiplier = Version.getOS() == Version.OS.WINDOWS ? 120 : 120;

                @Override
                public void mouseScrolled(final MouseEvent e) {
                    // Only vertical scrolling is sent. deltaX is 0 and deltaY is e.count times the
                    // multiplier, so e.count 3 becomes 360 and -1 becomes -120.
                    browser_osr_send_mouse_wheel_event(instance.get(), e.x, e.y,
                            ChromiumEventMapper.CefMouseEvent.mapModifiers(e), 0, e.count * multiplier);
                }
            });
        }

        /**
         * The composite's sole child; update redraws it through getChildren()[0].
         */
        private Canvas canvas;

        @Override
        void update(final ImageData imageData) {
            if (isDisposed())
                return;
            this.imageData = imageData;
            getChildren()[0].redraw();
        }

        /**
         * Focus and key listeners added to the composite are attached to the canvas instead. The
         * canvas is the control whose focus and key events drive the browser in this mode, so
         * callers see those same events.
         */
        @Override
        public void addFocusListener(final FocusListener listener) {
            canvas.addFocusListener(listener);
        }

        @Override
        public void addKeyListener(final KeyListener listener) {
            canvas.addKeyListener(listener);
        }
    }

    /**
     * Starts the native runtime once per process. A call after shutdown throws
     * IllegalStateException, and a second call returns at once. INITIALIZED stays true even if the
     * first attempt threw, so calling again does not retry a failed start.
     */
    static void initialize() throws IOException {
        checkShutdown();
        if (INITIALIZED.getAndSet(true)) {
            debug_log("initialize (ignored)");
            return;
        }

        debug_log("initialize: osr=" + OSR_ENABLED);

        // The port is 0 when the property is missing or not an integer. It is passed to
        // browser_initialize whatever its value, and only a positive port is logged.
        final int port = getRemoteDebuggingPort();
        if (port > 0)
            LOG.info("Enabling Chromium debugging on port " + port);

        // The cache lives in a browserCache folder under the plug-in configuration area.
        // getFragmentFile throws if the companion files cannot be found, before any native call is
        // made.
        final File cacheDir = new File(PluginUtilities.getConfigurationArea(), "browserCache");
        final File fragmentDir = getFragmentFile();
        final String locale = mapLocale();
        final String _fragmentDir = fragmentDir.getAbsolutePath();
        final String _cacheDir = cacheDir.getAbsolutePath();
        if (Version.getOS() == Version.OS.LINUX) { // on Linux, Chromium lives in its own life cycle thread
            // The latch lets the caller wait for the life cycle thread's startup result. started
            // tells success from failure, because the latch is counted down in either case.
            final CountDownLatch waitForStartup = new CountDownLatch(1);
            final AtomicBoolean started = new AtomicBoolean();

            // The scheduled task initializes Chromium and then stays blocked on waitForShutDown,
            // so browser_shutdown later runs on the same thread that called browser_initialize.
            ExecDomain.THREAD.schedule(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (!browser_initialize(locale, _fragmentDir, _cacheDir, OSR_ENABLED, port))
                            throw new RuntimeException(STARTUP_ERROR_MSG);
                        started.set(true);
                        debug_log("Initialization done");
                    } finally {
                        waitForStartup.countDown();
                    }

                    try {
                        // Blocks until shutdown counts the latch down. If the wait is interrupted,
                        // this is only logged and browser_shutdown is skipped.
                        waitForShutDown.await();
                        browser_shutdown();
                        debug_log("Shutdown done.");
                    } catch (final InterruptedException ex) {
                        debug_log("Exception in Chromium life cycle thread while waiting for shutdown: "
                                + ex.getMessage());
                    }
                }
            }, Exec.ASYNC);

            try {
                // A failed start, no answer within 10 seconds, or an interrupt, is reported as a
                // startup failure.
                if (!waitForStartup.await(10, TimeUnit.SECONDS) || !started.get())
                    throw new RuntimeException(STARTUP_ERROR_MSG);
            } catch (final InterruptedException ex) {
                throw new RuntimeException(STARTUP_ERROR_MSG);
            }
        } else {
            // On other systems browser_initialize runs directly on the caller's thread after
            // EXE.checkSWTThread. A false result becomes the same startup RuntimeException.
            EXE.checkSWTThread();
            if (!browser_initialize(locale, _fragmentDir, _cacheDir, OSR_ENABLED, port))
                throw new RuntimeException(STARTUP_ERROR_MSG);
        }

    }

    /**
     * Returns the canonical folder holding the native companion files, found through the
     * resources.pak entry of this class's bundle. It throws RuntimeException when the entry is
     * missing or the folder is not an existing directory.
     */
    private static File getFragmentFile() throws IOException {
        final Bundle myBundle = FrameworkUtil.getBundle(Chromium.class);
        debug_log("myBundle: " + myBundle);
        final Path sentinelPath = Version.getOS() == Version.OS.WINDOWS ? new Path("Release/resources.pak")
                : new Path("resources.pak");

        debug_log("sentinelPath: " + sentinelPath);

        // FileLocator.find returns null when the bundle has no such entry, which is checked just
        // below.
        final URL sentinelBundleUrl = FileLocator.find(myBundle, sentinelPath);

        debug_log("sentinelBundleUrl: " + sentinelBundleUrl);

        if (sentinelBundleUrl == null) {
            throw new RuntimeException("Unable to locate chromium companion files.");
        }

        // toFileURL turns the bundle URL into a file: URL, extracting the entry to a local cache
        // when the bundle is not unpacked. That way getFile below yields a real filesystem path.
        final URL sentinelFileUrl = FileLocator.toFileURL(sentinelBundleUrl);

        debug_log("sentinelFileUrl: " + sentinelFileUrl);
        final File sentinelFile = new File(sentinelFileUrl.getFile());

        // On Windows the sentinel sits inside Release, so the folder is its grandparent:
        // .../fragment/Release/resources.pak gives .../fragment. Elsewhere the parent is used, so
        // .../fragment/resources.pak gives the same .../fragment.
        final File fragmentDir = (Version.getOS() == Version.OS.WINDOWS ? sentinelFile.getParentFile().getParentFile()
                : sentinelFile.getParentFile()).getCanonicalFile();

        debug_log("fragmentDir: " + fragmentDir);

        if (!(fragmentDir.exists() && fragmentDir.isDirectory()))
            throw new RuntimeException("Unable to access chromium companion files.");
        return fragmentDir;

    }

    /**
     * Ends the native runtime at most once, and only if initialize ran. Afterwards checkShutdown
     * makes initialize, the constructor and every checkWidget-guarded method throw
     * IllegalStateException. waitForShutDown is a single latch, so there is no second life cycle.
     */
    static void shutdown() {

        if (!INITIALIZED.get()) {
            debug_log("Chromium was never initialized, ignoring shutdown.");
            return;
        }

        if (!SHUTDOWN.getAndSet(true)) {
            debug_log("calling shutdown");

            if (Version.getOS() == Version.OS.LINUX) {
                // On Linux this only releases the life cycle thread, which calls browser_shutdown
                // itself. shutdown returns without waiting for that to finish.
                waitForShutDown.countDown();
            } else {
                // Elsewhere the native shutdown runs synchronously here, after the thread check.
                EXE.checkSWTThread();
                browser_shutdown();
                debug_log("browser_shutdown downcall returned");
            }
        } else
            debug_log("shutdown (ignored)");
    }

    /**
     * A missing property makes parseInt throw on null, and any non-number throws too; both give 0.
     * "8000" gives 8000, and "-5" gives -5, which initialize passes on without logging.
     */
    static int getRemoteDebuggingPort() {
        try {
            return Integer.parseInt(System.getProperty(FLAG_DEBUGGING_PORT));
        } catch (final Throwable t) {
            return 0;
        }
    }

    /**
     * True on Linux regardless of the property. Elsewhere it is true when the property has any
     * value, even "false". The constructor calls this again rather than using OSR_ENABLED.
     */
    private static boolean isOSREnabled() {
        if (System.getProperty(FLAG_ENABLE_OSR) != null || Version.getOS() == Version.OS.LINUX)
            return true;
        else
            return false;

    }

    private static void debug_log(final String msg) {

        if (DEBUG)
            LOG.info("Chromium: " + msg);

    }

    /**
     * Process-wide one-way flags set with getAndSet, so among concurrent callers of initialize or
     * shutdown only one sees the old false value and proceeds.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    private static final AtomicBoolean SHUTDOWN = new AtomicBoolean();

    /**
     * Counted down once, by shutdown on Linux, to let the life cycle thread call browser_shutdown.
     * It is assigned only here, so the native runtime has a single life cycle per process.
     */
    private static CountDownLatch waitForShutDown = new CountDownLatch(1);

    /**
     * Eclipse ListenerList compares listeners with equals by default, so adding one already
     * present has no effect. Iteration in the on_* callbacks runs over a snapshot, so listeners
     * may add or remove listeners while being notified.
     */
    private final ListenerList<AuthenticationListener> authenticationListeners = new ListenerList<>();
    private final ListenerList<CloseWindowListener> closeWindowListeners = new ListenerList<>();
    private final ListenerList<LocationListener> locationListeners = new ListenerList<>();
    private final ListenerList<IPopupListener> popupListeners = new ListenerList<>();
    private final ListenerList<ProgressListener> progressListeners = new ListenerList<>();
    private final ListenerList<StatusTextListener> statusTextListeners = new ListenerList<>();
    private final ListenerList<TitleListener> titleListeners = new ListenerList<>();

    /**
     * Native browser handle, 0 when there is none. It is atomic because on Linux on_after_created
     * sets it while the constructor polls it.
     */
    private final AtomicLong instance = new AtomicLong();
    /**
     * Registered JavaScript-callable functions by name. on_window_close clears them, and
     * updateFunctions re-injects them into each newly loaded page.
     */
    private final Map<String, Function> functions = new HashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();

    private ChromiumComposite composite;
    /**
     * Last URL requested through setUrl or reported by on_url_change after a load; on_window_close
     * sets it to the empty string.
     */
    private String url;

    Chromium(final Composite parent, final int style, final String url) {
        // With this feature, JSON arrays read as Object become Object[] rather than List. This
        // applies both to evaluation results and to nested arrays among function arguments.
        mapper.enable(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY);
        // The composite type follows isOSREnabled as read at this moment. Both variants capture
        // their native handle in their constructor, before browser_create needs it.
        composite = (isOSREnabled() ? new ChromiumCompositeOSR(parent, style)
                : new ChromiumComposite(parent, style));
        this.url = url;

        debug_log("new browser: " + url);

        checkShutdown();
        // The control focused before creation is remembered so focus can be handed back to it once
        // the native browser exists.
        final Control focused = composite.getDisplay().getFocusControl();

        if (Version.getOS() == Version.OS.LINUX) { // instance is delivered asynchronously via on_after_created
            // On Linux the return value of browser_create is not used; the handle arrives through
            // on_after_created. Pending SWT events are therefore processed for up to 5 seconds
            // until instance becomes non-zero.
            browser_create(composite.hwnd, url);

            final long until = System.currentTimeMillis() + 5000;
            while (instance.get() == 0 && System.currentTimeMillis() < until) {
                SWTUtilities.processPendingEvents(Display.getCurrent());
            }
        } else
            instance.set(browser_create(composite.hwnd, url));

        // Both the Linux timeout and a 0 return elsewhere end in this exception. The composite
        // created above is left in place.
        if (instance.get() == 0)
            throw new RuntimeException("Failed to create Chromium instance.");

        if (focused != null && !focused.isDisposed())
            focused.setFocus();
    }

    @Override
    public void dispose() {
        // A second call, or a call after on_window_close cleared the composite, only logs and
        // returns.
        if (isDisposed()) {
            debug_log("dispose: already disposed. ignoring");
            return;
        }

        debug_log("dispose: " + url);
        checkWidget();
        // Disposing the composite fires its dispose listener, which calls browser_close with the
        // handle still in instance. Only then is instance cleared; in the reverse order
        // browser_close would receive 0.
        composite.dispose();
        composite = null;
        instance.set(0);
    }

    @Override
    public void refresh() {
        debug_log("refresh: " + url);
        // checkWidget throws before any native call when the runtime is shut down, the widget is
        // disposed, or the call comes from the wrong thread.
        checkWidget();
        browser_reload(instance.get());
    }

    @Override
    public void stop() {
        debug_log("stop: " + url);
        checkWidget();
        browser_stop(instance.get());
    }

    @Override
    public String getUrl() {
        // Returns the cached URL without a widget check, so it also answers after dispose. It does
        // not ask native code for the current address.
        debug_log("get url: " + url);
        return url;
    }

    @Override
    public boolean setUrl(final String url) {
        // The one-argument form is a plain navigation with no POST body and no extra headers.
        checkWidget();
        return setUrl(url, null, null);
    }

    @Override
    public boolean setUrl(final String url, final String postData, final String[] headers) {
        debug_log("set url: " + url + " " + postData + " " + Arrays.toString(headers));
        checkWidget();
        // The cached URL is updated before navigating and stays updated even when browser_set_url
        // returns false.
        this.url = url;
        return browser_set_url(instance.get(), url, postData, headers);
    }

    @Override
    public String getText() {
        debug_log("get text: " + url);
        checkWidget();
        return browser_get_html(instance.get());
    }

    @Override
    public boolean setText(final String html) {
        debug_log("set text: " + url + " " + html);
        checkWidget();
        return browser_set_html(instance.get(), html);
    }

    @Override
    public boolean back() {
        debug_log("back: " + url);
        checkWidget();
        return browser_back(instance.get());
    }

    @Override
    public boolean isBackEnabled() {
        debug_log("back enabled: " + url);
        checkWidget();
        return browser_back_enabled(instance.get());
    }

    @Override
    public boolean forward() {
        debug_log("forward: " + url);
        checkWidget();
        return browser_forward(instance.get());
    }

    @Override
    public boolean isForwardEnabled() {
        debug_log("forward enabled: " + url);
        checkWidget();
        return browser_forward_enabled(instance.get());
    }

    @Override
    public boolean execute(final String script) {
        debug_log("execute javascript: " + url + " " + script);
        checkWidget();
        return browser_execute(instance.get(), script);
    }

    @Override
    public boolean evaluate(final String script, final IEvaluationCallback callback) {
        // Defaults to CURRENT_THREAD, so the callback runs directly inside on_evaluation_result's
        // scheduled runnable.
        return evaluate(script, InvocationType.CURRENT_THREAD, callback);
    }

    @Override
    public boolean evaluate(final String script, final InvocationType type, final IEvaluationCallback callback) {
        debug_log("evaluate javascript: " + url + " " + type + " " + script);
        checkWidget();
        // The result is not returned here. Native code later calls on_evaluation_result with this
        // same Callback object; the boolean returned is browser_evaluate's own.
        return browser_evaluate(instance.get(), new Callback(callback, type), script);

    }

    @Override
    public void registerFunction(final String name, final IFunctionCallback callback) {
        registerFunction(name, InvocationType.CURRENT_THREAD, callback);
    }

    @Override
    public void registerFunction(final String name, final InvocationType type, final IFunctionCallback callback) {
        debug_log("register function: " + name);
        // SWT_ASYNC is refused because the JavaScript stub waits synchronously for a return value,
        // and on_function_call has no branch that could deliver one later.
        if (type == InvocationType.SWT_ASYNC)
            throw new IllegalArgumentException("async invocation type not supported for function calls");
        // Names are unique per browser, and no widget check comes before this point. The entry is
        // stored before injection, so it stays registered even if execute throws from checkWidget.
        if (functions.containsKey(name))
            throw new IllegalArgumentException("function '" + name + "' already registered");
        functions.put(name, new Function(callback, type));
        // Defines the stub in the current page right away; later pages get it again from
        // updateFunctions.
        updateFunction(name);
    }

    @Override
    public void addAuthenticationListener(final AuthenticationListener listener) {
        debug_log("add authentication listener: " + url);
        checkWidget();
        // SWT.error with ERROR_NULL_ARGUMENT throws IllegalArgumentException, so null is rejected
        // after the widget check. Every add and remove method below follows the same pattern.
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        authenticationListeners.add(listener);
    }

    @Override
    public void removeAuthenticationListener(final AuthenticationListener listener) {
        debug_log("remove authentication listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        authenticationListeners.remove(listener);
    }

    @Override
    public void addCloseWindowListener(final CloseWindowListener listener) {
        debug_log("add close window listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        closeWindowListeners.add(listener);
    }

    @Override
    public void removeCloseWindowListener(final CloseWindowListener listener) {
        debug_log("remove close window listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        closeWindowListeners.remove(listener);
    }

    @Override
    public void addLocationListener(final LocationListener listener) {
        debug_log("add location listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        locationListeners.add(listener);
    }

    @Override
    public void removeLocationListener(final LocationListener listener) {
        debug_log("remove location listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        locationListeners.remove(listener);
    }

    @Override
    public void addPopupListener(final IPopupListener listener) {
        debug_log("add popup listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        popupListeners.add(listener);
    }

    @Override
    public void removePopupListener(final IPopupListener listener) {
        debug_log("remove popup listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        popupListeners.remove(listener);
    }

    @Override
    public void addProgressListener(final ProgressListener listener) {
        debug_log("add progress listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        progressListeners.add(listener);
    }

    @Override
    public void removeProgressListener(final ProgressListener listener) {
        debug_log("remove progress listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        progressListeners.remove(listener);
    }

    @Override
    public void addStatusTextListener(final StatusTextListener listener) {
        debug_log("add status text listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        statusTextListeners.add(listener);
    }

    @Override
    public void removeStatusTextListener(final StatusTextListener listener) {
        debug_log("remove status text listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        statusTextListeners.remove(listener);
    }

    @Override
    public void addTitleListener(final TitleListener listener) {
        debug_log("add title listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        titleListeners.add(listener);
    }

    @Override
    public void removeTitleListener(final TitleListener listener) {
        debug_log("remove title listener: " + url);
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        titleListeners.remove(listener);
    }

    @Override
    public void setDnDEnabled(final boolean enabled) {
        debug_log("set DnD enabled: " + enabled);
        checkWidget();
        browser_set_dnd_enabled(instance.get(), enabled);
    }

    @Override
    public String getBrowserType() {
        debug_log("get browser type: " + url);
        return "chromium";
    }

    @Override
    public Composite getWidget() {
        // Returns null after dispose or on_window_close, since both clear composite.
        debug_log("get widget: " + url);
        return composite;
    }

    /**
     * These three static helpers go straight to native code and make no initialization or shutdown
     * check of their own.
     */
    static void clearSessions() {
        browser_clear_sessions();
    }

    static String getCookie(final String url, final String name) {
        return browser_get_cookie(url, name);
    }

    static boolean setCookie(final String url, final String name, final String value, final String domain,
            final String path, final String expires, final boolean secureOnly, final boolean httpOnly) {
        return browser_set_cookie(url, name, value, domain, path, expires, secureOnly, httpOnly);
    }

    // defines a JavaScript stub that forwards its arguments to on_function_call via a synchronous XHR
    private void updateFunction(final String name) {
        // For the name save, the stub is function save(), which posts JSON such as ["save",1,"x"]
        // and waits for the reply. An empty reply, which on_function_call produces for a null
        // result, or a status other than 200 makes the stub return null. The name is inserted
        // verbatim, and the script runs through execute, so checkWidget applies.
        execute(new StringBuilder("function ")
                .append(name)
                .append("() {\n")
                .append("  var request = new XMLHttpRequest();\n")
                .append("  request.open('POST', '")
                .append(XHR_URL)
                .append("', false);\n")
                .append("  request.send(JSON.stringify(['")
                .append(name)
                .append("', ...arguments]));\n")
                .append("  if (request.status === 200 && request.responseText)\n")
                .append("    return JSON.parse(request.responseText);\n")
                .append("  else\n")
                .append("    return null;\n")
                .append("}\n\n")
                .toString());
    }

    private void updateFunctions() {
        // Called after each completed navigation, because a new document does not keep global
        // functions that scripts defined in the previous one.
        for (final String functionName : functions.keySet()) {
            updateFunction(functionName);
        }
    }

    /**
     * True when dispose or on_window_close cleared the composite, or when SWT disposed it, for
     * example through its parent.
     */
    private boolean isDisposed() {
        return composite == null || composite.isDisposed();
    }

    /**
     * The order matters. Shutdown is checked first (IllegalStateException), then disposal
     * (SWTException from ERROR_WIDGET_DISPOSED). Only then comes the composite's own check, which
     * would fail on a null composite.
     */
    private void checkWidget() {
        checkShutdown();
        if (isDisposed()) {
            SWT.error(SWT.ERROR_WIDGET_DISPOSED);
        }
        composite.checkWidget();
    }

    private static void checkShutdown() {
        if (SHUTDOWN.get())
            throw new IllegalStateException("Chromium already shutdown");
    }

    /**
     * Builds the locale string for browser_initialize. Language de with country CH gives de-CH, fr
     * with no country gives fr, and a bare zh becomes zh_CN, while zh with country TW stays zh-TW.
     */
    private static String mapLocale() {
        String lang_country = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        lang_country = country.length() == 0 ? lang_country : lang_country + '-' + country;
        if (lang_country.equals("zh")) {
            lang_country = "zh_CN";
        }
        return lang_country;
    }

    // native methods
    private static native boolean browser_initialize(final String locale, final String fragmentDir,
            final String cacheDir, final boolean useOSR, final int remoteDebuggingPort);

    private static native boolean browser_shutdown();

    private static native void browser_clear_sessions();

    private static native String browser_get_cookie(final String url, final String name);

    private static native boolean browser_set_cookie(final String url, final String name, final String value,
            final String domain, final String path, final String expires, final boolean secureOnly,
            final boolean httpOnly);

    /**
     * On Windows the returned value is the new handle; on Linux the constructor ignores it and
     * waits for on_after_created.
     */
    private native long browser_create(long parent, String url);

    /**
     * The only caller, the composite's dispose listener, passes immediate true.
     */
    private native boolean browser_close(long instance, boolean immediate);

    private native boolean browser_reload(long instance);

    private native boolean browser_resize(long instance, long hwnd, int width, int height);

    private native boolean browser_stop(long instance);

    private native boolean browser_back(long instance);

    private native boolean browser_back_enabled(long instance);

    private native boolean browser_forward(long instance);

    private native boolean browser_forward_enabled(long instance);

    private native boolean browser_set_url(long instance, String url, String post, String[] headers);

    private native String browser_get_html(long instance);

    private native boolean browser_set_html(long instance, String html);

    private native boolean browser_execute(long instance, String script);

    private native boolean browser_evaluate(long instance, Callback callback, String script);

    private native void browser_set_dnd_enabled(long instance, boolean enabled);

    private native void browser_osr_was_hidden(long instance, boolean hidden);

    private native void browser_osr_send_focus_event(long instance, boolean isFocused);

    /**
     * Argument order is type, modifiers, windowsKeyCode, nativeKeyCode, isSystemKey, character,
     * unmodifiedCharacter. The key handlers fill nativeKeyCode with e.character for CHAR events
     * and 0 otherwise.
     */
    private native void browser_osr_send_key_event(long instance, int type, int modifiers, int windowsKeyCode,
            int nativeKeyCode, boolean isSystemKey, int character, int unmodifiedCharacter);

    /**
     * type carries the zero-based button number computed by the mouse listener.
     */
    private native void browser_osr_send_mouse_click_event(long instance, int x, int y, int modifiers, int type,
            boolean mouseUp, int clickCount);

    private native void browser_osr_send_mouse_move_event(long instance, int x, int y, int modifiers,
            boolean mouseLeave);

    private native void browser_osr_send_mouse_wheel_event(long instance, int x, int y, int modifiers, int deltaX,
            int deltaY);

    // callbacks from native code
    @SuppressWarnings("unused")
    private void on_after_created(final long instance) {
        // Stores the handle delivered after asynchronous creation; the Linux loop in the
        // constructor polls for it.
        this.instance.set(instance);
    }

    @SuppressWarnings("unused")
    private void on_window_close() {
        // Close listeners get a BrowserWindowEvent. Then the composite reference, handle,
        // registered functions and URL are dropped without disposing the composite, so a later
        // dispose() sees the browser as disposed and returns. If a listener throws, the error is
        // logged and these fields keep their values.
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                // Skipped when already disposed or when the handle is already 0, so repeated close
                // notifications take effect once.
                if (!isDisposed() && instance.get() != 0L) {
                    debug_log("on_window_close: call events");
                    try {
                        final BrowserWindowEvent event = new BrowserWindowEvent(composite);
                        event.display = Display.getDefault();
                        event.widget = composite;
                        closeWindowListeners.forEach((listener) -> {
                            listener.close(event);
                        });
                        composite = null;
                        instance.set(0L);
                        functions.clear();
                        url = "";
                    } catch (final Throwable t) {
                        LOG.severeNoDialog(t);
                    }
                    debug_log("on_window_close SWT runnable returned");
                } else
                    debug_log("on_window_close: ignoring (browser already disposed).");
            }
        }, Exec.SYNC);
        debug_log("on_window_close returned");
    }

    @SuppressWarnings("unused")
    private boolean on_url_change(final String url, final boolean before) {
        // Returns true to cancel the navigation. Before a load, a changing listener that sets doit
        // false makes this return true. Disposal and any thrown error also return true, while the
        // after-load path always returns false.
        final boolean result[] = new boolean[1];
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                if (isDisposed()) {
                    result[0] = true;
                    return;
                }
                debug_log("on_url_change " + url + " " + before);
                try {
                    final LocationEvent event = new LocationEvent(composite);
                    event.display = composite.getDisplay();
                    event.widget = composite;
                    event.location = url;
                    // top is always true, because the callback receives no frame information.
                    event.top = true;
                    event.doit = true;
                    if (before) {
                        locationListeners.forEach((listener) -> {
                            listener.changing(event);
                        });
                        result[0] = !event.doit;
                    } else {
                        // The page now shown, also after back, forward or a change the page made.
                        Chromium.this.url = url;
                        // Functions are re-injected before the changed listeners run, so a
                        // listener can already call them from script.
                        updateFunctions();
                        locationListeners.forEach((listener) -> {
                            listener.changed(event);
                        });
                        result[0] = false;
                    }
                } catch (final Throwable t) {
                    LOG.severeNoDialog(t);
                    result[0] = true;
                }
                debug_log("on_url_change SWT runnable returned");
            }
        }, Exec.SYNC);
        return result[0];
    }

    @SuppressWarnings("unused")
    private void on_title_change(final String title) {
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                // Title and status notifications are dropped once disposed, and listener errors
                // are only logged.
                if (isDisposed()) {
                    return;
                }
                debug_log("on_title_change " + title);
                try {
                    final TitleEvent event = new TitleEvent(composite);
                    event.display = composite.getDisplay();
                    event.widget = composite;
                    event.title = title;
                    titleListeners.forEach((listener) -> {
                        listener.changed(event);
                    });
                } catch (final Throwable t) {
                    LOG.severeNoDialog(t);
                }
                debug_log("on_title_change SWT runnable returning");
            }
        }, Exec.SYNC);
        debug_log("on_title_change returning");
    }

    @SuppressWarnings("unused")
    private void on_status_change(final String status) {
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }
                debug_log("on_status_change " + status);
                try {
                    final StatusTextEvent event = new StatusTextEvent(composite);
                    event.display = composite.getDisplay();
                    event.widget = composite;
                    event.text = status;
                    statusTextListeners.forEach((listener) -> {
                        listener.changed(event);
                    });
                } catch (final Throwable t) {
                    LOG.severeNoDialog(t);
                }
            }
        }, Exec.SYNC);
        debug_log("on_status_change returning");
    }

    @SuppressWarnings("unused")
    private boolean on_cursor_change(final int swtCursorType) {
        // Returns true only when the cursor was applied to the composite. It returns false when
        // disposed or when getCursor or setCursor throws.
        final boolean[] result = new boolean[1];
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }
                debug_log("on_cursor_change: " + swtCursorType);
                try {
                    final Cursor cursor = SWTUtilities.getCursor(swtCursorType);
                    composite.setCursor(cursor);
                    result[0] = true;

                } catch (final Throwable t) {
                    LOG.severeNoDialog("on_cursor_change", t);
                }
            }
        }, Exec.SYNC);
        return result[0];
    }

    @SuppressWarnings("unused")
    private void on_progress_change(final int progress) {
        // Progress is treated as a percentage with total fixed at 100. A value of 40 calls changed
        // with current 40, while 100 or more calls completed instead.
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }
                debug_log("on_progress_change " + progress);
                try {
                    final ProgressEvent event = new ProgressEvent(composite);
                    event.current = progress;
                    event.total = 100;
                    if (progress < 100)
                        progressListeners.forEach((listener) -> {
                            listener.changed(event);
                        });
                    else
                        progressListeners.forEach((listener) -> {
                            listener.completed(event);
                        });
                } catch (final Throwable t) {
                    LOG.severeNoDialog(t);
                }
            }
        }, Exec.SYNC);
    }

    @SuppressWarnings("unused")
    private void on_popup_request(final String url, final boolean user_gesture, final int x, final int y,
            final boolean filtered, final int _width, final int _height) {
        // Each popup listener gets an event carrying only the URL. The position, size, gesture and
        // filtered values are not passed on, and nothing is returned to native code.
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }
                debug_log("on_popup_request " + url);
                try {
                    for (final IPopupListener listener : popupListeners) {
                        listener.popupRequested(new IPopupEvent() {

                            @Override
                            public String getURL() {
                                return url;
                            }
                        });
                    }
                } catch (final Throwable t) {
                    LOG.severeNoDialog(t);
                }
            }
        }, Exec.SYNC);
    }

    @SuppressWarnings("unused")
    private String on_auth_request() {
        // Returns null unless some listener supplies both user and password. Each listener gets a
        // fresh event, and a later listener's credentials replace an earlier one's. A listener
        // that clears doit ends the loop and its own credentials are not taken, though credentials
        // from earlier listeners are kept.
        final String[] result = new String[1];
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }
                debug_log("on_auth_request");
                try {
                    for (final AuthenticationListener listener : authenticationListeners) {
                        final AuthenticationEvent event = new AuthenticationEvent(composite);
                        event.display = composite.getDisplay();
                        event.widget = composite;
                        event.location = url;
                        listener.authenticate(event);
                        if (!event.doit)
                            break;
                        if (event.user != null && event.password != null) {
                            // user and password are handed to native code separated by a NUL character
                            result[0] = event.user + '\0' + event.password;
                        }
                    }
                } catch (final Throwable t) {
                    LOG.severeNoDialog(t);
                }
            }
        }, Exec.SYNC);
        return result[0];
    }

    @SuppressWarnings("unused")
    private void on_evaluation_result(final Callback callback, final String result, final int status) {
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }

                debug_log("on evaluation result: " + result);
                try {
                    // On SUCCESS the result string is parsed as JSON into Java values, with arrays
                    // as Object[]. Any other status passes the raw string to the callback.
                    final EvaluationStatus evaluationStatus = EvaluationStatus.fromInteger(status);
                    final Object value = evaluationStatus == EvaluationStatus.SUCCESS
                            ? mapper.readValue(result, Object.class)
                            : result;
                    // CURRENT_THREAD invokes the callback directly in this runnable. SWT_ASYNC
                    // queues it on the default Display and returns at once. SWT_SYNC uses
                    // syncExec, which runs the callback immediately when already on that Display's
                    // thread. A JSON parse failure is logged and the callback is not invoked, and
                    // a result arriving after disposal is dropped the same way.
                    switch (callback.type) {
                    case CURRENT_THREAD:
                        callback.callback.invoke(value, evaluationStatus);
                        break;
                    case SWT_ASYNC:
                        Display.getDefault().asyncExec(new Runnable() {

                            @Override
                            public void run() {
                                callback.callback.invoke(value, evaluationStatus);
                            }
                        });
                        break;

                    case SWT_SYNC:
                        Display.getDefault().syncExec(new Runnable() {

                            @Override
                            public void run() {
                                callback.callback.invoke(value, evaluationStatus);
                            }
                        });
                        break;
                    default:
                        break;
                    }
                } catch (final Throwable t) {
                    LOG.severeNoDialog(t);
                }
            }
        }, Exec.SYNC);
    }

    @SuppressWarnings("unused")
    private byte[] on_function_call(final byte[] bytes) {
        final byte[][] response = new byte[1][];
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }
                try {

                    // The request body is a JSON array whose first element is the function name,
                    // so ["add",1,2] calls add with the arguments 1 and 2. An unknown name,
                    // disposal, or any exception such as a non-string first element leaves the
                    // response null.
                    final Object[] args = mapper.readValue(bytes, Object[].class);
                    final String functionName = (String) args[0];
                    final Function function = functions.get(functionName);

                    if (function == null) {
                        debug_log("on_function_call: no such function '" + functionName + "'");
                        return;
                    }
                    debug_log("on_function_call: calling '" + functionName + "'");
                    final Object[] copyOfArgs = Arrays.copyOfRange(args, 1, args.length);
                    final Object[] values = new Object[1];

                    // SWT_ASYNC never reaches here because registerFunction refuses it; a type
                    // that falls to default leaves the value null.
                    switch (function.type) {
                    case CURRENT_THREAD:
                        values[0] = function.function.invoke(copyOfArgs);
                        break;

                    case SWT_SYNC:
                        Display.getDefault().syncExec(new Runnable() {

                            @Override
                            public void run() {
                                values[0] = function.function.invoke(copyOfArgs);
                            }
                        });
                        break;

                    default:
                        break;
                    }

                    // A null result becomes an empty body, which the stub turns into null; any
                    // other value is written as JSON, so a Map becomes a JSON object.
                    if (values[0] == null)
                        response[0] = new byte[0];
                    else
                        response[0] = mapper.writeValueAsBytes(values[0]);

                } catch (final Throwable t) {
                    LOG.severeNoDialog(t);
                }

            }
        }, Exec.SYNC);
        return response[0];
    }

    @SuppressWarnings("unused")
    private void on_osr_paint(final int width, final int height, final byte[] pixels) {
        ExecDomain.SWT.schedule(new Runnable() {

            @Override
            public void run() {
                // Frames are ignored once disposed, or when off-screen rendering was not enabled
                // at class load.
                if (isDisposed() || !OSR_ENABLED)
                    return;
                debug_log("on osr paint: " + width + 'x' + height + ' ' + pixels.length);
                // A frame whose first pixel has a zero fourth byte is dropped without being drawn.
                if (pixels.length >= 4 && pixels[3] == 0) {
                    debug_log("on osr paint: got image data with alpha, ignoring.");
                    return;
                }
                // Depth 32 with scanline pad 1 means each row is exactly width times 4 bytes, so a
                // 100 by 50 frame is 20000 bytes.
                final ImageData data = new ImageData(width, height, 32, BGRA8, 1, pixels);
                composite.update(data);
            }
        }, Exec.SYNC);
    }

    /**
     * PaletteData takes red, green and blue masks, and SWT reads 32-bit pixels most significant
     * byte first. So byte 0 is blue, byte 1 green and byte 2 red, matching the BGRA order of the
     * name, and byte 3 is not part of the colour.
     */
    private static final PaletteData BGRA8 = new PaletteData(0xFF00, 0xFF0000, 0xFF000000);

}
