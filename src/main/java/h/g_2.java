/*
 * The lock-free structure whose value, entry and waiter list AppHelper's operations update.
 */
package h;

public class g_2 {
    public volatile Object value;
    public volatile c_2 entry;
    public volatile f_2 waiters;
}
