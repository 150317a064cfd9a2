/*
 * Activity base of MainActivity: owns the back dispatcher, created on first use through q, and
 * hands the back key to it before the platform default.
 */
package androidx.activity;

import android.app.Activity;

public class m_2 extends Activity {
    public final t_2 q = new t_2(u_2::new);

    @Override
    public void onBackPressed() {
        if (!((u_2) q.a()).a()) super.onBackPressed();
    }
}
