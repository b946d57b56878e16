package com.esri.swtchr;

import static com.esri.swtchr.BrowserTests.server;
import static com.esri.swtchr.BrowserTests.shell;
import static com.esri.swtchr.BrowserTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

import com.esri.swtchr.IBrowser.EvaluationStatus;
import com.esri.swtchr.IBrowser.IFunctionCallback;
import com.esri.swtchr.IBrowser.InvocationType;

/**
 * The jobs on the default backend, Chromium, whose native half is the renderer stand-in in stubs/.
 */
public class ChromiumBrowserTest extends AbstractBrowserTest {

    @Override
    protected String popupUrl(final String url) {
        return url;
    }

    @Test
    public void createsChromiumBrowserByDefault() {
        assertEquals("chromium", browser.getBrowserType());
        final Composite widget = browser.getWidget();
        assertSame(shell(), widget.getParent());
        browser.setDnDEnabled(false);
        browser.dispose();
        assertTrue(widget.isDisposed());
        final SWTException error = assertThrows(SWTException.class, () -> browser.setUrl("about:blank"));
        assertEquals(SWT.ERROR_WIDGET_DISPOSED, error.code);
    }

    @Test
    public void reportsThrownScriptsAndDeliversByInvocationType() {
        final Object[] result = new Object[2];
        browser.evaluate("throw new Error('broken');", (value, status) -> {
            result[0] = value;
            result[1] = status;
        });
        assertSame(EvaluationStatus.EXCEPTION, result[1]);
        assertTrue(String.valueOf(result[0]).contains("broken"));
        assertFalse(browser.execute("throw 1;"));
        assertNull(evaluate("return undefined;"));

        final List<Object> delivered = new ArrayList<>();
        browser.evaluate("return 'async';", InvocationType.SWT_ASYNC, (value, status) -> delivered.add(value));
        assertTrue(delivered.isEmpty());
        assertTrue(waitFor(() -> delivered.contains("async")));
        browser.evaluate("return 'sync';", InvocationType.SWT_SYNC, (value, status) -> delivered.add(value));
        assertTrue(delivered.contains("sync"));
    }

    @Test
    public void refusesAsyncOrDuplicateFunctionsAndKeepsThemOnNewPages() throws Exception {
        final IFunctionCallback echo = arguments -> arguments;
        browser.registerFunction("echo", InvocationType.SWT_SYNC, echo);
        browser.registerFunction("nothing", arguments -> null);
        assertThrows(IllegalArgumentException.class, () -> browser.registerFunction("echo", echo));
        assertThrows(IllegalArgumentException.class,
                () -> browser.registerFunction("later", InvocationType.SWT_ASYNC, echo));
        load(server() + "next");
        assertArrayEquals(new Object[] { "a", new Object[] { 1, 2 }, Collections.singletonMap("k", true) },
                (Object[]) evaluate("return echo('a', [1, 2], {k: true});"));
        assertNull(evaluate("return nothing();"));
        assertNull(evaluate("return typeof later === 'function' ? 1 : null;"));
    }

    @Test
    public void rejectsNullListenersAndReportsStatusText() {
        assertThrows(IllegalArgumentException.class, () -> browser.addTitleListener(null));
        assertThrows(IllegalArgumentException.class, () -> browser.removeLocationListener(null));
        browser.addStatusTextListener(event -> events.add(event.text));
        browser.execute("window.status = 'ready';");
        assertTrue(events.contains("ready"));
    }
}
