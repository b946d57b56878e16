package com.esri.swtchr;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * A Contribution item that can be added to a menu.  When selected this will create a new Shell based on the default Display with an IBrowser
 * that loads the Chromium Dev Tools for inspecting a Chromium based browser on the same machine.  OSGI/RCP applications that want to integrate 
 * this functionality into their UI must add this contribution to the wanted menu item
 * 
 *
 */
public class ShowDevToolsMenu extends ContributionItem {

	public ShowDevToolsMenu() {
		super();
	}

	public ShowDevToolsMenu(String id) {
		super(id);
	}

	/**
	 * This is static, so every instance shares at most one dev tools window. It is null whenever
	 * no such window is open.
	 */
	private static IBrowser browser;

	@Override
	public void fill(final Menu menu, final int index) {
		// A port of 0 means remote debugging is off, so no menu item is added at all.
		if (Chromium.getRemoteDebuggingPort() == 0)
			return;

		final MenuItem menuItem = new MenuItem(menu, SWT.PUSH, index);
		// The label reflects state at fill time. Because isDynamic returns true, the menu is
		// refilled each time it is shown.
		menuItem.setText( (browser == null ? "Show" : "Hide") + " Chromium Dev Tools");
		menuItem.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				if ( null == browser )
					createBrowser();
				else {
					// Disposing the shell also disposes the browser it contains.
					browser.getWidget().getShell().dispose() ;
					browser = null;
				}
			}
		});
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	private static void createBrowser() {
		final Shell devToolsShell = new Shell( Display.getDefault());
		devToolsShell.setText( "Chromium Dev Tools" );
		devToolsShell.setSize(800, 600);
		devToolsShell.setLayout( new FillLayout());
		final IBrowser created = browser = BrowserManager.create(devToolsShell, "localhost:" + Chromium.getRemoteDebuggingPort() );
		// Closing the window by other means, such as its title bar, resets the field too.
		devToolsShell.addDisposeListener(( evt ) -> { if (browser == created) browser = null; });
		// This resets the field when the page closes its own window, so the next selection creates
		// a new window.
		browser.addCloseWindowListener(( evt ) -> browser = null );
		devToolsShell.open();
	}

}
