/*
 * Per-view state of the unhandled-key dispatch: the views with listeners, the views pending by
 * key code and the last event seen.
 */
package m;

import android.util.SparseArray;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class h_2 {
    public static final ArrayList<Object> d = new ArrayList<>();
    public WeakHashMap<Object, Object> a;
    public SparseArray<Object> b;
    public WeakReference<KeyEvent> c;
}
