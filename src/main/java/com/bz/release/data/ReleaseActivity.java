/*
 * Launch screen that shows an asset image as its background, then either releases packed data on a
 * worker thread or goes straight on. A handler on the main thread receives 100 to start the
 * activity named in the manifest meta-data, or 101 to report a failure.
 */
package com.bz.release.data;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.InputStream;

public class ReleaseActivity extends Activity {

	/**
	 * 100 builds a launcher intent for the class read by getNextActivityClassName, starts it in a
	 * new task and finishes this screen; if no class name is found it only shows a toast and
	 * stays.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 100:
					String packageName = getPackageName();
					String nextClass = ReleaseUtils.getNextActivityClassName(ReleaseActivity.this);
					if(nextClass == null){
						Toast.makeText(ReleaseActivity.this, "nextClass: null", Toast.LENGTH_LONG).show();
					}else{
						Intent intent = new Intent();
						intent.setClassName(packageName, nextClass);
						intent.setAction("android.intent.action.MAIN");
						intent.addCategory("android.intent.category.LAUNCHER");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						ReleaseActivity.this.finish();
					}
					break;

				case 101:
					Toast.makeText(ReleaseActivity.this, "数据释放失败", Toast.LENGTH_LONG).show();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate: call");
        super.onCreate(savedInstanceState);

		//背景
		try {
			// A missing or unreadable background image is only printed, and startup continues
			// without it.
			RelativeLayout bzbackLayout = new RelativeLayout(ReleaseActivity.this);
			RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			InputStream inputStream = getAssets().open("bzBackground.png");
			Drawable background = Drawable.createFromStream(inputStream, "bzBackground.png");
			inputStream.close();
			bzbackLayout.setBackground(background);
			addContentView(bzbackLayout, backgroundParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must run before any release: isNeedReleaseData also creates the progress dialog that
		// ReleaseUtils later shows with this activity.
		boolean isNeedReleaseData = ReleaseUtils.isNeedReleaseData(ReleaseActivity.this);
		System.out.println("isNeedReleaseData: " + isNeedReleaseData);
		if(!isNeedReleaseData){
			handler.sendEmptyMessage(100);
		}else{
			releaseData();
		}
    }

	private void releaseData(){

		System.out.println("releaseData: call");
		// startReleaseData has to run off the main thread, so it runs here; the delay of 0 posts
		// the result to the handler at once.
		new Thread(){
			@Override
			public void run() {
				super.run();

				boolean isSuccess = ReleaseUtils.startReleaseData(ReleaseActivity.this);
				if(isSuccess){
					handler.sendEmptyMessageDelayed(100, 0);
				}else{
					handler.sendEmptyMessageDelayed(101, 0);
				}
			}
		}.start();

	}


}
