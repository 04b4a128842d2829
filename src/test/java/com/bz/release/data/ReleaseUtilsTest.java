/*
 * Exercises ReleaseUtils' helpers one at a time on Robolectric: the first-run flag, the all-files
 * storage check through the platform's app-op, the manifest version code, asset lookup,
 * stream-to-text conversion and dp-to-px rounding.
 */
package com.bz.release.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ReleaseUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReleaseLauncher.useFixedSdcard();
    }

    @Test
    public void isFirstRunOnlyOnce() {
        assertTrue(ReleaseUtils.isFirstRun(app));
        // The first call records the run, so the second returns false.
        assertFalse(ReleaseUtils.isFirstRun(app));
    }

    @Test
    public void permissionRequestIsNeededUntilTheAppManagesStorage() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED on OP_MANAGE_EXTERNAL_STORAGE denies all-files access, so a request is
        // needed. MODE_ALLOWED grants it through Environment.isExternalStorageManager, which the
        // XXPermissions stub reads.
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(ReleaseUtils.isNeedDynamicRequestPermission(app));
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertFalse(ReleaseUtils.isNeedDynamicRequestPermission(app));
    }

    @Test
    public void versionCodeComesFromTheManifest() throws Exception {
        assertEquals(String.valueOf(BuildConfig.VERSION_CODE), ReleaseUtils.getVersionCode(app));
    }

    @Test
    public void assetNamesAreLookedUp() throws Exception {
        assertTrue(ReleaseUtils.hasSomeFileInAssetsFileNames("bzBackground.png", app));
        // data.save is not among the default assets; only bundle in ReleaseActivityTest adds it.
        assertFalse(ReleaseUtils.hasSomeFileInAssetsFileNames("data.save", app));
    }

    @Test
    public void streamTextKeepsItsLineBreaks() throws Exception {
        String text = "first\nsecond\r\nthird\n";
        // Both \n and \r\n and the trailing newline must come back unchanged.
        assertEquals(text, ReleaseUtils.InputStreamString2String(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dip2pxRoundsToTheNearestPixel() {
        // 3dp at density 1.5 is 4.5px
        assertEquals(5, ReleaseUtils.dip2px(Robolectric.buildActivity(ReleaseActivity.class).get(), 3));
    }
}
