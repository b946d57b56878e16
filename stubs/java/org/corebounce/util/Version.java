// Replacement for the org.corebounce library, which no registry serves: only the members this plug-in calls.
package org.corebounce.util;

import java.util.Locale;

public final class Version {
    public enum OS {
        LINUX, WINDOWS, MACOSX, UNKNOWN
    }

    private Version() {
    }

    /**
     * The operating system, from the os.name system property.
     */
    public static OS getOS() {
        final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("linux"))
            return OS.LINUX;
        if (name.startsWith("windows"))
            return OS.WINDOWS;
        if (name.startsWith("mac"))
            return OS.MACOSX;
        return OS.UNKNOWN;
    }
}
