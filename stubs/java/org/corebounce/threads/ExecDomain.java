// Replacement for the org.corebounce library, which no registry serves: only the members this plug-in calls.
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

/**
 * Where scheduled work runs: SWT on the display thread (SYNC runs inline when already there), THREAD on a new thread.
 */
public enum ExecDomain {
    SWT {
        @Override
        public void schedule(final Runnable runnable, final Exec exec) {
            if (exec == Exec.ASYNC)
                Display.getDefault().asyncExec(runnable);
            else if (EXE.isSWTThread())
                runnable.run();
            else
                Display.getDefault().syncExec(runnable);
        }
    },
    THREAD {
        @Override
        public void schedule(final Runnable runnable, final Exec exec) {
            final Thread thread = new Thread(runnable);
            thread.start();
            if (exec == Exec.SYNC) {
                try {
                    thread.join();
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    };

    public abstract void schedule(Runnable runnable, Exec exec);
}
