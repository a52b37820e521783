/*
 * Shows a list of drawables one at a time, centered on a solid background, then sends empty
 * message 0 to the handler. setFrames must run before start, since mFrames stays null until then.
 * start builds the layout and returns it for the caller to show. It also resets the index and
 * posts the runnable, which shows the next frame and reposts itself on the same handler.
 */
package com.crystal.pvza;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

// Logo动画：居中依次播放各帧，播放完毕后通知Handler
class LogoAnimation {
	private static final int FRAME_TIME = 400;// 每帧显示时间(毫秒)

	private Context mContext;
	private int mColor;// 背景颜色
	private Handler mHandler;
	private int[] mFrames;
	private int mIndex;
	private ImageView mImage;

	LogoAnimation(Context context, int color, Handler handler) {
		mContext = context;
		mColor = color;
		mHandler = handler;
	}

	// 取得Logo的各帧
	public void setFrames() {
		mFrames = new int[] { R.drawable.logo1, R.drawable.logo2,
				R.drawable.logo3 };
	}

	// 开始播放，返回显示动画的布局
	public RelativeLayout start() {
		RelativeLayout layout = new RelativeLayout(mContext);
		layout.setBackgroundColor(mColor);
		mImage = new ImageView(mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(mImage, params);
		mIndex = 0;
		mHandler.post(mNextFrame);
		return layout;
	}

	private Runnable mNextFrame = new Runnable() {
		public void run() {
			if (mIndex < mFrames.length) {
				mImage.setImageResource(mFrames[mIndex++]);
				// With three frames, the message goes out after 3 × 400 = 1200 ms.
				mHandler.postDelayed(this, FRAME_TIME);
			} else {
				// 最后一帧结束
				mHandler.sendEmptyMessage(0);
			}
		}
	};
}
