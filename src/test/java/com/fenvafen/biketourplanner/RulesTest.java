package com.fenvafen.biketourplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import app.geo.Route;
import app.geo.RouteMatch;
import app.support.AppHelper;
import app.text.NamesKt;
import app.threads.SharedExecutor;
import app.webview.AlgorithmicDarkeningFeature;
import app.webview.MultiProcessFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import kotlin.jvm.JvmClassMappingKt;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, and the library calls the code offers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void routeMatchFindsTurnsOffRouteAndArrival() throws Exception {
        Route route = new Route(new JSONObject(JobsTest.TRACK));
        // With the same third argument, the three calls below separate the cases: a point near the
        // track, one moved off it, and one at its end.
        RouteMatch near = route.match(45, 9.0037, 5);
        assertTrue(near.onRoute && !near.offRoute);
        assertEquals("left", near.nextTurn.getString("direction"));
        assertTrue(route.match(45.01, 9.005, 5).offRoute);
        assertTrue(route.match(45, 9.01, 5).arrived);
        // A track with a single point and no turns must be rejected.
        assertThrows(IllegalArgumentException.class, () -> new Route(new JSONObject("{\"points\":[[45,9]],\"turns\":[]}")));
        // The same valid track becomes invalid once a turn direction is changed to "up".
        assertThrows(IllegalArgumentException.class, () -> new Route(new JSONObject(JobsTest.TRACK.replace("\"left\"", "\"up\""))));
    }

    @Test
    public void jobIdsAndReadLimits() throws Exception {
        assertTrue(BackgroundTravelService.isValidJob("0123abcd-0000-4000-8000-000000000001", "loop"));
        // Ids must be lowercase; the same id in uppercase is rejected even for the "route" kind.
        assertFalse(BackgroundTravelService.isValidJob("0123ABCD-0000-4000-8000-000000000001", "route"));
        assertFalse(BackgroundTravelService.isValidJob("0123abcd-0000-4000-8000-000000000001", "walk"));
        // A stream exactly at the limit is read whole, while one byte over throws IOException.
        assertEquals("abc", BackgroundTravelService.readLimitedString(new ByteArrayInputStream("abc".getBytes()), 3));
        assertThrows(IOException.class, () -> BackgroundTravelService.readLimitedString(new ByteArrayInputStream("abcd".getBytes()), 3));
    }

    @Test
    public void fileProviderServesOnlyInsideItsRoots() throws Exception {
        FileProvider provider = Robolectric.setupContentProvider(FileProvider.class, "com.biketourplanner.app.files");
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");
        dir.mkdirs();
        // The file holds three bytes, which is what getStatSize must report below.
        java.nio.file.Files.writeString(new java.io.File(dir, "update.apk").toPath(), "apk");
        Uri inside = Uri.parse("content://com.biketourplanner.app.files/updates/update.apk");
        assertEquals("application/vnd.android.package-archive", provider.getType(inside));
        assertEquals(3, provider.openFile(inside, "r").getStatSize());
        // A percent-encoded path that climbs out of the updates root must be refused, not served.
        assertThrows(SecurityException.class, () -> provider.openFile(Uri.parse("content://com.biketourplanner.app.files/updates/..%2F..%2Fshared_prefs%2Fx.xml"), "r"));
        // A path under no configured root yields null rather than a cursor.
        assertNull(provider.query(Uri.parse("content://com.biketourplanner.app.files/other/update.apk"), null, null, null, null));
        assertEquals("/a/b", FileProvider.a("/a/b/"));
    }

    @Test
    public void webViewFeaturesFollowTheReportAndSdk() {
        assertTrue(AppHelper.isFeatureEnabled("WEB_MESSAGE_LISTENER"));
        // An unknown feature name throws instead of reading as unsupported.
        assertThrows(RuntimeException.class, () -> AppHelper.isFeatureEnabled("NO_SUCH_FEATURE"));
        MultiProcessFeature multiProcess = new MultiProcessFeature("MULTI_PROCESS", "MULTI_PROCESS", 0);
        MultiProcessFeature multiProfile = new MultiProcessFeature("MULTI_PROFILE", "MULTI_PROFILE", 1);
        assertFalse(multiProcess.isSupported());
        assertFalse(multiProfile.isSupported());
        // Both glue features must be listed, and the multiProcess flag set, before either reads as
        // supported.
        SupportLibReflectionUtil.FEATURES.add("MULTI_PROCESS");
        SupportLibReflectionUtil.FEATURES.add("MULTI_PROFILE");
        try {
            SupportLibReflectionUtil.multiProcess = true;
            assertTrue(multiProcess.isSupported());
            assertTrue(multiProfile.isSupported());
            SupportLibReflectionUtil.multiProcess = false;
            assertFalse(multiProcess.isSupported());
        } finally {
            // The shared static list is restored so later tests see only the default feature.
            SupportLibReflectionUtil.FEATURES.remove("MULTI_PROCESS");
            SupportLibReflectionUtil.FEATURES.remove("MULTI_PROFILE");
        }
        assertTrue(new AlgorithmicDarkeningFeature().isSupported());
    }

    @Test
    public void helperCallsComputeTheirResults() {
        // A primitive Kotlin class maps to its boxed Java class, while a reference class maps to
        // itself.
        assertEquals(Integer.class, AppHelper.toBoxedClass(JvmClassMappingKt.getKotlinClass(int.class)));
        assertEquals(String.class, AppHelper.toBoxedClass(JvmClassMappingKt.getKotlinClass(String.class)));
        assertEquals("List", NamesKt.lastSegment("java.util.List"));
        assertEquals("List", NamesKt.lastSegment("List"));
        // Key code 4 is KEYCODE_BACK; a bare View leaves it unhandled.
        assertFalse(AppHelper.dispatchUnhandledKey(new View(RuntimeEnvironment.getApplication()), new KeyEvent(KeyEvent.ACTION_DOWN, 4)));
        // With argument 0 the executor locks on itself, and with any other value it uses a
        // separate lock object.
        assertTrue(new SharedExecutor(0).lock instanceof SharedExecutor);
        assertFalse(new SharedExecutor(1).lock instanceof SharedExecutor);
        // The 200-character name is longer than android.os.Trace accepts, so beginTrace must not
        // throw, and endSection closes the section it opened.
        AppHelper.beginTrace("x".repeat(200));
        android.os.Trace.endSection();
        assertEquals(AppHelper.isTracing(), android.os.Trace.isEnabled());
    }
}
