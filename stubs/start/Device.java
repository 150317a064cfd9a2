/*
 * Stand-in for the device's package manager where Robolectric's cannot read an APK signer: the
 * app gets one signer, and an APK the site stand-in publishes is read by the real parser and
 * given that signer, as if the same key had signed it.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import site.SiteServer;

public final class Device {
    public static void signUpdates(Context context) throws Exception {
        SigningInfo signer = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signer)).setSignatures(new Signature[]{new Signature("0102030405")});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signer;
        File apk = File.createTempFile("release", ".apk");
        Files.write(apk.toPath(), SiteServer.apk());
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        archive.signingInfo = signer;
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(new File(context.getCacheDir(), "updates/download.part").getAbsolutePath(), archive);
    }
}
