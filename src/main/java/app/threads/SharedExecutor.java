/*
 * Provides a concrete AppHelper whose one field, lock, is either a plain monitor object in mode 1
 * or, for any other mode, a second instance built in mode 1. All five inherited abstract
 * operations are overridden to throw, so only construction and the lock field do anything.
 */
package app.threads;

import app.support.AppHelper;

import java.util.concurrent.Executors;

public final class SharedExecutor extends AppHelper {

    /** Shared instance. */
    public static volatile SharedExecutor instance;

    /** A plain lock object in mode 1; in any other mode the mode-1 executor it delegates to. */
    public final Object lock;

    public SharedExecutor(int mode) {
        super();
        if (mode == 1) {
            lock = new Object();
            Executors.newFixedThreadPool(4, new DaemonThreadFactory());
            return;
        }
        // Recursion stops after one level, because the nested instance is always built with mode
        // 1.
        lock = new SharedExecutor(1);
    }

    // This class has no implementation of these operations; calling one fails as an unimplemented abstract method does.
    @Override
    public boolean replaceEntry(ResolvableFuture target, FutureListener entry) {
        throw new AbstractMethodError();
    }

    @Override
    public boolean compareAndSetValue(ResolvableFuture target, Object expected, Object update) {
        throw new AbstractMethodError();
    }

    @Override
    public boolean compareAndSetNode(ResolvableFuture target, FutureWaiter expected, FutureWaiter update) {
        throw new AbstractMethodError();
    }

    @Override
    public void setNext(FutureWaiter node, FutureWaiter next) {
        throw new AbstractMethodError();
    }

    @Override
    public void setThread(FutureWaiter node, Thread thread) {
        throw new AbstractMethodError();
    }
}
