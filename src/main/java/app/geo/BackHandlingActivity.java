/*
 * Activity base of MainActivity: owns the back dispatcher, created on first use, and
 * hands the back key to it before the platform default.
 */
package app.geo;

import android.app.Activity;

import kotlin.Lazy;
import kotlin.LazyKt;

public class BackHandlingActivity extends Activity {
    public final Lazy<BackDispatcher> backDispatcher = LazyKt.lazy(BackDispatcher::new);

    @Override
    public void onBackPressed() {
        if (!backDispatcher.getValue().onBackPressed()) super.onBackPressed();
    }
}
