/*
 * Finds which applet a tag answers to by sending ISO 7816 SELECT commands for entries of a fixed
 * table of named AIDs and device types. isAppSelectedByName walks that table, calls selectEmvAid
 * for each candidate and isSelectValid on its reply, and stops at the first accepted reply.
 * Instance fields keep the message and code of the last failed select, so interleaved calls on one
 * instance overwrite each other's results.
 */
package com.evlatia.fido.u2f.client.nfc;

import android.util.Log;

import com.evlatia.fido.u2f.U2fException;
import com.evlatia.fido.u2f.key.U2fApduResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NfcSelectAid {
    private static final String TAG = "NfcSelectAid";
    private String m_ResponseMessage = "";
    private int m_ResponseCode = 0;
    private static final byte EMV_SELECTAID = (byte) 0xA4;
    /**
     * Every AID in the table is exactly 8 bytes; selectEmvAid refuses any other length before
     * touching the tag.
     */
    private static final int AID_LENGTH = 8;

    public static final int DEVICE_TYPE_U2F = 1;
    public static final int DEVICE_TYPE_UAF = 2;
    public static final int DEVICE_TYPE_U2F_AND_UAF = 3;
    public static final int DEVICE_TYPE_OTP = 4;
    public static final int DEVICE_TYPE_UNKNOWN = 99;


    /**
     * A table entry with no AID: selectEmvAid returns null for it, so it never counts as a valid
     * select and takes effect only through the NO_AID_NAME rule of isAppSelectedByName.
     */
    public static final byte[] NO_AID = null;
    public static final String NO_AID_NAME = "NO_AID";

    public static final byte[] FIDO_U2F_AID = new byte[]{(byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x06, (byte) 0x47, (byte) 0x2f, (byte) 0x00, (byte) 0x01};
    public static final String FIDO_U2F_AID_NAME = "FIDO U2F";

    public static final byte[] YUBICO_NEO_AID = new byte[]{(byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x05, (byte) 0x27, (byte) 0x20, (byte) 0x01, (byte) 0x01};
    public static final String YUBICO_NEO_AID_NAME = "YUBICO_NEO";

    public static final byte[] SUREPASS_UAF_AID = new byte[]{(byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x10, (byte) 0x27, (byte) 0x30, (byte) 0x02, (byte) 0x01};
    public static final String SUREPASS_UAF_AID_NAME = "SUREPASS_UAF";

    public static final byte[] SUREPASS_OTP_AID = new byte[]{(byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x10, (byte) 0x27, (byte) 0x20, (byte) 0x02, (byte) 0x01};
    public static final String SUREPASS_OTP_AID_NAME = "SUREPASS_OTP";


    public static class NfcSelectAidTable {
        public byte[] m_Aid = null;
        public int m_Status = 0;
        public int m_DeviceType = DEVICE_TYPE_UNKNOWN;

        public String m_AidName = null;

        public NfcSelectAidTable(byte[] Aid, String AidName, int DeviceType) {
            m_AidName = AidName;
            m_Aid = Aid;
            m_DeviceType = DeviceType;
        }

        @Override
        public String toString() {
            return NfcSelectAidTable.class.toString() +
                    " - aidName:" + m_AidName + ", status:" + m_Status +
                    ", deviceType:" + m_DeviceType;
        }
    }

    /**
     * Order matters for a search over the whole table: entries are tried top to bottom and the
     * first accepted reply stops it, so FIDO U2F is tried first and YUBICO_NEO last.
     */
    private static final List<NfcSelectAidTable> aidTable = new ArrayList<>();

    static {
        aidTable.add(new NfcSelectAidTable(FIDO_U2F_AID, FIDO_U2F_AID_NAME, DEVICE_TYPE_U2F));
        aidTable.add(new NfcSelectAidTable(SUREPASS_UAF_AID, SUREPASS_UAF_AID_NAME, DEVICE_TYPE_UAF));
        aidTable.add(new NfcSelectAidTable(SUREPASS_OTP_AID, SUREPASS_OTP_AID_NAME, DEVICE_TYPE_OTP));

        aidTable.add(new NfcSelectAidTable(NO_AID, NO_AID_NAME, DEVICE_TYPE_U2F_AND_UAF));

        aidTable.add(new NfcSelectAidTable(YUBICO_NEO_AID, YUBICO_NEO_AID_NAME, DEVICE_TYPE_OTP));
    }

    /**
     * Tries to select an applet on the tag. With a null list every known AID is tried;
     * otherwise only the named AIDs are tried, and NO_AID accepts the tag without a valid select.
     */
    public boolean isAppSelectedByName(IsoDepWrapper isoDep, ArrayList<String> aidNameList) {
        boolean isSelected = true;

        if (aidNameList != null) {
            boolean isNoAidAllowed = false;
            isSelected = false;

            for (String aidName : aidNameList) {
                // NO_AID only sets a flag and never sends a command; it counts only after all
                // named selects have failed.
                if (aidName.equals(NO_AID_NAME)) {
                    isNoAidAllowed = true;
                } else {
                    for (NfcSelectAidTable s : aidTable) {
                        // Names missing from the table send no command and leave isSelected false.
                        if (s.m_AidName.equals(aidName)) {
                            U2fApduResponse selection = selectEmvAid(isoDep, s.m_Aid);
                            if (isSelectValid(selection, s.m_DeviceType)) {
                                isSelected = true;
                                break;
                            }
                        }
                    }
                }

                // The first accepted select ends the search, so later names in the list are never
                // sent to the tag.
                if (isSelected == true) {
                    break;
                }
            }

            // For example, the list ["FIDO U2F", "NO_AID"] with a tag that rejects the U2F select
            // gives true through this branch; the same list without NO_AID gives false.
            if (isSelected != true && isNoAidAllowed == true) {
                Log.d(TAG, "isAppSelectedByName: AidNameList != null no valid select however NO_AID specified");
                isSelected = true;
            } else if (isSelected != true) {
                Log.d(TAG, "isAppSelectedByName: select failed. No valid AID");
            }
        } else {
            for (NfcSelectAidTable s : aidTable) {
                U2fApduResponse selection = selectEmvAid(isoDep, s.m_Aid);
                if (isSelectValid(selection, s.m_DeviceType)) {
                    isSelected = true;
                    break;
                }
            }
        }

        return isSelected;
    }

    public U2fApduResponse selectEmvAid(IsoDepWrapper isoDep, byte[] Aid) {
        U2fApduResponse response = null;

        // Each early branch leaves response null and records a message and code in the instance
        // fields instead of throwing, so callers see only a null reply.
        if (Aid == null) {
            m_ResponseMessage = "Invalid AID. AID is null";
            m_ResponseCode  =  7001;
        }
        else if (Aid.length != AID_LENGTH) {
            m_ResponseMessage = "Invalid AID. Incorrect length of: " + Aid.length;
            m_ResponseCode =  7001;
        }

        else if (isoDep == null){
            m_ResponseMessage =  "ISODEP is not supported by this Tag";
            m_ResponseCode  =  7000;
        }else {

            try {
                // The array has 14 bytes: a 4-byte header, the length byte 0x08 matching
                // AID_LENGTH, 8 placeholder bytes that System.arraycopy fills from offset 5, and
                // one trailing zero byte that stays as it is.
                byte[] aidSelect = {
                        (byte) 0x00,             // CLASS
                        EMV_SELECTAID,           // SELECT
                        (byte) 0x04, (byte) 0x00,  // P1 P2 - DF name
                        (byte) 0x08, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00
                };

                System.arraycopy(Aid, 0, aidSelect, 5, AID_LENGTH);

                // A transport error, or a reply that U2fApduResponse rejects with U2fException, is
                // caught below and leaves the reply null.
                response = new U2fApduResponse(isoDep.transceive(aidSelect));

            }  catch (IOException | U2fException e) {
                m_ResponseMessage =  e.getMessage();
                m_ResponseCode  =  9999;
            }
        }

        return response;
    }

    /**
     * Returns a new list of the entries with that device type in table order, e.g. DEVICE_TYPE_OTP
     * gives SUREPASS_OTP then YUBICO_NEO; a type with no entries gives an empty list.
     */
    public ArrayList<NfcSelectAidTable> getAidTableByDeviceType(int deviceType) {
        ArrayList<NfcSelectAidTable> returnAidTable = new ArrayList<>();

        for(NfcSelectAidTable s:aidTable)
        {
            if (s.m_DeviceType == deviceType) {
                returnAidTable.add(s);
            }
        }
        return returnAidTable;
    }

    private boolean isSelectValid(U2fApduResponse apduResponse, int deviceType) {
        // A reply counts only if it exists, has a success status and carries payload data; other
        // device types need nothing more.
        boolean selectValid = (apduResponse != null &&
                apduResponse.isStatusSuccess() &&
                apduResponse.getPayloadData() != null);

        if (selectValid && deviceType == DEVICE_TYPE_U2F) {
            // A U2F applet answers the select with its version string
            String payload = new String(apduResponse.getPayloadData());
            // The payload is decoded with the platform default charset before the prefix test.
            selectValid = payload.startsWith("U2F_V2");
        }
        return selectValid;
    }

    public byte[] getAidByDeviceName(String AidName) {
        byte[] aid = null;

        for(NfcSelectAidTable s:aidTable)
        {
            // Returns the first match, or null both for an unknown name and for NO_AID_NAME, whose
            // entry has no AID.
            if (s.m_AidName.equals(AidName)) {
                aid = s.m_Aid;
                break;
            }
        }
        return aid;
    }
}
