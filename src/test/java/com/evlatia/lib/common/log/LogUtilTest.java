/*
 * Checks both LogUtil.hexDump copies against one expected text, and the three-argument form, which
 * starts at offset 0.
 */
package com.evlatia.lib.common.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Both LogUtil copies dump the bytes they are asked for. */
public class LogUtilTest {

    @Test
    public void hexDumpWithAnOffsetPrintsLengthBytesFromTheOffset() {
        byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Offset 4 and length 3 pick bytes 4 to 6, each shown as two hex digits and a space.
        String expected = "label\nhexDump :[4] (3 bytes)\n04 05 06 \n";
        assertEquals(expected, LogUtil.hexDump("label", data, 4, 3));
        assertEquals(expected, com.evlatia.ui.LogUtil.hexDump("label", data, 4, 3));
        assertEquals("label\nhexDump :[0] (2 bytes)\n00 01 \n", LogUtil.hexDump("label", data, 2));
    }
}
