/*
 * Static state shared by the browser tests: a shell on the default display that is created when
 * first needed, a loopback HTTP server, and fields holding details of the server's last request.
 * waitFor pumps the display's event queue until a condition holds, which is how the tests wait for
 * browser callbacks on the UI thread. The server answers every path with a small HTML page titled
 * after that path.
 */
package com.esri.swtchr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Shared by the browser tests: one display and shell, an event loop that waits, and a loopback HTTP server.
 */
final class BrowserTests {
    /**
     * The only credentials the handler accepts for /auth.
     */
    static final String USER = "alice", PASSWORD = "secret";

    private static Shell shell;
    private static HttpServer server;
    /** The last request the server received: method, body and the X-Test header. */
    static volatile String lastMethod, lastBody, lastHeader, lastCookie;

    private BrowserTests() {
    }

    static Shell shell() {
        // Recreated if a test disposed it, so every caller gets an open 400 by 300 shell with a
        // fill layout.
        if (shell == null || shell.isDisposed()) {
            shell = new Shell(Display.getDefault());
            shell.setLayout(new FillLayout());
            shell.setSize(400, 300);
            shell.open();
        }
        return shell;
    }

    static boolean waitFor(final BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    /**
     * Checks the condition before each event and returns true as soon as it holds, or false once
     * the deadline passes or the thread is interrupted. When no event is waiting it sleeps for 10
     * ms. For example, waitFor(() -> false, 300) just runs the event loop for about 300 ms.
     */
    static boolean waitFor(final BooleanSupplier condition, final long millis) {
        final Display display = Display.getDefault();
        final long until = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until)
                return false;
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (final InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /** http://127.0.0.1:port/ of a server started on first use. */
    static String server() throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port, read back from getAddress to build the
            // url; one context on / handles every path.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", BrowserTests::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void handle(final HttpExchange exchange) throws IOException {
        lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastHeader = exchange.getRequestHeaders().getFirst("X-Test");
        lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
        // set last: the tests wait for the method, then read the rest
        lastMethod = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        // The Authorization value a browser sends for USER and PASSWORD under Basic
        // authentication.
        final String basic = "Basic " + Base64.getEncoder().encodeToString((USER + ':' + PASSWORD).getBytes());
        int status = 200;
        // The title and body are the path without its slash, so /titled gives titled; /auth
        // without the right header instead gives a 401 page titled denied.
        String title = path.substring(1);
        if (path.equals("/auth") && !basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            status = 401;
            title = "denied";
        }
        if (path.equals("/cookie"))
            exchange.getResponseHeaders().add("Set-Cookie", "served=yes; Path=/");
        final byte[] body = ("<html><head><title>" + title + "</title></head><body>" + title + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html");
        // The length given is the exact body length, so the response goes out with a fixed size.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
