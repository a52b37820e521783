/*
 * Integer codes that tell callbacks which screen a message comes from: register or login outcome,
 * ranking, advertising or downloader.
 */
package com.crystal.pvza;

// 常量
class CallbackMessage {

	// 注册登陆界面回调消息
	public static final int MESSAGE_REGLOG_Succeed = 0;
	public static final int MESSAGE_REGLOG_Fail = 1;
	public static final int MESSAGE_REGLOG_Cancel = 2;
	// 排行榜回调消息
	public static final int MESSAGE_RANKING = 3;
	// 增值回调消息
	public static final int MESSAGE_ADVERTISING = 4;
	// 下载管理回调消息
	public static final int MESSAGE_DOWNLOADER = 5;

}
