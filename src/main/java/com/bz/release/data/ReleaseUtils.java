/*
 * Unpacks up to three zip archives bundled in assets into the app's internal data directory, its
 * external data directory and its obb directory. isNeedReleaseData checks a SharedPreferences flag
 * and whether any archive is present. startReleaseData opens the archives, sums their sizes, and
 * hands each one to unzipFile, which writes every entry through copyFile2Where. Progress and
 * failure live in static fields shared by these methods and are shown through a handler driving a
 * ProgressDialog, so isNeedReleaseData must run first to create the dialog. After a complete
 * release the flag is cleared, so later launches skip it.
 */
package com.bz.release.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ReleaseUtils {

    /**
     * Each prefix is joined with the package name to give a target directory; the external ones
     * are built from the external storage root when the class loads.
     */
    private static final String dataReleasePathPrefix = "/data/data/"; // 你的项目私有路径前缀 • /data/data/ +包名
    private static final String extdataReleasePathPrefix = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"; // 你的项目私有路径前缀外部存储 • /sdcard/Android/data/ +包名
    private static final String extobbReleasePathPrefix = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/"; // 你的项目obb路径前缀外部存储 • /sdcard/Android/obb/ +包名
    private static final String copyTips = "释放数据中, 请稍候...";

    /**
     * Asset names of the archives; each one found at the assets root goes to its own target
     * directory.
     */
    private static final String dataZipFileName = "data.save";
    private static final String extdataZipFileName = "extdata.save";
    private static final String extobbZipFileName = "extobb.save";

    /**
     * SharedPreferences file and keys; the last key is read from the application's manifest
     * meta-data, not from preferences.
     */
    private static final String mSharedFileName = "bzReleaseData";
    private static final String mIsFirstRunKey = "isFirstRun";
    private static final String mIsNeedReleaseDataKey = "isNeedReleaseData";
    private static final String mNextActivityClassNameKey = "ReleaseDataNextActivityClassName";

    /**
     * Created by isNeedReleaseData and used by the handler; because it is static, it is shared by
     * every caller.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * Filled by hasSomeFileInAssetsFileNames on first use and never refreshed.
     */
    private static String[] assetsFileNames = null;
	/**
	 * Bytes written so far across all archives, shown against maxDatasize by the progress bar.
	 */
	private static int curDatasizes = 0;
	/**
	 * Sum of available() of the opened assets, used as the progress bar maximum.
	 */
	private static int maxDatasize = 0;
	/**
	 * Set when an entry could not be extracted or written, so the release is not marked done.
	 */
	private static boolean isReleaseFailed = false;

    public static final String readExternalStorage = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String writeExternalStorage = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static Context gameContext = null;

    /**
     * Messages posted by the release code land here: -1 hides the dialog, 0 sets it up and shows
     * it, 1 repeats that setup and updates the progress, and 2 shows a toast that the obb archive
     * could not be opened.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
					progressDialog.dismiss();
                    break;
                case 0:
					progressDialog.setMax(maxDatasize);
					progressDialog.setTitle(copyTips);
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 进度条样式，STYLE_HORIZONTAL横向，STYLE_SPINNER转轮
					progressDialog.show();
                    break;
                case 1:
					progressDialog.setMax(maxDatasize);
					progressDialog.setTitle(copyTips);
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 进度条样式，STYLE_HORIZONTAL横向，STYLE_SPINNER转轮
					progressDialog.show();
					progressDialog.setProgress(curDatasizes);
                    break;    
                case 2:
					try {
						Toast.makeText(gameContext, "obb 无法释放, 请使用安装器", Toast.LENGTH_LONG).show();
					} catch (Exception e) {
					}
                    break;
            }
        }
    };

    /** 开始执行数据释放操作, true代表释放成功, false代表失败
     * 此步骤请再子线程执行,主线程无法执行
     */
    public static boolean startReleaseData(Context context){

		System.out.println("startReleaseData: call");
        if (context == null) {
            return false;
        }

        // Kept for the handler's toast in case 2.
        gameContext = context;
        // Each release counts from zero, also after a failed one in the same process.
        curDatasizes = 0;
        maxDatasize = 0;
        isReleaseFailed = false;

        InputStream dataInputStream = null;
        InputStream extdataInputStream = null;
        InputStream extobbInputStream = null;
        AssetManager assetManager = context.getAssets();
        String packageName = context.getPackageName();
        // For example, the package com.example.game gives /data/data/com.example.game.
        String dataReleaseDirFullPath = dataReleasePathPrefix + packageName;
        String extdataReleaseDirFullPath = extdataReleasePathPrefix + packageName;
        String extobbReleaseDirFullPath = extobbReleasePathPrefix + packageName;

        try {
            // 获取assets目录下的所有文件及目录名 可以知道有没有该文件了
            String[] files = assetManager.list("");
				// Opens each archive found at the assets root and adds its available() count to
				// maxDatasize; an obb archive that fails to open posts message 2 and ends the
				// release as failed.
				for(int i=0; i<files.length; i++){
					if(files[i].equals(dataZipFileName)){
						dataInputStream = assetManager.open(dataZipFileName);
						maxDatasize += dataInputStream.available();
					}

					if(files[i].equals(extdataZipFileName)){
						extdataInputStream = assetManager.open(extdataZipFileName);
						maxDatasize += extdataInputStream.available();
					}

					if(files[i].equals(extobbZipFileName)){
						try {
							extobbInputStream = assetManager.open(extobbZipFileName);
							maxDatasize += extobbInputStream.available();
					    } catch (Exception e) {
							LogUtil.e(Log.getStackTraceString(e));
							handler.sendEmptyMessage(2);
							return false;
					    }
					}
				}

				// 没有需要释放的
				if(maxDatasize <= 0){
					// 释放标记修改到false
                    context.getSharedPreferences(mSharedFileName,
                            Context.MODE_PRIVATE).edit().putBoolean(mIsNeedReleaseDataKey, false).apply();
					return true;
				}

				// Every path after this dismisses the dialog again with -1, failures included.
				handler.sendEmptyMessage(0);
				// Archives are unpacked in a fixed order: internal data, external data, then obb.
				// Errors inside unzipFile are recorded in isReleaseFailed rather than thrown.
				if(dataInputStream != null){
					// /data/data 目录
					unzipFile(context, dataInputStream, dataReleaseDirFullPath);

					if(dataInputStream != null){
						dataInputStream.close();
					}
				}

				// The result of getExternalFilesDir is discarded; the call has the platform create
				// the app's external files directory before unzipFile writes under it.
				if(extdataInputStream != null){
					// /sdcard/Android/data/ +包名
					context.getExternalFilesDir("");
					unzipFile(context, extdataInputStream, extdataReleaseDirFullPath);

					if(extdataInputStream != null){
						extdataInputStream.close();
					}
				}

				if(extobbInputStream != null){
					// /sdcard/Android/obb/ +包名
					context.getObbDir();
					unzipFile(context, extobbInputStream, extobbReleaseDirFullPath);

					if(extobbInputStream != null){
						extobbInputStream.close();
					}
				}

				// The dialog is hidden before the outcome is judged. For example, 5000000 bytes
				// written with no failed entry counts as success, while 0 bytes or any failed
				// entry does not, and the flag stays set so the next launch tries again.
				handler.sendEmptyMessage(-1);
				// Success means some bytes were written and no entry failed to extract or write.
				if(curDatasizes > 0 && !isReleaseFailed){
					// 释放标记修改到false
					context.getSharedPreferences(mSharedFileName,
							Context.MODE_PRIVATE).edit().putBoolean(mIsNeedReleaseDataKey, false).apply();

					return true;
				}else{
					LogUtil.e("数据释放不完整!");
					return false;
				}


        } catch (Exception e) {
            // Any exception from listing, opening or closing lands here and ends in false with the
            // dialog hidden.
            e.printStackTrace();
			LogUtil.e(Log.getStackTraceString(e));
			handler.sendEmptyMessage(-1);
        } finally {
            // Also closes what was opened when a later open or an unzip failed.
            try {
                if(dataInputStream != null) dataInputStream.close();
                if(extdataInputStream != null) extdataInputStream.close();
                if(extobbInputStream != null) extobbInputStream.close();
            } catch (Exception e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }
        return false;
    }

    /**
	 * inputStream 数据
	 * releaseDirPath 数据释放到那个目录
     */
    static void unzipFile(Context context, InputStream inputStream, String releaseDirPath) {
        File dirRelease = new File(releaseDirPath);
        // If the directory still does not exist after mkdirs, the release is marked failed and
        // nothing is read.
        if(!dirRelease.exists()){
            dirRelease.mkdirs();
        }
        if (!dirRelease.exists()) {
            LogUtil.e("dirRelease:" + dirRelease.getAbsolutePath() + " no exists");
            isReleaseFailed = true;
            return;
        }
        // Entry names are resolved against releaseDirPath, so a name like a/b.dat lands in a
        // subfolder; the parent folder is created before each file is written.
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry = null;
        ZipEntry failedEntry = null;
        // 出错后继续读取下一个条目, but only once per entry: a stream that fails again before the
        // next entry (a damaged or truncated archive) would fail forever.
        while (true) {
            try {
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        File dirZipEntry = new File(releaseDirPath, zipEntry.getName());
                        if(!dirZipEntry.exists()){
                            dirZipEntry.mkdirs();
                        }
                    }else{
                        File fileReleaseFile = new File(releaseDirPath, zipEntry.getName());
                        if(!fileReleaseFile.getParentFile().exists()){
                            fileReleaseFile.getParentFile().mkdirs();
                        }

                        copyFile2Where(zipInputStream, fileReleaseFile.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(Log.getStackTraceString(e));
                isReleaseFailed = true;
                // zipEntry still holds the entry being read when the error hit. A retry resumes
                // with getNextEntry, and a second failure at the same entry stops the loop.
                if (zipEntry != failedEntry) {
                    failedEntry = zipEntry;
                    continue;
                }
            }
            break;
        }

        // Close failures are only logged and do not mark the release failed.
        try {
            zipInputStream.closeEntry();
            zipInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
			LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * inputStream 数据输入流
     * releaseFilePath 数据释放到那个文件去
     */

    static void copyFile2Where(InputStream inputStream, String releaseFilePath) {
        // Writes the current zip entry until read returns 0 or -1, adding to curDatasizes.
        // Progress messages are throttled to one every 50 ms or more. A failure marks the release
        // failed and closes the output stream.
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(releaseFilePath);
            int length = 0;
            // Reads in 1 MiB chunks, and each chunk is flushed before it is counted.
            byte[] buff = new byte[1024 * 1024];
			long beginTime = System.currentTimeMillis();
			long endTime = 0;
			while ((length = inputStream.read(buff)) > 0) {
				fileOutputStream.write(buff, 0, length);
				fileOutputStream.flush();
				curDatasizes += length;

				endTime = System.currentTimeMillis();
				// Updates are sent only after a chunk is written, so a copy lasting one second
				// posts fewer than twenty of them.
				if (endTime - beginTime > 50) {
					beginTime = endTime;
					handler.sendEmptyMessage(1);
				}
			}
            fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(Log.getStackTraceString(e));
			isReleaseFailed = true;
			try {
				if (fileOutputStream != null) fileOutputStream.close();
			} catch (Exception e2) {
				LogUtil.e(Log.getStackTraceString(e2));
			}
        }
    }

    /**
     * Returns true only on the first call while the preferences keep their value: it reads the
     * flag with a default of true and at once stores false. Errors return false.
     */
    static boolean isFirstRun(Context context) {
        boolean done = false;
        try {
            boolean isFirstRun = context.getSharedPreferences(mSharedFileName,
                    Context.MODE_PRIVATE).getBoolean(mIsFirstRunKey,
                    true);
            if (isFirstRun) {
                context.getSharedPreferences(mSharedFileName,
                        Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(mIsFirstRunKey, false)
                        .apply();
                done = true;
            }
            return done;
        } catch (Exception e) {
            e.printStackTrace();
			LogUtil.e(Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Creates the shared ProgressDialog with this context as a side effect. Returns true only when
     * the flag is unset or still true and at least one of the three archives sits at the assets
     * root; any error returns false.
     */
    static boolean isNeedReleaseData(Context context) {
        try {
			progressDialog = new ProgressDialog(context);
			boolean isNeedReleaseData = context.getSharedPreferences(mSharedFileName,
					Context.MODE_PRIVATE).getBoolean(mIsNeedReleaseDataKey,
					true);
			// 如果确认后不再为第一次打开，就不再释放数据
			if(!isNeedReleaseData){
				return false;
			}

			String[] files = context.getAssets().list("");
				for(String file : files){
					if(file.equals(dataZipFileName)){
						return true;
					}

					if(file.equals(extdataZipFileName)){
						return true;
					}

					if(file.equals(extobbZipFileName)){
						return true;
					}
				}
            return false;
        } catch (Exception e) {
            e.printStackTrace();
			LogUtil.e(Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * 是否需要动态请求读写权限
     */
    static boolean isNeedDynamicRequestPermission(Context context) {
        // Below Android 6.0 no runtime request is needed; from there on, a request is reported as
        // needed unless all-files access is already granted, and any error also answers true.
        try {
            // Android低版本,不必须进行动态请求,返回不需要动态请求
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            if (XXPermissions.isGranted(context, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
			LogUtil.e(Log.getStackTraceString(e));
            return true;
        }
    }

    /**
     * Scales by display density and rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
     * + 0.5, which truncates to 28 px.
     */
    public static int dip2px(Activity context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

    /**
     * Get current apk version code
     */
    public static String getVersionCode(Context context) throws PackageManager.NameNotFoundException {

		// Returns the package's integer versionCode as a decimal string, e.g. "100"; throws if the
		// package lookup fails.
		return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).versionCode);
    }

	/**
	 * A missing meta-data bundle or a failed lookup is caught and gives null, which the caller
	 * reports with a toast.
	 */
	static String getNextActivityClassName(Context context) {
		if(context == null){
			return null;
		}
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return applicationInfo.metaData.getString(mNextActivityClassNameKey);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(Log.getStackTraceString(e));
			return null;
		}
	}

    public static String[] getAssetsFileNames(AssetManager asset) throws Exception{
        return asset.list("");
    }

    public static boolean hasSomeFileInAssetsFileNames(String strFileName, Context context) throws Exception {
        // Lists the assets root once per process; later calls search the cached array even when a
        // different context is passed.
        if(assetsFileNames == null){
            assetsFileNames = getAssetsFileNames(context.getAssets());
        }

        for(int i=0; i<assetsFileNames.length; i++){
            if(assetsFileNames[i].equals(strFileName)){
                return true;
            }
        }

        return false;
    }

    public static String InputStreamString2String(InputStream is) throws Exception{

        StringBuilder stringBuilder = new StringBuilder();

		// The \A delimiter reads the whole text as one token, line breaks included.
		Scanner sc = new Scanner(is, "utf-8").useDelimiter("\\A");
		while(sc.hasNext()){
		    stringBuilder.append(sc.next());
        }
		// Closing the scanner also closes the given stream; an empty stream gives an empty string,
		// because hasNext is false at once.
		sc.close();

        return stringBuilder.toString();
    }

}
