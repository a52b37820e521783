/*
 * Reads the whole file at path into mData in one go; if opening or reading fails, it logs the
 * error and mData stays an empty array, never null.
 */
package com.crystal.pvza;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// *.dat资源：整个文件读入内存交给游戏引擎
class Resource {
	public byte[] mData = new byte[0];

	Resource(String path, Context context) {
		try {
			File file = new File(path);
			byte[] data = new byte[(int) file.length()];
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			dis.readFully(data);
			dis.close();
			mData = data;
		} catch (IOException e) {
			Log.e("resource", "cannot read " + path + ": " + e);
		}
	}
}
