/*
 * A waiter node of the lock-free structure: the waiting thread and the next node.
 */
package app.threads;

public class FutureWaiter {
    public volatile Thread thread;
    public volatile FutureWaiter next;
}
