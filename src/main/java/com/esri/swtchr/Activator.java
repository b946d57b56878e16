/*
 * Eclipse plugin activator that keeps the most recently constructed instance in a static field,
 * each with its own Log. getDefault returns that instance; if none exists yet, it prints a warning
 * to stderr and then builds and stores one itself.
 */
package com.esri.swtchr;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {
    public static final String ID = IDUtilities.id(Activator.class);
    private static Activator plugin;
    public Log log;

    public Activator() {
        super();
        log = Log.get(this);
        setPlugin(this);
    }

    private static void setPlugin(Activator plugin) {
        Activator.plugin = plugin;
    }
    
    public static Activator getDefault() {
        Activator plugin = Activator.plugin;
        if (plugin == null) {
            System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
            
            plugin = new Activator();
            setPlugin(plugin);
        }
        return plugin;
    }
}
