/*
 * Extracts a tag's '|'-separated fields from a server reply by a plain substring search for the
 * first opening tag and its closing tag.
 */
package com.crystal.pvza;

// 服务器返回内容的解析
class MyXMLParser {

	/**
	 * 取得第一个<name>节点的值，以'|'分隔，保留空值；没有该节点时返回null
	 */
	public static String[] GetNode(String content, String name) {
		String head = "<" + name + ">";
		int start = content.indexOf(head);
		if (start < 0)
			return null;
		start += head.length();
		int end = content.indexOf("</" + name + ">", start);
		if (end < 0)
			return null;
		return content.substring(start, end).split("\\|", -1);
	}
}
