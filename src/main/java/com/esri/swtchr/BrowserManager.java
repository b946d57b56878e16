/*
 * Picks one embedded browser implementation for the whole process, either Chromium or SWT's own
 * Browser, and sends widget creation, session clearing and cookie calls to it. The choice lives in
 * the static browserType: a system property fixes it when the class loads, and it is lowered to
 * SWT if Chromium fails to start. Every routing method first calls initialize, so any fallback is
 * settled before the switch reads browserType. It then calls lazyRegisterShutdown, which ties
 * shutdown to disposal of the UI thread's Display. On Windows every such call must run on the SWT
 * thread, because initialize checks the thread before its once-only flag.
 */
package com.esri.swtchr;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.corebounce.threads.EXE;
import org.corebounce.util.Version;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public final class BrowserManager {
    public static enum BrowserType {
        SWT, CHROMIUM
    }
    
    /**
     * Any value of the disablechromium property, even an empty one, selects SWT. initialize may
     * later switch CHROMIUM to SWT, but never the other way.
     */
    private static BrowserType browserType = System.getProperty("disablechromium") == null ? BrowserType.CHROMIUM : BrowserType.SWT;
    
    /**
     * Set by the first initialize call that gets past the Windows thread check; it is never
     * cleared.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Set by the first lazyRegisterShutdown call that gets past EXE.checkSWTThread; it is never
     * cleared.
     */
    private static final AtomicBoolean SHUTDOWN_REGISTERED = new AtomicBoolean();
    
    /**
     * The shorter overloads default the style to 0 and the url to "about:blank".
     */
    public static IBrowser create(final Composite parent) {
        return create(parent, 0, "about:blank");
    }
    
    public static IBrowser create(final Composite parent, final int style) {
        return create(parent, style, "about:blank");
    }
    
    public static IBrowser create(final Composite parent, final String url) {
        return create(parent, 0, url);
    }
    
    public static IBrowser create(final Composite parent, final int style, final String url) {
        initialize();
        lazyRegisterShutdown();
        
        switch (browserType) {
        case SWT:
            return new SWTBrowser(parent, style, url);
        case CHROMIUM:
            return new Chromium(parent, style, url);
        // Neither enum value reaches this branch.
        default:
            return null;
        }
    }
    
    public static void clearSessions() {
        initialize();
        lazyRegisterShutdown();
        
        switch (browserType) {
        case SWT:
            SWTBrowser.clearSessions();
            break;
        case CHROMIUM:
            Chromium.clearSessions();
            break;
        }
    }

    /**
     * The null checks run before initialize, so a bad call throws IllegalArgumentException without
     * starting Chromium.
     */
    public static String getCookie(final String url, final String name) {
        if (url == null || name == null)
            throw new IllegalArgumentException();

        initialize();
        lazyRegisterShutdown();

        switch (browserType) {
        case SWT:
            return SWTBrowser.getCookie(url, name);
        case CHROMIUM:
            return Chromium.getCookie(url, name);
        default:
            return null;
        }
    }

    /**
     * For SWT the arguments become a single Set-Cookie style string with attributes in a fixed
     * order: Expires, Domain, Path, HttpOnly, Secure. For example, name "sid", value "42", path
     * "/" and secure true give "sid=42; Path=/; Secure".
     */
    public static boolean setCookie(final String url, final String name, final String value, final String expires,
            final String domain, final String path, final boolean httpOnly, final boolean secure) {
        if (url == null || name == null)
            throw new IllegalArgumentException();

        initialize();
        lazyRegisterShutdown();

        switch (browserType) {
        case SWT:
            final StringBuilder builder = new StringBuilder(name);
            builder.append('=');

            // With a null value, expires, domain, path and both flags are all ignored; name "sid"
            // gives just "sid=" followed by the past Expires date.
            if (value == null) {
                // If no value provided then the cookie is being set as expired.
                // This deletes the cookie with the specified name.
                builder.append("; Expires=Thu, 01 Jan 1970 00:00:01 GMT");
                return SWTBrowser.setCookie(url, builder.toString());
            }
            builder.append(value);

            if (expires != null) {
                builder.append("; Expires=");
                builder.append(expires);
            }
            if (domain != null) {
                builder.append("; Domain=");
                builder.append(domain);
            }
            if (path != null) {
                builder.append("; Path=");
                builder.append(path);
            }
            if (httpOnly) {
                builder.append("; HttpOnly");
            }
            if (secure) {
                builder.append("; Secure");
            }

            return SWTBrowser.setCookie(url, builder.toString());

        case CHROMIUM:
            // Chromium takes domain and path before expires, and secure before httpOnly, unlike
            // this method's own order. A null value is passed to it as is.
            return Chromium.setCookie(url, name, value, domain, path, expires, secure, httpOnly);
        }

        // Needed only because the switch has no default; neither enum value reaches it.
        return false;
    }

    /**
     * Goes through setCookie with a null value, so on SWT it writes an already expired cookie with
     * no Domain or Path.
     */
    public static boolean deleteCookie(final String url, final String name) {
        return setCookie(url, name, null, null, null, null, false, false);
    }

    /**
     * Any failure, including a malformed URL, is logged without a dialog and not rethrown, so
     * callers cannot tell whether the page opened.
     */
    public static void openExternalBrowser(final String url) {
        try {
            final IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
            final IWebBrowser webBrowser = browserSupport.createBrowser(IWorkbenchBrowserSupport.AS_EXTERNAL, "", "", "");
            webBrowser.openURL(new URL(url));
        } catch (final Throwable t) {
            Activator.getDefault().log.severeNoDialog(t);
        }
    }

    public static synchronized void initialize() {
        // The thread check comes before the flag, so a call from the wrong thread throws without
        // using up the one-time start, and a later call on the SWT thread can still start
        // Chromium.
        if (Version.getOS() == Version.OS.WINDOWS) {
            if (!EXE.isSWTThread())
                throw new SWTException(SWT.ERROR_THREAD_INVALID_ACCESS, "Browser must be initialized on main thread");
        }
        
        // The flag is set before Chromium starts, so a failed start is never retried. A concurrent
        // second caller waits for the first to finish.
        if (INITIALIZED.getAndSet(true))
            return;
        
        switch (browserType) {
        case SWT:
            Activator.getDefault().log.info("Chromium is disabled. Falling back to SWT browser.");
            break;
        case CHROMIUM:
            // On failure browserType becomes SWT, so every later create, session and cookie call
            // goes to SWTBrowser.
            try {
                Chromium.initialize();
            } catch (Throwable t) {
                Activator.getDefault().log.severe("Failed to initialize Chromium. Falling back to SWT browser.", t);
                browserType = BrowserType.SWT;
            }
            break;
        }
    }
    
    /**
     * Runs from the Display dispose listener and reads browserType at that moment, so after a
     * fallback to SWT, Chromium.shutdown is skipped.
     */
    static void shutdown() {
        switch (browserType) {
        case SWT:
            break;
        case CHROMIUM:
            Chromium.shutdown();
            break;
        }
    }
    
    /**
     * Registers at most once per process. Display.getCurrent() is null off the UI thread, which is
     * why the thread check comes first; a call that fails it leaves the registration to a later call.
     */
    private static void lazyRegisterShutdown() {
        if (SHUTDOWN_REGISTERED.get())
            return;
        
        EXE.checkSWTThread();
        SHUTDOWN_REGISTERED.set(true);
        
        final Display display = Display.getCurrent();
        // The listener fires when this Display is disposed, and that is the point where the chosen
        // browser is shut down.
        display.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event event) {
                BrowserManager.shutdown();
            }
        });
    }
}
