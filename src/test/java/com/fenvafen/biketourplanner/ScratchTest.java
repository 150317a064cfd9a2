package com.fenvafen.biketourplanner;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void probe() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo p = pm.getPackageArchiveInfo("/tmp/apkt/u.apk", 0);
        System.out.println("ARCHIVE " + (p == null ? null : p.packageName + " " + p.versionName + " " + p.getLongVersionCode() + " " + p.signingInfo));
        PackageInfo me = pm.getPackageInfo("com.biketourplanner.app", PackageManager.GET_SIGNING_CERTIFICATES);
        System.out.println("ME " + me.signingInfo + " " + java.util.Arrays.toString(me.signatures));
        System.out.println("LOC " + RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class).isLocationEnabled());
    }
}
