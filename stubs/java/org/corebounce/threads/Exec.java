// Replacement for the org.corebounce library, which no registry serves: only the members this plug-in calls.
package org.corebounce.threads;

/**
 * SYNC waits for the scheduled work to finish, ASYNC returns at once.
 */
public enum Exec {
    SYNC, ASYNC
}
