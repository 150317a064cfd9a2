/*
 * Keeps a view's content clear of the system bars by padding it with their insets.
 */
package app.listener;

import android.view.View;
import android.view.WindowInsets;

public interface InsetsListener extends View.OnApplyWindowInsetsListener {
    @Override
    default WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Below API 30, the system-window inset values are applied as padding and then consumed.
        if (android.os.Build.VERSION.SDK_INT < 30) {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        }
        // From API 30, only the system-bar inset types are used. Returning CONSUMED stops child
        // views from receiving any insets. The padding replaces whatever the view had.
        android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
    }
}
