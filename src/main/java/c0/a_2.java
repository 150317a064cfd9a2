/*
 * A reference to a type.
 */
package c0;

public interface a_2 {
}
