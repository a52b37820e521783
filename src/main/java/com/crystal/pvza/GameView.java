/*
 * Displays frames that native code draws and passes key presses to it. The constructor gives the
 * shared resource bytes and the 800x480 size to native init. It then starts a runnable that
 * renders into mPixels, copies them into mFrame, invalidates and reposts itself every 40 ms.
 * onDraw stretches mFrame over the whole view when mIsFullScreen is 1, and otherwise centers it
 * unscaled. onPause and onResume stop and restart that loop.
 */
package com.crystal.pvza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

// 游戏视图：显示引擎绘出的每一帧，并把按键交给引擎
class GameView extends View {
	private static final int WIDTH = 800, HEIGHT = 480;// 引擎画面尺寸
	private static final int FRAME_TIME = 40;// 每帧间隔(毫秒)

	private GameActivity mActivity;
	private int[] mPixels = new int[WIDTH * HEIGHT];
	private Bitmap mFrame = Bitmap.createBitmap(WIDTH, HEIGHT,
			Bitmap.Config.ARGB_8888);
	private Paint mPaint = new Paint();

	GameView(GameActivity activity) {
		super(activity);
		mActivity = activity;
		mPaint.setFilterBitmap(activity.mIsFilterBitmap);
		init(GameActivity.mResource.mData, WIDTH, HEIGHT);
		onResume();
	}

	private Runnable mNextFrame = new Runnable() {
		public void run() {
			render(mPixels);
			mFrame.setPixels(mPixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
			invalidate();
			postDelayed(this, FRAME_TIME);
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		if (mActivity.mIsFullScreen == 1)
			canvas.drawBitmap(mFrame, null, new Rect(0, 0, getWidth(),
					getHeight()), mPaint);
		else
			canvas.drawBitmap(mFrame, (getWidth() - WIDTH) / 2,
					(getHeight() - HEIGHT) / 2, mPaint);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return key(keyCode, true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return key(keyCode, false);
	}

	// 停止绘制
	public void onPause() {
		removeCallbacks(mNextFrame);
	}

	// 恢复绘制
	public void onResume() {
		// Removing first stops repeated onResume calls, such as the one from the constructor, from
		// running two loops at once.
		removeCallbacks(mNextFrame);
		post(mNextFrame);
	}

	private static native void init(byte[] resource, int width, int height);

	private static native void render(int[] pixels);

	private static native boolean key(int keyCode, boolean down);
}
