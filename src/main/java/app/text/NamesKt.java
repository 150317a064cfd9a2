/*
 * Reduces a qualified name to its part after the last dot, e.g. "java.util.List" becomes "List".
 */
package app.text;

public abstract class NamesKt {

    /** Returns the last segment of a dot-delimited name (strips package/qualified prefix). */
    public static String lastSegment(String qualifiedName) {
        int idx = qualifiedName.lastIndexOf('.');
        return idx == -1 ? qualifiedName : qualifiedName.substring(idx + 1);
    }
}
