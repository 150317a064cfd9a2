/*
 * Activity base of MainActivity: owns the back dispatcher, created on first use, and
 * hands the back key to it before the platform default.
 */
package androidx.activity;

import android.app.Activity;

import kotlin.Lazy;
import kotlin.LazyKt;

public class m_2 extends Activity {
    public final Lazy<u_2> q = LazyKt.lazy(u_2::new);

    @Override
    public void onBackPressed() {
        if (!q.getValue().a()) super.onBackPressed();
    }
}
