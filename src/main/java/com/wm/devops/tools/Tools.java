/*
 * Prints console messages filtered by one shared static level, and wraps Commons Codec Base64 for
 * encoding and decoding.
 */
package com.wm.devops.tools;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class Tools {

	/**
	 * A negative level silences even error; any value above 2 acts like 2.
	 */
	private static int level = 1;// 0:error,1:info,2:debug
	private static Base64 base64 = new Base64();

	public static void setDebug(int num) {
		level = num;
	}

	public static void debug(String str) {
		if (level > 1)
			System.out.println(str);
	}

	public static void info(String str) {
		if (level > 0)
			System.out.println(str);
	}

	public static void error(String str) {
		if (level >= 0)
			System.err.println(str);
	}

	/**
	 * The byte-to-String conversions here and in decode use the platform default charset.
	 */
	public static String encode(byte[] bstr) {

		return new String(base64.encode(bstr));
	}

	/**
	 * Try to decode string
	 * 
	 * @param inputString
	 * @return decoded String
	 * @throws IOException
	 *             if error
	 */
	public static String decode(String inputString) throws IOException {

		return new String(base64.decode(inputString));
	}

	private static void printMap(Map<String, Object> map) {
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			Object val = entry.getValue();

			debug(key + "=" + val);
		}
	}
}
