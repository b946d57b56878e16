/*
 * Runs an Eclipse workbench on a display made for it and blocks until the workbench exits, then
 * disposes the display. The advisor names the first perspective, and each window gets Menus for
 * its menu bar. Perspective hides the editor area and fills the page with View alone, and View
 * builds the browser from the program arguments. The external-browser action reaches that browser
 * through the view's package-visible field, so it depends on View having been created in the
 * active page.
 */
package com.esri.swtchr.example;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.part.ViewPart;

import com.esri.swtchr.BrowserManager;
import com.esri.swtchr.IBrowser;
import com.esri.swtchr.ShowDevToolsMenu;

/**
 * A short RCP program: one window whose view shows a browser at the url given as the program's argument, and a
 * "Browser" menu with the dev tools item and an action that opens the shown page in the system's browser.
 */
public class ExampleApplication implements IApplication {
    /**
     * The workbench looks the first perspective and the view up by these strings, so they must
     * equal the ids under which both are declared.
     */
    static final String PERSPECTIVE_ID = "com.esri.swtchr.example.perspective";
    static final String VIEW_ID = "com.esri.swtchr.example.view";

    @Override
    public Object start(final IApplicationContext context) {
        final Display display = PlatformUI.createDisplay();
        try {
            // createAndRunWorkbench runs the event loop and returns only when the workbench exits;
            // its return code is not used, and EXIT_OK is returned either way.
            PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                @Override
                public String getInitialWindowPerspectiveId() {
                    return PERSPECTIVE_ID;
                }

                @Override
                public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(final IWorkbenchWindowConfigurer window) {
                    return new WorkbenchWindowAdvisor(window) {
                        @Override
                        public ActionBarAdvisor createActionBarAdvisor(final IActionBarConfigurer bars) {
                            return new Menus(bars);
                        }
                    };
                }
            });
            return EXIT_OK;
        } finally {
            // The finally disposes the display even when the workbench throws.
            display.dispose();
        }
    }

    @Override
    public void stop() {
    }

    static final class Menus extends ActionBarAdvisor {
        Menus(final IActionBarConfigurer bars) {
            super(bars);
        }

        @Override
        protected void fillMenuBar(final IMenuManager menuBar) {
            final IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
            final MenuManager menu = new MenuManager("Browser");
            menu.add(new ShowDevToolsMenu());
            menu.add(new Action("Open in External Browser") {
                @Override
                public void run() {
                    // The view is looked up when the action runs, not when the menu is built, so
                    // it uses whatever browser the open view holds at that moment.
                    final View view = (View) window.getActivePage().findView(VIEW_ID);
                    BrowserManager.openExternalBrowser(view.browser.getUrl());
                }
            });
            menuBar.add(menu);
        }
    }

    public static final class Perspective implements IPerspectiveFactory {
        @Override
        public void createInitialLayout(final IPageLayout layout) {
            layout.setEditorAreaVisible(false);
            // With the editor area hidden, a ratio of 1.0 beside it gives the view the whole page,
            // and false leaves the view without a title.
            layout.addStandaloneView(VIEW_ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
        }
    }

    public static final class View extends ViewPart {
        IBrowser browser;

        @Override
        public void createPartControl(final Composite parent) {
            // the url is the program's argument; the others, such as -clearPersistedState, are the workbench's
            String url = "about:blank";
            for (final String arg : Platform.getApplicationArgs())
                if (!arg.startsWith("-"))
                    url = arg;
            browser = BrowserManager.create(parent, url);
        }

        @Override
        public void setFocus() {
            // Focus goes to the browser's widget, so keys typed after the view is activated reach
            // the page.
            browser.getWidget().setFocus();
        }
    }
}
