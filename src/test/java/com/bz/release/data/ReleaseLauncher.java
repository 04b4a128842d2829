package com.bz.release.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Map;

/**
 * The start command's host: launches the app as a phone's launcher would, twice, on Robolectric,
 * and prints what each launch did. Its name keeps surefire from running it as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ReleaseLauncher {

    public static void main(String[] args) {
        // Runs launchTwice under the Robolectric runner, as the annotation above asks.
        Result result = JUnitCore.runClasses(ReleaseLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread keeps the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts ReleaseActivity and runs its worker thread and main looper until it finishes or a toast shows. */
    static Activity launch() throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        Activity activity = Robolectric.buildActivity(ReleaseActivity.class).setup().get();
        // 6000 rounds of 10 ms cap a launch at about a minute; a failed release shows a toast
        // without finishing, so a new toast also ends the wait.
        for (int i = 0; i < 6000 && !activity.isFinishing() && ShadowToast.shownToastCount() == toasts; i++) {
            // The sleep gives the worker thread time; idle then runs what it posted to the main
            // thread, such as dialog updates, toasts and the next activity.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * ReleaseUtils fixes its external storage paths when it loads, while Robolectric gives each test
     * an external storage of its own: every test that uses ReleaseUtils calls this first, so that
     * all of them share one, as on a phone.
     */
    static void useFixedSdcard() {
        // The same folder under java.io.tmpdir on every run, so released files stay between
        // launches and between tests.
        ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("java.io.tmpdir"), "bz-release-sdcard").toPath());
    }

    /** The three folders that the archives are released under. */
    static File[] releaseDirs() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The first folder is the fixed /data/data path, not the context's data directory.
        return new File[]{new File("/data/data/" + pkg), new File(ext + "/Android/data/" + pkg),
                new File(ext + "/Android/obb/" + pkg)};
    }

    @Test
    public void launchTwice() throws Exception {
        useFixedSdcard();
        // An empty path lists only top-level assets.
        String[] assets = RuntimeEnvironment.getApplication().getAssets().list("");
        StringBuilder archives = new StringBuilder();
        for (String name : new String[]{"data.save", "extdata.save", "extobb.save"}) {
            if (Arrays.asList(assets).contains(name)) archives.append(' ').append(name);
        }
        System.out.println("archives in assets:" + (archives.length() == 0 ? " none" : archives));
        printLaunch("first launch");
        // Nothing is reset between the two launches, so the second sees the flag and files the
        // first left.
        printLaunch("later launch");
    }

    private static void printLaunch(String title) throws Exception {
        System.out.println("== " + title);
        Map<String, String> before = snapshot();
        Dialog dialogBefore = ShadowDialog.getLatestDialog();
        int toastsBefore = ShadowToast.shownToastCount();
        Activity activity = launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is compared by identity, so the dialog from the first launch is not
        // reported again.
        System.out.println("progress dialog shown: " + (dialog != dialogBefore ? "yes" + (dialog.isShowing() ? ", still showing" : ", dismissed") : "no"));
        Map<String, String> after = snapshot();
        int released = 0;
        for (Map.Entry<String, String> file : after.entrySet()) {
            // A file counts as released if it is new or its size or time changed.
            if (!file.getValue().equals(before.get(file.getKey()))) {
                System.out.println("released: " + file.getKey() + " (" + new File(file.getKey()).length() + " bytes)");
                released++;
            }
        }
        System.out.println("files released: " + released);
        // The latest toast text stays from earlier launches, so only a higher count means this
        // launch showed one.
        if (ShadowToast.shownToastCount() > toastsBefore) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println(activity.isFinishing() && next != null
                ? "next activity started: " + next.getComponent().getClassName()
                : "ReleaseActivity stayed open");
    }

    /** Size and time of every file under the release folders, to tell what a launch wrote. */
    private static Map<String, String> snapshot() {
        Map<String, String> files = new TreeMap<>();
        for (File dir : releaseDirs()) collect(dir, files);
        return files;
    }

    private static void collect(File file, Map<String, String> files) {
        File[] children = file.listFiles();
        if (children == null) {
            // Only files are recorded; an empty folder leaves no entry.
            if (file.isFile()) files.put(file.getPath(), file.length() + "@" + file.lastModified());
            return;
        }
        for (File child : children) collect(child, files);
    }
}
