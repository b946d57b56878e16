/*
 * Each test gets a fresh browser in the shared shell, counts finished page loads through a
 * progress listener, and drives the browser against the loopback server from BrowserTests, pumping
 * the display's event loop while it waits for results. load and evaluate turn asynchronous calls
 * into checked, blocking steps, and events collects what listeners report so that assertions can
 * look back at it. The subclass fixes the backend, and popupUrl is the one expected answer that
 * differs between backends. After each test, every child of the shell is disposed, so the next
 * test starts with an empty shell.
 */
package com.esri.swtchr;

import static com.esri.swtchr.BrowserTests.server;
import static com.esri.swtchr.BrowserTests.shell;
import static com.esri.swtchr.BrowserTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Control;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Navigation, page text, scripts, Java functions, page events and cookies through BrowserManager, the same on each
 * backend; the subclasses add what is the backend's own.
 */
public abstract class AbstractBrowserTest {
    /**
     * Made anew for each test in create and disposed with the shell's children in dispose.
     */
    protected IBrowser browser;
    /**
     * Count of completed page loads; callers compare it with a value taken before their call, so
     * loads that finished earlier cannot end the wait.
     */
    protected int completed;
    /**
     * Filled by the listeners of individual tests; JUnit makes a new instance for each test
     * method, so the list starts empty every time.
     */
    protected final List<Object> events = new ArrayList<>();

