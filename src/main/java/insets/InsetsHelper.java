/*
 * Hands a view's window insets to a listener.
 */
package insets;

import android.view.View;

import app.listener.ResultListener;

public final class InsetsHelper {
    public static void setListener(View view, ResultListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
