/*
 * Downloads one file from the address in the launching intent into a given directory, splitting it
 * into 20 byte ranges that parallel threads fetch, and shows progress in a dialog. onCreate reads
 * the extras, builds the handler, queues the initialize message and creates the dialog. The
 * handler then sizes and preallocates the file and starts the threads. Each thread writes its
 * range at its own offset and posts byte counts, which the handler sums on the main thread until
 * the total equals the file size and the install button appears. Install returns the file path to
 * the caller; cancel sets a flag that the threads check between reads.
 */
package com.crystal.pvza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 显示下载进度界面
 *
 */
public class DownloaderActivity extends Activity {
	/**
	 * The handler switches on these values; the install and cancel values also travel inside the
	 * dialog buttons' messages.
	 */
	private static final int MESSAGE_INITIALIZE = 0;
	private static final int MESSAGE_PROGRESS = 1;
	private static final int MESSAGE_COMPLETE = 2;
	private static final int MESSAGE_INSTALL = 3;
	private static final int MESSAGE_CANCEL = 4;

	private static final int DIALOG_PROGRESS = 0;
	/**
	 * Result code returned with the saved path when install is pressed; cancel returns
	 * RESULT_CANCELED instead.
	 */
	public static final int RESULT_INSTALL = 1;

	/**
	 * Sum of the byte counts reported so far; it is changed only inside the handler, never by the
	 * worker threads.
	 */
	private int mProgress = 0;
	/**
	 * Progress bar maximum used until initDownload replaces it with the server's content length.
	 */
	private int mFileSize = 100;
	private String mAddress;
	private String mDirectory;
	private String mFileName;//包括目录和文件名
	private URL mFileUrl;
	private ProgressDialog mProgressDialog;
	private Handler mProgressHandler;
	/**
	 * Number of ranges; the first 19 share the size equally and the last one takes the remainder.
	 */
	private static final int DownloaderThreadsCount = 20;
	/**
	 * Written by the cancel message on the main thread and read by every worker, hence volatile.
	 */
	private volatile boolean mStopThreads = false;
	private Thread[] mDownloaderThreads;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// getData must run first because the handler and initDownload use the address and file
		// name. The queued message is handled only after onCreate returns, so showDialog has
		// already created the dialog the handler touches.
		getData();
		setMessageHandler();
		mProgressHandler.sendEmptyMessage(MESSAGE_INITIALIZE);
		// 异步显示下载框
		showDialog(DIALOG_PROGRESS);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Message msg;
		switch (id) {
		case DIALOG_PROGRESS:
			// 进度条对话框
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("正在下载文件");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setProgress(mProgress);
			mProgressDialog.setMax(mFileSize);// 初始化文件大小
			// 安装按钮，使用消息Handler
			msg = new Message();
			msg.what = MESSAGE_INSTALL;
			msg.setTarget(mProgressHandler);
			mProgressDialog.setButton(AlertDialog.BUTTON_POSITIVE, "安装", msg);
			// 取消按钮
			msg = new Message();
			msg.what = MESSAGE_CANCEL;
			msg.setTarget(mProgressHandler);
			mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", msg);
			// 进度条对话框无法取消
			mProgressDialog.setCancelable(false);
			dialog = mProgressDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * 获取Intent中的地址与目录
	 */
	private void getData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mAddress = bundle.getString("address");
		mDirectory = bundle.getString("direction");
		// 从地址中解析文件名
		mFileName = mDirectory + mAddress.substring(mAddress.lastIndexOf('/'));
	}

