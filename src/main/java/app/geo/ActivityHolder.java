/*
 * Keeps one MainActivity reference in a final field set only by the constructor.
 */
package app.geo;

import com.fenvafen.biketourplanner.MainActivity;

public final class ActivityHolder {
  public final MainActivity activity;
  public ActivityHolder(MainActivity a) { activity = a; }
}
