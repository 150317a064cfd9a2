/*
 * Starts a service in the foreground with the given service types.
 */
package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;

public final class o_2 {
    public static void f(Service service, Notification notification, int types) {
        service.startForeground(7401, notification, types);
    }
}
