/*
 * The lock-free structure whose value, listener list and waiter list AppHelper's operations update.
 */
package app.threads;

public class ResolvableFuture {
    public volatile Object value;
    public volatile FutureListener listeners;
    public volatile FutureWaiter waiters;
}
