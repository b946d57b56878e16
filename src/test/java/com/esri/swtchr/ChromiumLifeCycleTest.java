package com.esri.swtchr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Chromium shuts down for good with the Display that BrowserManager first used; this runs in a JVM of its own.
 */
public class ChromiumLifeCycleTest {

    @Test
    public void shutsDownWithDisplayAndRefusesLaterCalls() {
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
