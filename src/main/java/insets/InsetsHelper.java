/*
 * Hands a view's window insets to a listener.
 */
package insets;

import android.view.View;

import app.listener.InsetsListener;

public final class InsetsHelper {
    public static void setListener(View view, InsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
