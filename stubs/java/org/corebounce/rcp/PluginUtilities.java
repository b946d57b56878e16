// Replacement for the org.corebounce library, which no registry serves: only the members this plug-in calls.
package org.corebounce.rcp;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public final class PluginUtilities {
    private PluginUtilities() {
    }

    /**
     * The Eclipse configuration area as a folder.
     */
    public static File getConfigurationArea() {
        return new File(Platform.getConfigurationLocation().getURL().getPath());
    }
}
