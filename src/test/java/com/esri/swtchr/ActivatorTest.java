/*
 * Checks that the bundle holding Activator is active under Activator.ID and that
 * Activator.getDefault() belongs to it. It then records platform log entries while writing one
 * info message and one error without a dialog. The listener is removed in the finally, so later
 * tests do not feed it.
 */
package com.esri.swtchr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The host constructs and starts the Activator, whose log writes to the platform log.
 */
public class ActivatorTest {

    @Test
    public void hostStartsActivatorWhichLogs() {
        final Bundle bundle = FrameworkUtil.getBundle(Activator.class);
        assertEquals(Activator.ID, bundle.getSymbolicName());
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertSame(bundle, Activator.getDefault().getBundle());

        final List<IStatus> logged = new ArrayList<>();
        final ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        try {
            Activator.getDefault().log.info("hello");
            Activator.getDefault().log.severeNoDialog(new IllegalStateException("bad"));
        } finally {
            Platform.removeLogListener(listener);
        }
        // Exactly two entries: the info keeps its message and the plug-in id, and the error keeps
        // the thrown exception.
        assertEquals(2, logged.size());
        assertTrue(logged.get(0).matches(IStatus.INFO) && "hello".equals(logged.get(0).getMessage()));
        assertEquals(Activator.ID, logged.get(0).getPlugin());
        assertTrue(logged.get(1).matches(IStatus.ERROR) && logged.get(1).getException() instanceof IllegalStateException);
    }
}
