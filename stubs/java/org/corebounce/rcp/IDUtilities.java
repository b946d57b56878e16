// Replacement for the org.corebounce library, which no registry serves: only the members this plug-in calls.
package org.corebounce.rcp;

public final class IDUtilities {
    private IDUtilities() {
    }

    /**
     * The plug-in id of a class: its package name, which equals the bundle name.
     */
    public static String id(final Class<?> cls) {
        return cls.getPackage().getName();
    }
}
