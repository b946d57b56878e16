/*
 * Runs the shared cases on the Chromium backend and adds the behaviour that belongs to it alone.
 * It covers disposal, script errors and invocation types, the rules for registering functions, the
 * wait cursor, and input sent from the SWT canvas to the page. popupUrl returns the url unchanged
 * because this backend reports the url that a popup asks for.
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
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

import com.esri.swtchr.IBrowser.EvaluationStatus;
import com.esri.swtchr.IBrowser.IFunctionCallback;
import com.esri.swtchr.IBrowser.InvocationType;

/**
 * The cases of the default backend alone, Chromium, whose native half is the renderer stand-in in stubs/.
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
        // Accepted here, while the SWT backend throws UnsupportedOperationException for it.
        browser.setDnDEnabled(false);
        browser.dispose();
        assertTrue(widget.isDisposed());
        // After dispose, calls fail with SWT's widget-disposed error code.
        final SWTException error = assertThrows(SWTException.class, () -> browser.setUrl("about:blank"));
        assertEquals(SWT.ERROR_WIDGET_DISPOSED, error.code);
    }

    @Test
    public void reportsThrownScriptsAndDeliversByInvocationType() {
        final Object[] result = new Object[2];
        // A thrown script comes back with EXCEPTION and a value whose text holds the error
        // message; execute reports the same case as false, and undefined evaluates to null.
        browser.evaluate("throw new Error('broken');", (value, status) -> {
            result[0] = value;
            result[1] = status;
        });
        assertSame(EvaluationStatus.EXCEPTION, result[1]);
        assertTrue(String.valueOf(result[0]).contains("broken"));
        assertFalse(browser.execute("throw 1;"));
        assertNull(evaluate("return undefined;"));

        final List<Object> delivered = new ArrayList<>();
        // SWT_ASYNC delivers on a later turn of the event loop, which is why the list is still
        // empty right after the call; SWT_SYNC delivers before evaluate returns.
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
        // A second registration under a name already in use throws, and SWT_ASYNC is refused for
        // functions, so later is never defined in the page.
        assertThrows(IllegalArgumentException.class, () -> browser.registerFunction("echo", echo));
        assertThrows(IllegalArgumentException.class,
                () -> browser.registerFunction("later", InvocationType.SWT_ASYNC, echo));
        // The functions were registered before this load and are still callable on the new page.
        load(server() + "next");
        // echo returns its argument array, so a JavaScript array comes back as an Object[] and an
        // object as a Map.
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
        // Checked right after execute with no wait, so the status text listener must already have
        // run.
        assertTrue(events.contains("ready"));
    }

    @Test
    public void clearSessionsKeepsCookiesWithExpiry() throws Exception {
        // With an expiry the cookie survives clearSessions, unlike the cookie without one in the
        // shared cookie test.
        assertTrue(BrowserManager.setCookie(server(), "kept", "2", "Fri, 01 Jan 2100 00:00:00 GMT", null, "/", true, false));
        BrowserManager.clearSessions();
        assertEquals("2", BrowserManager.getCookie(server(), "kept"));
    }

    @Test
    public void keepsDeniedPageWhenListenerCancelsAuthentication() throws Exception {
        // The first listener cancels, so the credentials the second one sets are not used and the
        // server's 401 page, titled denied, stays.
        browser.addAuthenticationListener(event -> event.doit = false);
        browser.addAuthenticationListener(event -> {
            event.user = BrowserTests.USER;
            event.password = BrowserTests.PASSWORD;
        });
        browser.addTitleListener(event -> events.add(event.title));
        load(server() + "auth");
        assertTrue(events.contains("denied"));
    }

    @Test
    public void setsWaitCursorWhileLoading() throws Exception {
        final Display display = shell().getDisplay();
        // Records the cursor when the title arrives, during loading; the only entry must be the
        // wait cursor, and the arrow cursor is back once loading is done.
        browser.addTitleListener(event -> events.add(browser.getWidget().getCursor()));
        load(server() + "cursor");
        assertEquals(Collections.singletonList(display.getSystemCursor(SWT.CURSOR_WAIT)), events);
        assertSame(display.getSystemCursor(SWT.CURSOR_ARROW), browser.getWidget().getCursor());
    }

    @Test
    public void forwardsCanvasInputToPageAndPaintsFrames() {
        // Each handler stores its event as JSON text, so the test can compare what the page
        // received field by field.
        browser.setText("<script>var seen = []; onkeydown = onkeyup = onkeypress = onmousedown = onwheel = onfocus ="
                + " function(e) { seen.push(JSON.stringify(e)); };</script>");
        // The first child of the browser widget is the canvas that receives SWT input.
        final Control canvas = browser.getWidget().getChildren()[0];
        send(canvas, SWT.FocusIn, 0, '\0', 0);
        send(canvas, SWT.KeyDown, SWT.ARROW_UP, '\0', 0);
        send(canvas, SWT.KeyUp, SWT.ARROW_UP, '\0', 0);
        send(canvas, SWT.KeyDown, 'a', 'a', SWT.SHIFT);
        send(canvas, SWT.MouseDown, 0, '\0', 0);
        send(canvas, SWT.MouseVerticalWheel, 0, '\0', 0);
        // ARROW_UP arrives as key code 38, the 0x26 that ChromiumEventMapperTest expects, and the
        // shifted a key down shows up as a keypress with char code 97. Mouse positions come from
        // event.x and event.y, and detail carries the click count of 2.
        assertArrayEquals(new Object[] { "{\"type\":\"focus\"}",
                "{\"type\":\"keydown\",\"keyCode\":38,\"charCode\":0,\"modifiers\":0}",
                "{\"type\":\"keyup\",\"keyCode\":38,\"charCode\":0,\"modifiers\":0}",
                "{\"type\":\"keypress\",\"keyCode\":97,\"charCode\":97,\"modifiers\":2}",
                "{\"type\":\"mousedown\",\"clientX\":5,\"clientY\":6,\"modifiers\":16,\"button\":0,\"detail\":2}",
                "{\"type\":\"wheel\",\"clientX\":5,\"clientY\":6,\"modifiers\":0,\"deltaX\":0,\"deltaY\":360}" },
                (Object[]) evaluate("return seen;"));

        // Runs the event loop for 300 ms, so a frame can be painted before the pixel is read.
        waitFor(() -> false, 300);
        final GC gc = new GC(canvas);
        final Image image = new Image(canvas.getDisplay(), 1, 1);
        // Copies the canvas pixel at (10, 10) into a 1 by 1 image, which the page is expected to
        // have painted white.
        gc.copyArea(image, 10, 10);
        gc.dispose();
        final ImageData data = image.getImageData();
        image.dispose();
        assertEquals(new RGB(255, 255, 255), data.palette.getRGB(data.getPixel(0, 0)));
    }

    private static void send(final Control canvas, final int type, final int keyCode, final char character,
            final int stateMask) {
        final Event event = new Event();
        event.keyCode = keyCode;
        event.character = character;
        event.stateMask = stateMask;
        event.x = 5;
        event.y = 6;
        // Mouse down gets button 1 and count 2, and every other type gets button 0 and count 3;
        // the expected JSON above shows how the page receives them.
        event.button = type == SWT.MouseDown ? 1 : 0;
        event.count = type == SWT.MouseDown ? 2 : 3;
        canvas.notifyListeners(type, event);
    }
}
