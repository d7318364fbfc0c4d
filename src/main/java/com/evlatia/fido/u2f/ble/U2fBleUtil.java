/*
 * Formats a packet as hex for debug logs, labelling it init or cont from bit 7 of its first byte.
 */
package com.evlatia.fido.u2f.ble;

public class U2fBleUtil {

    // Debug
    public static String packetDump(String label, byte[] packet) {
        StringBuilder sb = new StringBuilder();
        if (packet != null) {
            boolean isInit = (packet[0] & U2fBle.TYPE_INIT) != 0;
            sb.append(isInit ? "init: " : "cont: ");
            for (int i = 0; i < packet.length; i++) {
                // Spaces split header from data. For example, init packet 83 00 01 05 prints
                // "init: 83 0001 05", while a continuation gets a space only after byte 0.
                if (i == 1) {
                    sb.append(" ");
                } else if (isInit && i == 3) {
                    sb.append(" ");
                }
                sb.append(String.format("%02X", packet[i]));
            }
            sb.append("\n");
        } else {
            sb.append("null");
        }
        return sb.toString();
    }

    
}
