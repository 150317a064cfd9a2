/*
 * The API level from which the platform dispatches unhandled key events itself.
 */
package m;

public final class i {
    public static int a = 28;
}
