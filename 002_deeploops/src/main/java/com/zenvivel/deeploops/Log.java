/*
 * Formats tagged, timestamped messages and writes them to the Max console, through error() for e
 * and post() for v.
 */
package com.zenvivel.deeploops;

import com.cycling74.max.MaxObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	
	/**
	 * Shared by every caller and false by default, so nothing is written until something sets it.
	 */
	public static boolean verbose = false;
	public static void e(String TAG, String s) {
		if (verbose) {
			String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			MaxObject.error(TAG + " " + currentDateandTime + ": " + s + "\n");
		}
	}

	public static void v(String TAG, String s) {
		if (verbose) {
			String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			MaxObject.post(TAG + " " + currentDateandTime + ": " + s + "\n");
		}
	}

}
