/*
 * A listener entry of the lock-free structure whose operations AppHelper declares.
 */
package app.threads;

public class FutureListener {
}
