/*
 * Per-view state of the unhandled-key dispatch: the views with listeners, the views pending by
 * key code and the last event seen.
 */
package app.support;

import android.util.SparseArray;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class UnhandledKeyEventManager {
    public static final ArrayList<Object> viewsWithListeners = new ArrayList<>();
    public WeakHashMap<Object, Object> viewsContainingListeners;
    public SparseArray<Object> capturedKeys;
    public WeakReference<KeyEvent> lastDispatchedEvent;
}
