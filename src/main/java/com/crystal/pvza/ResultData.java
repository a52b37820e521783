/*
 * Holds a register or login reply and packs it for native code with DataOutputStream, big-endian.
 * Each int takes 4 bytes, updown and orientation take 1 byte, and each string is a 4-byte length
 * followed by its GBK bytes. Each array is preceded by its int count. The constructor sizes rank
 * and msg and fills them with empty entries for the caller to set.
 */
package com.crystal.pvza;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 注册登陆的结果，交给游戏引擎
class ResultData {
	public String uid;
	public String pwd;
	public String mobile;
	public int flag;
	public int ver;
	public String updateurl;
	public Rank[] rank;// 排行榜
	public Msg[] msg;// 公告

	static class Rank {
		public int index;
		public String uid;
		public int score;
		public String region;
		public byte updown;
	}

	static class Msg {
		public byte orientation;
		public String title;
		public String content;
		public String imageUrl;
		public String hyperlink;
	}

	ResultData(int rankCount, int msgCount) {
		rank = new Rank[rankCount];
		for (int i = 0; i < rankCount; ++i)
			rank[i] = new Rank();
		msg = new Msg[msgCount];
		for (int i = 0; i < msgCount; ++i)
			msg[i] = new Msg();
	}

	/**
	 * 按字段顺序写出：数字为数字，字符串为GBK字节及其长度
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			writeString(out, uid);
			writeString(out, pwd);
			writeString(out, mobile);
			out.writeInt(flag);
			out.writeInt(ver);
			writeString(out, updateurl);
			out.writeInt(rank.length);
			for (Rank r : rank) {
				out.writeInt(r.index);
				writeString(out, r.uid);
				out.writeInt(r.score);
				writeString(out, r.region);
				out.writeByte(r.updown);
			}
			out.writeInt(msg.length);
			for (Msg m : msg) {
				out.writeByte(m.orientation);
				writeString(out, m.title);
				writeString(out, m.content);
				writeString(out, m.imageUrl);
				writeString(out, m.hyperlink);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	private static void writeString(DataOutputStream out, String s)
			throws IOException {
		// Every string field must be set before toByteArray, as a null one fails here; "北京" gives
		// 4 GBK bytes, written as 0,0,0,4 and then those bytes.
		byte[] b = s.getBytes("gbk");
		out.writeInt(b.length);
		out.write(b);
	}
}
