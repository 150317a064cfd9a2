/*
 * Creates its value on the first call to a() and returns the same value afterwards.
 */
package androidx.activity;

import java.util.function.Supplier;

public final class t_2 {
    public final Supplier<Object> factory;
    public Object value;

    public t_2(Supplier<Object> factory) { this.factory = factory; }

    public synchronized Object a() {
        if (value == null) value = factory.get();
        return value;
    }
}