	/**
	 * 初始化下载连接
	 */
	private boolean initDownload() {
		// 检查sdcard是否可读写
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast toast = Toast.makeText(this, "SD不可读写！", Toast.LENGTH_LONG);
			toast.show();
			// The delay keeps the toast visible for two seconds before the cancel message finishes
			// the activity.
			mProgressHandler.sendEmptyMessageDelayed(MESSAGE_CANCEL, 2000);
			return false;
		}
		// 文件名必须是目录下的一个文件
		String name = mAddress.substring(mAddress.lastIndexOf('/') + 1);
		if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		// 先删除以前的文件
		File file = new File(mFileName);
		if (file.exists()) {
			file.delete();
		}
		// 得到文件的长度
		try {
			mFileUrl = new URL(mAddress);
			HttpURLConnection conn = (HttpURLConnection) mFileUrl
					.openConnection();
			conn.setDoInput(true);
			// 一定要调用connect()获取头信息
			conn.connect();
			// This length becomes both the preallocated file length and the progress bar maximum.
			mFileSize = conn.getContentLength();
			RandomAccessFile randomFile = new RandomAccessFile(mFileName, "rw");
			randomFile.setLength(mFileSize);
			randomFile.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 根据消息改变进度
	 */
	private void setMessageHandler() {
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Intent intent;
				Bundle bundle;
				switch (msg.what) {
				// Handled once, queued from onCreate; on success the install button stays hidden
				// until the complete message shows it again.
				case MESSAGE_INITIALIZE:
					// 初始化进度信息
					if (initDownload()) {
						// 开始多线程下载
						startDownloaderThreads();
						// 初始化进度条
						mProgressDialog.setMax(mFileSize);
						// 不能安装
						mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setVisibility(View.GONE);
					} else {
						// 初始化下载连接失败，只能取消
						mProgressDialog.getButton(
								AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						mProgressDialog.getButton(
								AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
					}
					break;
				case MESSAGE_PROGRESS:
					// 进度信息
					// 收到的长度
					Log.d("message", "progress " + mProgress);
					// arg1 is the byte count of one worker's write, so the equality test below
					// holds only after every range has been fully written.
					mProgress += msg.arg1;
					mProgressDialog.setProgress(mProgress);
					// 如果进度完毕则设置下载完成消息
					if (mProgress == mFileSize) {
						mProgressHandler.sendEmptyMessage(MESSAGE_COMPLETE);
					}
					break;
				case MESSAGE_COMPLETE:
					// 下载完成
					Log.d("message", "complete ");
					// 可以安装
					mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE)
							.setVisibility(View.VISIBLE);
					break;
				case MESSAGE_INSTALL:
					// 开始安装
					Log.d("message", "install ");
					// The launching intent is reused to carry the saved path back under the key
					// filename.
					intent = getIntent();
					bundle = new Bundle();
					bundle.putString("filename", mFileName);
					intent.putExtras(bundle);
					setResult(RESULT_INSTALL, intent);
					finish();
					break;
				case MESSAGE_CANCEL:
					// 取消
					Log.d("message", "cancel ");
					// Workers notice the flag only after their current read and write finish.
					mStopThreads = true;
					setResult(RESULT_CANCELED);
					finish();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 开始多线程下载
	 */
	private void startDownloaderThreads() {
		mDownloaderThreads = new Thread[DownloaderThreadsCount];
		int[] fileStartPos = new int[DownloaderThreadsCount];
		// Dividing by 19 rather than 20 leaves the remainder for the last thread: a 1000-byte file
		// gives subSize 52, starts 0, 52, …, 988, and a last range of 1000 − 52·19 = 12 bytes; a
		// 950-byte file gives a last range of 0.
		int subSize = mFileSize / (DownloaderThreadsCount - 1);

		fileStartPos[0] = 0;
		for (int i = 1; i < DownloaderThreadsCount; ++i) {
			// Each start is the previous start plus subSize; the new array holds zeros, so += acts
			// as a plain assignment.
			fileStartPos[i] += fileStartPos[i - 1] + subSize;
		}
		for (int i = 0; i < DownloaderThreadsCount; ++i) {
			// The last thread takes what the 19 equal ranges leave, which is less than subSize and
			// may be zero.
			if (i == DownloaderThreadsCount - 1) {
				mDownloaderThreads[i] = new Thread(new DownloaderRunnable(
						fileStartPos[i], mFileSize - subSize
								* (DownloaderThreadsCount - 1), i));
			} else {
				mDownloaderThreads[i] = new Thread(new DownloaderRunnable(
						fileStartPos[i], subSize, i));
			}
			mDownloaderThreads[i].start();
		}
	}

	// 下载多线程类
	class DownloaderRunnable implements Runnable {
		/**
		 * mSizeMax is the length of this thread's range; mIndex appears only in the log line.
		 */
		private int mStartPos;// 文件初始位置
		private int mSizeMax;
		private int mIndex;

		public DownloaderRunnable(int startPos, int sizeMax,int index) {
			mStartPos = startPos;
			mSizeMax = sizeMax;
			mIndex = index;
		}

		public void run() {
			int curSize = 0;
			byte[] buffer;
			InputStream is;
			RandomAccessFile randomFile;

			// An empty last range, as when the size divides evenly by 19, ends the thread at once.
			if (mSizeMax == 0)
				return;
			// Each pass opens a new connection whose Range header starts at the first byte this
			// thread has not yet written, so a failed pass retries from the same point.
			do {
				try {
					// 得到请求的数据
					HttpURLConnection conn = (HttpURLConnection) mFileUrl
							.openConnection();
					conn.setDoInput(true);
					// 设置所要接收的数据范围
					conn.setRequestProperty("Range", "bytes="
							+ (mStartPos + curSize) + "-");
					conn.connect();
					is = conn.getInputStream();
					// 本次可读取的长度，还没有数据时读到本段结束
					int count = is.available();
					// The read is bounded by what is buffered but never goes past the range end:
					// with 52 bytes left and 4096 available, count becomes 52; with nothing
					// available it asks for the whole remainder.
					if (count == 0 || curSize + count > mSizeMax) {
						count = mSizeMax - curSize;
					}
					buffer = new byte[count];
					// 实际读到的长度
					count = is.read(buffer);
					is.close();
					// A negative count means the stream ended, and this thread stops.
					if (count < 0) {
						break;
					}
					// 写入
					randomFile = new RandomAccessFile(mFileName, "rw");
					// The file is reopened on every pass and the bytes go to mStartPos + curSize,
					// so the threads write disjoint parts of the preallocated file.
					randomFile.seek(mStartPos + curSize);
					randomFile.write(buffer, 0, count);
					randomFile.close();
					// 更新进度
					Message msg = new Message();
					msg.what = MESSAGE_PROGRESS;
					// Only the bytes actually read are reported and added, since read may return
					// fewer than requested.
					msg.arg1 = count;
					mProgressHandler.sendMessage(msg);
					curSize += count;
				} catch (IOException e) {
					// An IOException leaves curSize unchanged, so the loop retries the same offset
					// unless cancel has set the flag.
					e.printStackTrace();
				}
			} while (curSize < mSizeMax && !mStopThreads);
			Log.d("download thread","index "+mIndex+" completed Size "+curSize);
		}
	}
}
