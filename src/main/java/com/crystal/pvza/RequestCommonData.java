/*
 * Holds fixed request parameters set once in the constructor; only imsi is left non-final for
 * callers to fill in.
 */
package com.crystal.pvza;

class RequestCommonData {
	public final int mid;	//库编号 
	public final int cid;	//客户端编号
	public final String smsc;	//服务器编号
	public final String ver;	//接口版本号 
	public String imsi;			//用户imsi
	public final int pid;	//栏目编号
	public final int timeout;			//最大超时时间
	RequestCommonData()
	{
		mid = 1466;	//库编号 
		cid = 1005;	//客户端编号
		smsc = "8613800755500";	//服务器编号
		ver = "1";	//接口版本号 
	
		pid = 1511;	//栏目编号
		timeout = 5000;
	}
}
