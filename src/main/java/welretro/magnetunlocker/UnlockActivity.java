/*
 * Each time it resumes, wakes the screen, shows over the lock screen and dismisses the keyguard,
 * then finishes itself 500 ms later.
 */
package welretro.magnetunlocker;

import android.app.Activity;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class UnlockActivity extends Activity{
	protected void onResume() {
		super.onResume();
	Window wind=getWindow();
	wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	// Created in onResume on the main thread, this Handler runs finish on that same thread.
	Handler cHandler = new Handler();
	// 延时关闭本界面
	cHandler.postDelayed(new Runnable() {
		@Override
		public void run() {
			UnlockActivity.this.finish();
		}
	}, 500);
}}
