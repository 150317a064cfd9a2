/*
 * Asks the platform whether tracing is on (API 29 and newer).
 */
package r;

import android.os.Trace;

public final class a_2 {
    public static boolean a() { return Trace.isEnabled(); }
}