    @Before
    public void create() {
        browser = BrowserManager.create(shell());
        shell().layout();
        browser.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(final ProgressEvent event) {
                completed++;
            }
        });
        // SWT loads the first page after create returns; Chromium has shown it by then.
        assertTrue(waitFor(() -> completed > 0 || !"webkit".equals(browser.getBrowserType())));
    }

    @After
    public void dispose() {
        // Disposes the browser widgets but keeps the shared shell open for the next test.
        for (final Control child : shell().getChildren())
            child.dispose();
    }

    protected void load(final String url) {
        // For example, with before = 3 the wait ends only once completed reaches 4 and getUrl
        // equals url, which rules out a completion for an earlier page.
        final int before = completed;
        assertTrue(browser.setUrl(url));
        assertTrue(url, waitFor(() -> completed > before && url.equals(browser.getUrl())));
    }

    protected Object evaluate(final String script) {
        // Slot 0 takes the value and slot 1 the status. The assert reads them straight after
        // evaluate returns, so this relies on the default invocation calling back before evaluate
        // returns.
        final Object[] result = new Object[2];
        assertTrue(browser.evaluate(script, (value, status) -> {
            result[0] = value;
            result[1] = status;
        }));
        assertSame(IBrowser.EvaluationStatus.SUCCESS, result[1]);
        return result[0];
    }

    /** What IPopupEvent.getURL() tells of a popup asking for url. */
    protected abstract String popupUrl(String url);

    @Test
    public void navigatesBackAndForward() throws Exception {
        load(server() + "one");
        load(server() + "two");
        assertTrue(browser.isBackEnabled());
        assertTrue(browser.back());
        assertTrue(waitFor(() -> browser.getUrl().endsWith("/one")));
        assertTrue(waitFor(browser::isForwardEnabled));
        assertTrue(browser.forward());
        assertTrue(waitFor(() -> browser.getUrl().endsWith("/two")));
        // Cleared first, so that only the request sent by refresh can end the wait below.
        BrowserTests.lastMethod = null;
        browser.refresh();
        assertTrue(waitFor(() -> "GET".equals(BrowserTests.lastMethod)));
    }

    @Test
    public void postsDataWithHeaders() throws Exception {
        // Cleared, so that the wait ends only on the POST from this call.
        BrowserTests.lastMethod = null;
        // The server records the body and the X-Test header value, which the asserts then compare
        // with what was sent.
        assertTrue(browser.setUrl(server() + "post", "a=1", new String[] { "X-Test: yes" }));
        assertTrue(waitFor(() -> "POST".equals(BrowserTests.lastMethod)));
        assertEquals("a=1", BrowserTests.lastBody);
        assertEquals("yes", BrowserTests.lastHeader);
    }

    @Test
    public void showsHtmlAndRunsScripts() {
        final int before = completed;
        assertTrue(browser.setText("<html><body><p id='p'>hello</p><script>var greeting = 'hi';</script></body></html>"));
        assertTrue(waitFor(() -> completed > before));
        assertTrue(browser.getText().contains("hello"));
        assertEquals("hi", evaluate("return greeting;"));
        assertTrue(browser.execute("greeting = 'changed';"));
        assertEquals("changed", evaluate("return greeting;"));
        assertArrayEquals(new Object[] { 1, "a" }, normalize((Object[]) evaluate("return [1, 'a'];")));
    }

    /**
     * Rewrites the array in place, turning every Number into its int value so that 1.0 compares
     * equal to 1; other elements are left as they are.
     */
    private static Object[] normalize(final Object[] values) {
        for (int i = 0; i < values.length; i++)
            if (values[i] instanceof Number)
                values[i] = ((Number) values[i]).intValue();
        return values;
    }

    @Test
    public void callsJavaFunctionFromPage() throws Exception {
        load(server() + "functions");
        // Registered after the page has loaded and then called from a script; the callback gets
        // the script's arguments as an array, here [21], and its result 42 comes back as a Number.
        browser.registerFunction("twice", arguments -> ((Number) arguments[0]).intValue() * 2);
        assertEquals(42, ((Number) evaluate("return twice(21);")).intValue());
    }

    @Test
    public void vetoesLocationAndReportsTitle() throws Exception {
        browser.addLocationListener(new LocationAdapter() {
            @Override
            public void changing(final LocationEvent event) {
                // Cancels only locations ending in veto, so the load of after goes ahead and
                // changed is never reported for veto.
                event.doit = !event.location.endsWith("veto");
            }

            @Override
            public void changed(final LocationEvent event) {
                events.add(event.location);
            }
        });
        browser.addTitleListener(event -> events.add("title " + event.title));
        load(server() + "titled");
        assertTrue(events.contains(server() + "titled"));
        assertTrue(waitFor(() -> events.contains("title titled")));
        // Its result is not checked; the load of after that follows must complete before the
        // absence of veto is asserted.
        browser.setUrl(server() + "veto");
        load(server() + "after");
        assertFalse(events.contains(server() + "veto"));
    }

    @Test
    public void answersAuthenticationFromListener() throws Exception {
        // Supplies the credentials the server checks; the page title is auth once they are
        // accepted and denied on the 401 page.
        browser.addAuthenticationListener(event -> {
            event.user = BrowserTests.USER;
            event.password = BrowserTests.PASSWORD;
        });
        browser.addTitleListener(event -> events.add(event.title));
        load(server() + "auth");
        assertTrue(waitFor(() -> events.contains("auth")));
        assertFalse(events.contains("denied"));
    }

    @Test
    public void reportsPopupAndCloseWindow() throws Exception {
        final List<IPopupEvent> popups = new ArrayList<>();
        // Kept in a variable, so the same instance can be removed later.
        final IPopupListener popupListener = popups::add;
        browser.addPopupListener(popupListener);
        browser.addCloseWindowListener(event -> events.add(event));
        browser.execute("window.open('" + server() + "opened');");
        assertTrue(waitFor(() -> popups.size() == 1));
        assertEquals(popupUrl(server() + "opened"), popups.get(0).getURL());
        // Once removed, the listener must not see the second window.open; the size of 1 is checked
        // only after the close event has arrived.
        browser.removePopupListener(popupListener);
        browser.execute("window.open('" + server() + "again');");
        browser.execute("window.close();");
        assertTrue(waitFor(() -> !events.isEmpty()));
        assertEquals(1, popups.size());
    }

    @Test
    public void setsGetsAndDeletesCookies() throws Exception {
        final String url = server();
        assertTrue(BrowserManager.setCookie(url, "session", "1", null, null, "/", false, false));
        assertTrue(BrowserManager.setCookie(url, "kept", "2", "Fri, 01 Jan 2100 00:00:00 GMT", null, "/", false, false));
        assertTrue(BrowserManager.setCookie(url, "secure", "3", null, null, "/", false, true));
        assertEquals("1", BrowserManager.getCookie(url, "session"));
        assertEquals("2", BrowserManager.getCookie(url, "kept"));
        // The cookie set with the last flag true is not returned by getCookie for this http url.
        assertNull(BrowserManager.getCookie(url, "secure"));
        // The server copies the request's Cookie header into lastCookie and answers with
        // Set-Cookie served=yes, so this step checks cookies going in both directions.
        load(url + "cookie");
        assertTrue(BrowserTests.lastCookie.contains("session=1"));
        assertEquals("yes", BrowserManager.getCookie(url, "served"));
        assertTrue(BrowserManager.deleteCookie(url, "session"));
        assertNull(BrowserManager.getCookie(url, "session"));
        // served was set without an expiry, and clearSessions removes it.
        BrowserManager.clearSessions();
        assertNull(BrowserManager.getCookie(url, "served"));
    }
}
