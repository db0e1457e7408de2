/*
 * Produces an id made of the current epoch milliseconds followed by eight characters of a random
 * UUID.
 */
package com.beldarix.utils;

import java.util.UUID;

public class IDUtils {
	/**
	 * 封装时间加UUID得到唯一标识
	 */
	public static String generateId() {
		long millisNow = Long.valueOf(System.currentTimeMillis());
		String id = UUID.randomUUID().toString().substring(0, 8);
		return millisNow + id;
	}
}
