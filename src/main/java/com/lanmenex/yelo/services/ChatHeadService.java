package com.lanmenex.yelo.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanmenex.yelo.R;
import com.lanmenex.yelo.Yelo;

public class ChatHeadService extends Service implements Yelo.WaitingListener {

	private WindowManager windowManager;
	private ImageView chatHead;
	private WindowManager.LayoutParams params;
	private CountDownTimer timer;
	private String TAG = getClass().getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "Start");
		return super.onStartCommand(intent, START_FLAG_RETRY, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		chatHead = new ImageView(this);
		chatHead.setImageResource(R.drawable.app_icon);

		// Overlay window sized to the icon. The flags turn the screen on, show it over the lock
		// screen and keep the screen on while it is attached.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				PixelFormat.TRANSLUCENT);

		// With RIGHT gravity, x is an offset from the right edge, so x = 0 pins the icon to that
		// edge, 100 pixels below the top.
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.x = 0;
		params.y = 100;

		windowManager.addView(chatHead, params);
		chatHead.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// remember the initial position.
					initialX = params.x;
					initialY = params.y;

					// get the touch location
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					return true;
				case MotionEvent.ACTION_UP:
					return true;
				case MotionEvent.ACTION_MOVE:
					// Calculate the X and Y coordinates of the view; x counts from the right edge,
					// so a drag to the right lowers it.
					params.x = initialX
							- (int) (event.getRawX() - initialTouchX);
					params.y = initialY
							+ (int) (event.getRawY() - initialTouchY);
					// Update the layout with new X & Y coordinate
					windowManager.updateViewLayout(chatHead, params);
					return true;
				}
				return false;
			}
		});

		// 10-second lifetime with 1-second ticks. The elapsed seconds are logged, e.g. 7000 ms
		// left logs 3, and the icon is removed when it finishes; stopping earlier cancels it.
		timer = new CountDownTimer(10000, 1000) {
			public void onTick(long millisUntilFinished) {
				Log.v(TAG, "timePassed"
						+ (10000 - millisUntilFinished)
						/ 1000);
			}

			public void onFinish() {
				windowManager.removeView(chatHead);
				chatHead = null;
			}
		};
		timer.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		if (chatHead != null) {
			windowManager.removeView(chatHead);
		}
	}

	@Override
	public void onTimePassed(long timePassed) {
		Log.v(TAG, "timePassed" + timePassed / 1000);
	}

	@Override
	public void onWaitCompeleted() {

	}
}
