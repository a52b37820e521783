/*
 * Starts the game. A disclaimer must be accepted first; then network, external storage and screen
 * height are checked, and for heights above 480 the user picks a full-screen or centred mode.
 * init() copies assets and loads the resource data on a background thread while a logo animation
 * plays. When the logo's handler fires, it waits for the resource, builds the GameView, makes it
 * the content and clears the static resource field. Lifecycle and key events go to the game view
 * once it exists, destroying the activity kills the process, and a native library is loaded when
 * the class is initialized.
 */
package com.crystal.pvza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameActivity extends Activity {
	// 状态标记
	public int mIsFullScreen = 0;
	/**
	 * mIsFullScreen and mIsFilterBitmap are set by the mode dialog before init runs; with a height
	 * of exactly 480 they keep 0 and false.
	 */
	public boolean mIsFilterBitmap = false;

	/**
	 * Static handoff: the loader thread assigns it, and the logo handler polls for it and sets it
	 * back to null once the game view is built.
	 */
	public static Resource mResource;// 当前*.dat资源

	// 游戏视图
	private GameView mGameview;
	/**
	 * Non-null only while the logo plays; onPause relies on this to finish the activity if it is
	 * left during the logo.
	 */
	private LogoAnimation mLogo;// 画面
	// 手机窗口尺寸保存
	private int mWinWidth, mWinHeight;
	// 对话框
	private AlertDialog mFullScreen;
	/**
	 * Error dialog whose message is set by the agreement handler just before it is shown; its only
	 * button finishes the activity.
	 */
	private AlertDialog mCheck;
	private AlertDialog mAgreement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 读取当前手机尺寸，并确定是否允许全屏
		mWinWidth = win.getWindowManager().getDefaultDisplay().getWidth();
		mWinHeight = win.getWindowManager().getDefaultDisplay().getHeight();
		// 创建对话框
		mFullScreen = createFullScreenDialog(this);
		// All three dialogs are built up front because the agreement button's handler uses mCheck
		// and mFullScreen; only the agreement dialog is shown here.
		mCheck = createCheckDialog(this);
		mAgreement = createAgreementDialog(this);
		mAgreement.show();
	}

	/**
	 * 加载资源并播放Logo动画，结束后创建游戏视图
	 */
	private void init() {
		// Loading runs off the main thread so the logo animation can play in the meantime.
		Thread loadResourceThread = new Thread(new Runnable() {

			public void run() {

				long time = System.currentTimeMillis();
				CreateFilesFromAssets();
				// Reads a fixed path on external storage, which the agreement checks have required
				// to be mounted.
				mResource = new Resource("/sdcard/Resource.dat",
						GameActivity.this);
				time = System.currentTimeMillis() - time;
				Log.e("resource thread", "load finish,time:" + time);
			}
		});
		loadResourceThread.start();
		Handler logoFinishHandler = new Handler() {
			public void handleMessage(Message msg) {
				mLogo = null;
				// This runs on the main thread and blocks it in 5 ms sleeps until the loader has
				// assigned mResource.
				while (mResource == null) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.e("logo animation", "over");
				mGameview = new GameView(GameActivity.this);
				Log.e("game thread", "init end");
				GameActivity.this.setContentView(mGameview);
				// Cleared only after the GameView constructor has run.
				mResource = null;
			}
		};
		// The handler is passed to the animation, and any message it receives ends the logo phase.
		mLogo = new LogoAnimation(this, Color.BLACK,logoFinishHandler);
		mLogo.setFrames();
		RelativeLayout layout = mLogo.start();
		setContentView(layout);
	}

	// 创建免责声明对话框
	private AlertDialog createAgreementDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("免责声明");
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 检查网络配置
				ConnectivityManager connectivityManager = (ConnectivityManager) GameActivity.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkinfo = connectivityManager
						.getActiveNetworkInfo();
				// The checks run in order and the first failure sets the error text; only those
				// failure branches fall through to mCheck.show().
				if (networkinfo == null || !networkinfo.isAvailable()) {
					mCheck.setMessage("没有检测到任何网络连接，程序退出！");
				}
				// 检查存储卡是否可以正常读取
				else if (Environment.getExternalStorageState().compareTo(
						Environment.MEDIA_MOUNTED) != 0) {
					mCheck.setMessage("无法正常访问存储卡，程序退出！");
				}
				// 检查分辨率
				else if (mWinHeight < 480) {
					mCheck.setMessage("不支持的屏幕分辨率，程序退出！");
				} else if (mWinHeight > 480) {
					// 超过480分辨率询问是否全屏
					mFullScreen.show();
					return;
				} else {
					// 保持480原始分辨率
					init();
					return;
				}
				mCheck.show();
			}
		});
		builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GameActivity.this.finish();
			}
		});
		// 生成免责声明内容
		ScrollView scrollView = new ScrollView(context);
		TextView textView = new TextView(context);
		textView
				.setText(" 1、适用于Android 1.6及以上版本，最佳分辨率为480*800和480*854；\n 2、不得以任何形式用于商业用途，仅限于内部学习交流使用；\n"
						+ " 3、某些功能需要互联网服务，包括注册账号、分数上传等等；\n"
						+ " 4、在用户自愿的前提下通过激活账号获取更多的服务内容；\n"
						+ " 5、测试环境相对有限，可能会在不同的系统上引发不同的问题；\n"
						+ " 6、未经允许的情况下，任何人不得擅自传播本程序；\n 7、如您对本程序感兴趣，请自觉购买宝开公司正版游戏产品；\n"
						+ " 8、游戏版权归属宝开游戏（PopCap Games）所有；\n 9、如果您选择同意则自动接受上述条款，否则请选择拒绝；\n");
		textView.setPadding(20, 20, 10, 10);
		scrollView.addView(textView);
		builder.setView(scrollView);
		// Not cancellable, so the back key cannot skip the choice.
		builder.setCancelable(false);
		return builder.create();
	}

	// 创建游戏环境检查对话框
	private AlertDialog createCheckDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("错误");
		builder.setPositiveButton("退出游戏",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GameActivity.this.finish();
					}
				});
		builder.setCancelable(false);
		return builder.create();
	}

	// 创建窗口化与全屏幕选择对话框
	private AlertDialog createFullScreenDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择游戏模式");
		builder.setMessage("全屏模式适合配置较高的设备才能运行流畅，否则请选择居中模式。");
		builder.setPositiveButton("高画质全屏",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// High quality sets both flags and low quality means full screen without
						// filtering; centred leaves mIsFilterBitmap unchanged, false by default.
						mIsFullScreen = 1;
						mIsFilterBitmap = true;
						init();
					}
				});
		builder.setNeutralButton("低画质全屏",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mIsFullScreen = 1;
						mIsFilterBitmap = false;
						init();
					}
				});
		builder.setNegativeButton("居中显示",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mIsFullScreen = 0;
						init();
					}
				});
		builder.setCancelable(false);
		return builder.create();
	}

	// 游戏已经暂停
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("activity", "pause");
		// Once the game view exists, only its onPause runs here; leaving during the logo finishes
		// the activity.
		if (mGameview != null)
			mGameview.onPause();
		if (mLogo != null)//app调为后台后，将执行该函数
			finish();
	}

	// 游戏重新开始
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("activity", "restart");
	}

	// 游戏恢复绘制
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("activity", "resume");
		if (mGameview != null)
			mGameview.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("activity", "start");
	}

	// 游戏停止
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("activity", "stop");
	}

	// 将按键接到GameView
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Until the game view exists, every key is reported as handled; after that, a key reaches
		// the default handling only when the game view declines it.
		if (mGameview == null)
			return true;
		if (mGameview.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	// 将按键接到GameView
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mGameview == null)
			return true;
		if (mGameview.onKeyUp(keyCode, event))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ending the process means the next launch starts fresh, with the static fields reset and
		// the native library loaded again.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		Log.d("activity", "destroy");
	}

	// 将assets/all下的文件写入files目录，并把其中的jpg图片转换为565格式
	public void CreateFilesFromAssets() {
		try {
			// An IOException from list() is ignored, and the conversion below still runs over
			// whatever is in the private files directory.
			String[] filesName = getAssets().list("all");
			int len = filesName.length;
			for (int i = 0; i < len; ++i) {
				CreateFile(filesName[i]);
			}
		} catch (IOException e) {
		}
		// fileList() covers the whole private directory, so .jpg files copied on earlier runs are
		// converted again as well.
		String[] filesName = fileList();
		int fileNum = filesName.length;
		for (int i = 0; i < fileNum; ++i) {
			if (filesName[i].endsWith(".jpg")) {
				String pathName = getFilesDir().getPath() + "/" + filesName[i];
				Bitmap bitmap = BitmapFactory.decodeFile(pathName);

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int[] pixels32 = new int[width * height];
				// 得到32位存储的像素值
				bitmap.getPixels(pixels32, 0, width, 0, 0, width, height);
				// Two bytes per pixel.
				byte[] buffer = new byte[width * height * 2];
				for (int j = 0; j < pixels32.length; ++j) {
					int c32 = pixels32[j];
					// Keeps the top 5 bits of red, 6 of green and 5 of blue: 0xFFFF8040 gives
					// 0xF800 | 0x0400 | 0x08 = 0xFC08, stored low byte first as 0x08, 0xFC.
					int c16 = (((0xf80000) & c32) >> 8)
							| (((0x00fc00) & c32) >> 5)
							| (c32 & 0xf8) >> 3;
					buffer[j * 2] = (byte) (c16);
					buffer[j * 2 + 1] = (byte) (c16 >> 8);
				}
				try {
					// The output sits beside its source with b appended, so a.jpg becomes a.jpgb.
					String filename = filesName[i] + "b";
					FileOutputStream fos = openFileOutput(filename, MODE_PRIVATE);
					fos.write(buffer);
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 根据名字写入文件到项目私有目录
	 *
	 * @param filename
	 */
	private void CreateFile(String filename) {
		try {
			String filepath = "all/" + filename;
			InputStream is = getAssets().open(filepath);
			// 取得文件大小
			int size = is.available();
			// The buffer is sized from available() and filled by one read, then written to a
			// private file of the same name, replacing any earlier copy.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			FileOutputStream fos = openFileOutput(filename, MODE_PRIVATE);
			fos.write(buffer);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static {
		// Runs once when the class is first initialized, before onCreate.
		System.loadLibrary("gameandroid");
	}
}
