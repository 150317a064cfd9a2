/*
 * An entry of the lock-free structure whose operations AppHelper declares.
 */
package h;

public class c_2 {
}
