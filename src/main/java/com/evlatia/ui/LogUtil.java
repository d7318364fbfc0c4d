/*
 * Debug logging helpers. One writes an object as pretty-printed JSON to the debug log. The others
 * build a hex dump string of a byte range for the caller to log.
 */
package com.evlatia.ui;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class LogUtil {

	public static void logDebugJsonData(String TAG, String aMessage, Object aObject) {
		
		final Gson gson = new GsonBuilder().setPrettyPrinting().create();
		
		Log.d(TAG, aMessage + gson.toJson(aObject));		
	}

	public static String hexDump(String aMessage, byte[] aBuffer) {

		return hexDump(aMessage, aBuffer, aBuffer.length);
	}
	
	public static String hexDump(String aMessage, byte[] aBuffer, int len) {
		
		return hexDump(aMessage, aBuffer, 0, len);
	}	
	
	/**
	 * Starts a new row after every index i where i+1 is a multiple of 16, with an extra space
	 * after each eighth byte. The grouping follows the absolute index, so with offset 4 the first
	 * row holds 12 bytes. offset+len must not exceed the array length.
	 */
	public static String hexDump(String aMessage, byte[] aBuffer, int offset, int len) {
		
		StringBuilder sb = new StringBuilder();
		int i;
		
		sb.append(aMessage).append("\n");
		sb.append("hexDump :[").append(offset).append("] (").append(len).append(" bytes)\n");
		for (i = offset; i < offset + len; i++) {
			sb.append(String.format("%02X ", aBuffer[i]));
			
			// Display 16 per line.
			if (((i + 1) % 16) == 0) {
				sb.append("\n");
			}
			else if (((i + 1) % 8) == 0) {
				sb.append(" ");
			}
		}
		// Ends a last, partial row. A row that ended on a 16-byte boundary already has its
		// newline.
		if ((i % 16) != 0) {
			sb.append("\n");
		}
		
		return sb.toString();
	}	
}
