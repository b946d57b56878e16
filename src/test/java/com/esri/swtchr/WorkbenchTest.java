/*
 * Starts a real Eclipse workbench and, once it is up, runs two checks from postStartup. The first
 * checks that opening an external browser logs a malformed address and passes a valid URL on to
 * the browser process. The second checks that the dev tools menu entry appears only when the
 * debugging port property is set, and that it shows and hides a dev tools window. Failures are
 * collected rather than thrown, the workbench is closed either way, and the first failure is
 * rethrown after createAndRunWorkbench returns.
 */
package com.esri.swtchr;

import static com.esri.swtchr.BrowserTests.server;
import static com.esri.swtchr.BrowserTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.Test;

/**
 * What needs a running workbench: the external browser and the dev tools menu item. The workbench runs in
 * a JVM of its own, with stubs/bin (the firefox stand-in) first on the PATH.
 */
public class WorkbenchTest {
    /**
     * Filled from inside postStartup; only the first entry is rethrown.
     */
    private final List<Throwable> failures = new ArrayList<>();
    /**
     * Set only when both checks complete, so the final assertion also fails if postStartup never
     * ran.
     */
    private boolean checked;

    @Test
    public void opensExternalBrowserAndTogglesDevTools() throws Throwable {
        final Display display = PlatformUI.createDisplay();
        PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
            @Override
            public String getInitialWindowPerspectiveId() {
                return null;
            }

            @Override
            public void postStartup() {
                try {
                    opensExternalBrowser();
                    togglesDevTools();
                    checked = true;
                } catch (final Throwable t) {
                    failures.add(t);
                }
                // Closing ends the workbench event loop, which lets createAndRunWorkbench return
                // so the collected failures can be checked.
                PlatformUI.getWorkbench().close();
            }
        });
        if (!failures.isEmpty())
            throw failures.get(0);
        assertTrue(checked);
    }

    private void opensExternalBrowser() throws Exception {
        // Names the file whose lines are searched for the opened URL.
        final Path urls = Paths.get(System.getenv("FIREFOX_URLS"));
        final List<IStatus> logged = new ArrayList<>();
        final ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        // The malformed address must yield exactly one logged status carrying a
        // MalformedURLException, while the valid URL logs nothing.
        BrowserManager.openExternalBrowser("no url");
        BrowserManager.openExternalBrowser(server() + "external");
        Platform.removeLogListener(listener);
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).getException() instanceof MalformedURLException);
        final String url = server() + "external";
        // The browser runs in another process, so the file is polled until the URL appears.
        assertTrue(waitFor(() -> read(urls).contains(url)));
    }

    private static List<String> read(final Path path) {
        try {
            // A missing or unreadable file yields an empty list, so polling simply tries again.
            return Files.exists(path) ? Files.readAllLines(path) : List.of();
        } catch (final Exception e) {
            return List.of();
        }
    }

    private void togglesDevTools() throws Exception {
        final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        final Menu menu = new Menu(shell);
        final ShowDevToolsMenu item = new ShowDevToolsMenu();
        // With the debugging port property cleared, fill adds no item.
        System.clearProperty(Chromium.FLAG_DEBUGGING_PORT);
        item.fill(menu, 0);
        assertEquals(0, menu.getItemCount());

        System.setProperty(Chromium.FLAG_DEBUGGING_PORT, String.valueOf(URI.create(server()).getPort()));
        item.fill(menu, 0);
        assertEquals("Show Chromium Dev Tools", menu.getItem(0).getText());
        // Cleared so that the wait below only succeeds on the request made by this selection.
        BrowserTests.lastMethod = null;
        menu.getItem(0).notifyListeners(SWT.Selection, new Event());
        assertTrue(waitFor(() -> "GET".equals(BrowserTests.lastMethod)));
        final Shell devTools = devToolsShell(shell);

        // fill adds a new item, so the old one is disposed first to keep the fresh item at index 0
        // with a label for the current state.
        menu.getItem(0).dispose();
        item.fill(menu, 0);
        assertEquals("Hide Chromium Dev Tools", menu.getItem(0).getText());
        menu.getItem(0).notifyListeners(SWT.Selection, new Event());
        assertTrue(devTools.isDisposed());

        // closed by its title bar instead, the window can be shown again
        menu.getItem(0).dispose();
        item.fill(menu, 0);
        menu.getItem(0).notifyListeners(SWT.Selection, new Event());
        devToolsShell(shell).close();
        menu.getItem(0).dispose();
        item.fill(menu, 0);
        assertEquals("Show Chromium Dev Tools", menu.getItem(0).getText());
    }

    private static Shell devToolsShell(final Shell shell) {
        // get() throws NoSuchElementException when no dev tools window is open.
        return Arrays.stream(shell.getDisplay().getShells()).filter(s -> "Chromium Dev Tools".equals(s.getText()))
                .findFirst().get();
    }
}
