package com.esri.swtchr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Chromium shuts down for good with the Display that BrowserManager first used; this runs in a JVM of its own.
 */
public class ChromiumLifeCycleTest {

    @Test
    public void shutsDownWithDisplayAndRefusesLaterCalls() {
        // a first call off the UI thread fails its thread check and leaves the registration to the next call
        final FutureTask<String> cookie = new FutureTask<>(() -> BrowserManager.getCookie("http://localhost/", "a"));
        new Thread(cookie).start();
        assertTrue(assertThrows(ExecutionException.class, cookie::get).getCause() instanceof SWTException);

        final Display display = Display.getDefault();
        final IBrowser browser = BrowserManager.create(new Shell(display), "about:blank");
        assertEquals("chromium", browser.getBrowserType());
        display.dispose();

        final Shell shell = new Shell(Display.getDefault());
        assertThrows(IllegalStateException.class, () -> browser.refresh());
        assertThrows(IllegalStateException.class, () -> BrowserManager.create(shell));
        assertThrows(IllegalStateException.class, Chromium::initialize);
    }
}
