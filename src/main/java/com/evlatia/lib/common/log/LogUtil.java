package com.evlatia.lib.common.log;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * LogUtil to help to log
 */
public class LogUtil {

    /**
     * LogUtil debug of Json data
     * @param tag
     * @param message
     * @param jsonData
     */
    static public void logDebugJsonData(String tag, String message, Object jsonData) {

        // A new Gson is built on each call. Pretty printing spreads the JSON over several lines.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Log.d(tag, message + gson.toJson(jsonData));
    }

    /**
     * Dump hex data
     * @param label
     * @param data
     */
    static public String hexDump(String label, byte[] data) {
        // Dumps the whole array. A null array throws at data.length.
        return hexDump(label, data, data.length);
    }

    /**
     * Dump hex data
     * @param label
     * @param data
     * @param end
     */
    static public String hexDump(String label, byte[] data, int end) {
        return hexDump(label, data, 0, end);
    }

    /**
     * Dump hex data
     * @param label
     * @param data
     * @param offset
     * @param length
     */
    static public String hexDump(String label, byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        int i;

        sb.append(label).append("\n");
        sb.append("hexDump :[").append(offset).append("] (").append(length).append(" bytes)\n");
        // Prints length bytes from offset. For example, offset 4 and length 10 prints bytes 4 to 13.
        for (i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X ", data[i]));
            // Rows break after every 16th index and get a double space after the 8th, counted from
            // index 0 rather than from offset.
            if ((i + 1) % 16 == 0)
                sb.append("\n");
            else if ((i + 1) % 8 == 0)
                sb.append(" ");
        }
        // Ends a partial last row with a newline, since full rows already got one.
        if (i % 16 != 0)
            sb.append("\n");
        return sb.toString();
    }
}
