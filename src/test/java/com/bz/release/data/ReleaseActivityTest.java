/*
 * Drives ReleaseActivity through ReleaseLauncher.launch, with assets swapped in per test by bundle
 * and archives built by zip. Each test then checks the files written under the three release
 * folders, the progress dialog, the failure toast, the "isNeedReleaseData" flag in the
 * "bzReleaseData" preferences and the intent for the next activity. setUp pins one external
 * storage folder so that releaseDirs matches the paths ReleaseUtils uses, and deleteReleased
 * clears those folders after every test.
 */
package com.bz.release.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReleaseActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReleaseLauncher.useFixedSdcard();
    }

    @After
    public void deleteReleased() {
        // The folders outlive a test, so without this a later test would see earlier releases;
        // laterLaunchReleasesNothing asserts dirs[0] does not exist.
        for (File dir : ReleaseLauncher.releaseDirs()) delete(dir);
    }

    @Test
    public void firstLaunchReleasesEachArchiveAndStartsTheGame() throws Exception {
        // Each archive maps to one folder: data.save to dirs[0], extdata.save to dirs[1],
        // extobb.save to dirs[2]. "saves/" with empty content is a folder entry, checked below as
        // a directory.
        bundle("data.save", zip("saves/", "", "files/level.dat", "level 3"),
                "extdata.save", zip("ext.txt", "ext"),
                "extobb.save", zip("main.obb", "obb"));
        Activity activity = ReleaseLauncher.launch();

        File[] dirs = ReleaseLauncher.releaseDirs();
        assertTrue(new File(dirs[0], "saves").isDirectory());
        assertEquals("level 3", read(new File(dirs[0], "files/level.dat")));
        assertEquals("ext", read(new File(dirs[1], "ext.txt")));
        assertEquals("obb", read(new File(dirs[2], "main.obb")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertEquals("释放数据中, 请稍候...", shadowOf(dialog).getTitle().toString());
        // The dialog exists but has been dismissed once the release ends.
        assertFalse(dialog.isShowing());
        // The flag reads false after success; the default true would only come back if the key
        // were missing.
        assertFalse(app.getSharedPreferences("bzReleaseData", 0).getBoolean("isNeedReleaseData", true));
        assertGameStarted(activity);
    }

    @Test
    public void damagedArchiveFailsWithoutLeavingTheDialogUp() throws Exception {
        bundle("data.save", "not a zip".getBytes(StandardCharsets.UTF_8));
        Activity activity = ReleaseLauncher.launch();

        assertReleaseFailed(activity);
    }

    @Test
    public void truncatedArchiveFailsAndStaysToBeReleased() throws Exception {
        StringBuilder text = new StringBuilder();
        // i * 7919 % 10007 gives varied numbers, so deflating big.dat does not shrink it to a few
        // bytes and the half kept ends partway through the archive's data.
        for (int i = 0; i < 3000; i++) text.append(i * 7919 % 10007).append(' ');
        byte[] whole = zip("files/level.dat", "level 3", "files/big.dat", text.toString());
        bundle("data.save", Arrays.copyOf(whole, whole.length / 2));
        Activity activity = ReleaseLauncher.launch();

        assertReleaseFailed(activity);
    }

    @Test
    public void releaseAfterAnotherCountsOnlyItsOwnArchive() throws Exception {
        bundle("data.save", zip("files/level.dat", "level 3"));
        assertTrue(ReleaseLauncher.launch().isFinishing());
        // Setting the flag back to true forces a second release on the next launch.
        app.getSharedPreferences("bzReleaseData", 0).edit().putBoolean("isNeedReleaseData", true).commit();
        byte[] damaged = "not a zip".getBytes(StandardCharsets.UTF_8);
        bundle("data.save", damaged);

        assertFalse(ReleaseLauncher.launch().isFinishing());
        assertEquals("数据释放失败", ShadowToast.getTextOfLatestToast());
        // The dialog's max is the 9 bytes of the damaged archive alone, not added to the size of
        // the archive released before.
        assertEquals(damaged.length, ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax());
    }

    @Test
    public void laterLaunchReleasesNothing() throws Exception {
        bundle("data.save", zip("files/level.dat", "level 3"));
        // False marks the release as done, so the launch must skip it, show no dialog and go
        // straight to the game.
        app.getSharedPreferences("bzReleaseData", 0).edit().putBoolean("isNeedReleaseData", false).commit();
        Activity activity = ReleaseLauncher.launch();

        assertFalse(ReleaseLauncher.releaseDirs()[0].exists());
        assertNull(ShadowDialog.getLatestDialog());
        assertGameStarted(activity);
    }

    @Test
    public void launchWithoutArchivesStartsTheGameAtOnce() throws Exception {
        // No archive is among the default assets, so the game starts with no dialog ever created.
        assertGameStarted(ReleaseLauncher.launch());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void missingNextActivityKeepsReleaseActivityOpen() throws Exception {
        // Removes the meta-data key that names the next activity; the launch then toasts
        // "nextClass: null", stays open and starts nothing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("ReleaseDataNextActivityClassName");
        Activity activity = ReleaseLauncher.launch();

        assertEquals("nextClass: null", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backgroundIsDrawnFromAssets() throws Exception {
        Activity activity = ReleaseLauncher.launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content view carries the background image as a BitmapDrawable.
        assertTrue(content.getChildAt(0).getBackground() instanceof BitmapDrawable);
    }

    /** The failure toast, no dialog left up, this activity still open and the release still pending. */
    private void assertReleaseFailed(Activity activity) {
        assertEquals("数据释放失败", ShadowToast.getTextOfLatestToast());
        // No null check: each failing test expects the progress dialog to have been created before
        // the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        // The flag stays true, so the next launch tries the release again.
        assertTrue(app.getSharedPreferences("bzReleaseData", 0).getBoolean("isNeedReleaseData", true));
    }

    private static void assertGameStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bz.release.game.GameActivity", next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        // assertEquals on the whole flag set means NEW_TASK must be the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(activity.isFinishing());
    }

    /** A zip of the given name, content pairs; a name ending in / is a folder. */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments go in name, content pairs; an odd count throws at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after the try block has closed the stream, since closing writes the zip's
        // central directory and without it the bytes are no readable archive.
        return bytes.toByteArray();
    }

    /**
     * Gives the app the given name, bytes pairs as assets for this test only, in place of what an
     * earlier call bundled: Robolectric would list a name once for each added path.
     */
    static void bundle(Object... assets) throws Exception {
        AssetManager manager = RuntimeEnvironment.getApplication().getAssets();
        List<ApkAssets> kept = new ArrayList<>();
        for (ApkAssets loaded : manager.getApkAssets()) {
            // Drops paths an earlier bundle call added, found by the temp file prefix used below.
            if (!loaded.getAssetPath().contains("bundled-assets")) kept.add(loaded);
        }
        // Each odd argument is cast to byte[], so any other type throws ClassCastException.
        manager.setApkAssets(kept.toArray(new ApkAssets[0]), true);
        File apk = File.createTempFile("bundled-assets", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < assets.length; i += 2) {
                // Entries sit under "assets/", which is where the asset manager looks for named
                // assets.
                zip.putNextEntry(new ZipEntry("assets/" + assets[i]));
                zip.write((byte[]) assets[i + 1]);
            }
        }
        // The new zip is added after the old paths were removed, so each name is listed once.
        manager.addAssetPath(apk.getPath());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain or missing file; children go first because File.delete
        // fails on a folder that is not empty.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
