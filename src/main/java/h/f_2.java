/*
 * A waiter node of the lock-free structure: the waiting thread and the next node.
 */
package h;

public class f_2 {
    public volatile Thread thread;
    public volatile f_2 next;
}
