/*
 * A WindowEvent that can carry the library's IBrowser wrapper. setBrowser stores the wrapper on
 * events of this type and gives plain SWT events the raw Browser widget instead.
 */
package com.esri.swtchr;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.widgets.Widget;

public final class BrowserWindowEvent extends WindowEvent {
    private static final long serialVersionUID = 3788673925105949638L;

    IBrowser swtchrBrowser;

    BrowserWindowEvent(Widget widget) {
        super(widget);
    }

    // Plain SWT window events receive the underlying SWT browser widget.
    public static void setBrowser(WindowEvent event, IBrowser swtchrBrowser) {
        if (event instanceof BrowserWindowEvent) {
            ((BrowserWindowEvent) event).swtchrBrowser = swtchrBrowser;
        } else {
            // This branch requires an SWTBrowser wrapper; any other IBrowser throws
            // ClassCastException here.
            event.browser = (Browser) ((SWTBrowser) swtchrBrowser).getWidget();
        }
    }
}
