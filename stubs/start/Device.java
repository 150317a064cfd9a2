/*
 * Stand-in for the device's package manager where Robolectric's cannot read an APK signer: the
 * app gets one signer, and each APK asked about is read, when it is asked, by the real parser and
 * given that signer, as if the same key had signed it.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Device extends ShadowApplicationPackageManager {
    static SigningInfo signer;

    public static void signUpdates(Context context) {
        signer = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signer)).setSignatures(new Signature[]{new Signature("0102030405")});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signer;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo archive = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive != null) archive.signingInfo = signer;
        return archive;
    }
}
