/*
 * A type reference backed by a Java class.
 */
package a0;

public final class a_2 implements c0.a_2 {
    public final Class<?> type;

    public a_2(Class<?> type) { this.type = type; }

    public Class<?> a() { return type; }
}
