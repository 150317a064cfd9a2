/*
 * Holds the activity, a copy-on-write list of listeners, which can be iterated while other threads
 * change it, and a mutable dispatcher field that starts as null.
 */
package app.geo;

import com.fenvafen.biketourplanner.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BackCallback {
  public final CopyOnWriteArrayList listeners;
  public final MainActivity activity;
  public kotlin.Lazy<?> dispatcher;

  public BackCallback(MainActivity activity) {
    this.activity = activity;
    listeners = new CopyOnWriteArrayList<>();
  }
}
