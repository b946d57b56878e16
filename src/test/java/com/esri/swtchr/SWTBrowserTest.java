/*
 * Runs the shared cases on SWT's Browser and checks where it differs: the type reads webkit, drag
 * and drop setting is unsupported, a null result counts as an exception, and popups report no url.
 */
package com.esri.swtchr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.WindowEvent;
import org.junit.Test;

/**
 * The cases of SWT's own Browser alone, which BrowserManager makes when the JVM runs with -Ddisablechromium.
 */
public class SWTBrowserTest extends AbstractBrowserTest {

    @Override
    protected String popupUrl(final String url) {
        return null;
    }

    @Test
    public void createsSwtBrowserWhenChromiumIsDisabled() {
        assertEquals("webkit", browser.getBrowserType());
        assertTrue(browser.getWidget() instanceof Browser);
        assertThrows(UnsupportedOperationException.class, () -> browser.setDnDEnabled(true));
        assertThrows(IllegalArgumentException.class, () -> browser.addPopupListener(null));
        browser.dispose();
        assertTrue(browser.getWidget().isDisposed());
    }

    @Test
    public void reportsNullEvaluationAsException() {
        final Object[] status = new Object[1];
        // A script that returns null is reported with EXCEPTION status, whereas on Chromium
        // returning undefined gives a null value with SUCCESS.
        browser.evaluate("return null;", (value, s) -> status[0] = s);
        assertSame(IBrowser.EvaluationStatus.EXCEPTION, status[0]);
    }

    @Test
    public void setsSwtBrowserOnPlainWindowEvent() {
        final WindowEvent event = new WindowEvent(browser.getWidget());
        // setBrowser puts the wrapped SWT widget into the event's browser field, the field SWT
        // reads to learn which browser shows a new window.
        BrowserWindowEvent.setBrowser(event, browser);
        assertSame(browser.getWidget(), event.browser);
    }
}
