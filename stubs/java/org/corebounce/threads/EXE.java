// Replacement for the org.corebounce library, which no registry serves: only the members this plug-in calls.
package org.corebounce.threads;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public final class EXE {
    private EXE() {
    }

    /**
     * True on the thread that owns a Display.
     */
    public static boolean isSWTThread() {
        return Display.getCurrent() != null;
    }

    public static void checkSWTThread() {
        if (!isSWTThread())
            SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
    }
}
