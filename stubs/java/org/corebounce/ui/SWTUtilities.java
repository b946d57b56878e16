// Replacement for the org.corebounce library, which no registry serves: only the members this plug-in calls.
package org.corebounce.ui;

import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

public final class SWTUtilities {
    private SWTUtilities() {
    }

    /**
     * The display's system cursor for an SWT cursor constant such as SWT.CURSOR_WAIT.
     */
    public static Cursor getCursor(final int swtCursorType) {
        return Display.getDefault().getSystemCursor(swtCursorType);
    }

    /**
     * Dispatches the events queued on the display, then returns.
     */
    public static void processPendingEvents(final Display display) {
        while (display.readAndDispatch()) {
            // dispatch until the queue is empty
        }
    }
}
