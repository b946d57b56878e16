// Replacement for the org.corebounce library, which no registry serves: only the members this plug-in calls.
package org.corebounce.rcp;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the plug-in's Eclipse log. The severe messages are logged as errors; no dialog is shown.
 */
public final class Log {
    private final Plugin plugin;

    private Log(final Plugin plugin) {
        this.plugin = plugin;
    }

    public static Log get(final Plugin plugin) {
        return new Log(plugin);
    }

    public void info(final String message) {
        log(IStatus.INFO, message, null);
    }

    public void severe(final String message, final Throwable t) {
        log(IStatus.ERROR, message, t);
    }

    public void severeNoDialog(final Throwable t) {
        log(IStatus.ERROR, String.valueOf(t), t);
    }

    public void severeNoDialog(final String message, final Throwable t) {
        log(IStatus.ERROR, message, t);
    }

    private void log(final int severity, final String message, final Throwable t) {
        plugin.getLog().log(new Status(severity, IDUtilities.id(plugin.getClass()), message, t));
    }
}
