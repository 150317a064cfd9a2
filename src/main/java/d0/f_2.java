/*
 * Base of the name helpers.
 */
package d0;

public abstract class f_2 {
}
