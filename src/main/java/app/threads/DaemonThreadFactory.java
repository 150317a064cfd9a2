/*
 * Names the shared executor's threads and makes them daemons.
 */
package app.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DaemonThreadFactory implements ThreadFactory {
    public final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet is atomic and starts from 0, so threads are named shared-1, shared-2 and
        // so on, even when they are created concurrently.
        Thread thread = new Thread(r, "shared-" + count.incrementAndGet());
        // Daemon threads do not keep the process's JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }
}
