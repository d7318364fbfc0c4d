package com.evlatia.fido.u2f.ble;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Reassembles one U2F message from control-point writes, taken either directly or as prepared
 * writes that onExecuteWrite turns into one fragment.
 */
public class U2fBleMessage {

    private static final String TAG = "U2fBleMessage";

    private ByteBuffer mPrepareWriteBuf = null;
    private ByteBuffer mMessageBuf;
    
    private int mControlPointLength;
    /**
     * Stays -1 until an init fragment sets the declared length.
     */
    private int mMessageLength = -1;
    private int mMessageLengthReceived = 0;
    private int mLastSequenceNumber;
    
    private byte mTransportCommand;
    
    private byte[] mMessage;
    
    private long mStartTime;
    
    public U2fBleMessage() {
        this(U2fBle.MAX_CONTROL_POINT_LENGTH);
    }
    
    public U2fBleMessage(int controlPointLength) {
        mControlPointLength = controlPointLength;
    }

    public void onCharacteristicWriteRequest(boolean preparedWrite, int offset, byte value[]) 
            throws U2fBleException {

        Log.v(TAG, "onCharacteristicWriteRequest([preparedWrite, offset, value]): START");
        if (preparedWrite) {
            // Sized to the control point length, so the prepared writes together can never exceed
            // one control point fragment.
            if (mPrepareWriteBuf == null) {
                // Allocate memory for the maximum size as specified by the
                //  control point length
                mPrepareWriteBuf = ByteBuffer.allocate(mControlPointLength);
            }
            // A mismatched offset is only logged; the value is still appended at the current
            // position.
            if (mPrepareWriteBuf.position() != offset) {
                Log.d(TAG, "onCharacteristicWriteRequest: Invalid offset: " 
                           + offset + " expected: " + mPrepareWriteBuf.position());
            }
            if (value == null || value.length > mPrepareWriteBuf.remaining()) {
                String msg = "Prepared write exceeds control point length: " + mControlPointLength;
                Log.e(TAG, "onCharacteristicWriteRequest: " + msg);
                throw new U2fBleException(msg);
            }
            mPrepareWriteBuf.put(value);
        } else {
            // Process fragment
            processMessageFragment(value);
        }
    }
    
    public void onExecuteWrite() throws U2fBleException {
        Log.v(TAG, "onExecuteWrite([]): START");
        // Get value for execute the write request. This may have been prepped
        // in multiple requests earlier. Or this might not have been performed
        // using a "Prepare Write" operation.
        if (mPrepareWriteBuf == null) {
            String msg = "Execute write without prepared data";
            Log.e(TAG, "onExecuteWrite: " + msg);
            throw new U2fBleException(msg);
        }
        Log.d(TAG, "onExecuteWrite: mPrepareWriteBuf.limit()" + mPrepareWriteBuf.limit());
        Log.d(TAG, "onExecuteWrite: mPrepareWriteBuf.position()" + mPrepareWriteBuf.position());
        // Only the bytes written so far make up the fragment. The buffer is then dropped so the
        // next prepared write starts empty.
        byte[] fragment = new byte[mPrepareWriteBuf.position()];
        mPrepareWriteBuf.position(0);
        mPrepareWriteBuf.get(fragment);
        mPrepareWriteBuf = null;
        // Process fragment
        processMessageFragment(fragment);
    }
    
    public void processMessageFragment(byte[] messageFragment) throws U2fBleException {

        if (messageFragment == null || messageFragment.length < U2fBle.CONT_PKT_HRD_LEN) {
            String msg = "Empty message fragment";
            Log.e(TAG, "processMessageFragment: " + msg);
            throw new U2fBleException(msg);
        }

        if (messageFragment[0] == (byte)0x82) {
            // command 0x82 (keep-alive) leaves the message being reassembled as it is; a message
            // already complete is the previous answer, so the next one is still to come
            if (isComplete()) {
                mMessageLengthReceived = -1;
            }
            return;
        }
        
        // if bit7 of the command field is set, then this is an initialization packet
        if ((messageFragment[0] & U2fBle.TYPE_INIT) != 0) {
            if (messageFragment.length < U2fBle.INIT_PKT_HRD_LEN) {
                String msg = "Invalid initialization fragment length: " + messageFragment.length;
                Log.e(TAG, "processMessageFragment: " + msg);
                throw new U2fBleException(msg);
            }
            // Big-endian length; the masks stop sign extension, so bytes 0xFF 0x00 give 65280, not
            // a negative number.
            int declaredLength = 
                    (messageFragment[1] << 8) & 0x0000FF00 | (messageFragment[2] & 0xFF);
            // An init fragment may hold fewer bytes than declared, with the rest coming in
            // continuations, but never more.
            if (messageFragment.length - U2fBle.INIT_PKT_HRD_LEN > declaredLength) {
                String msg = "Fragment data exceeds message length: " + declaredLength;
                Log.e(TAG, "processMessageFragment: " + msg);
                throw new U2fBleException(msg);
            }
            // A new init fragment drops any partial message and resets the sequence to -1, so the
            // first continuation must be 0.
            mStartTime = System.currentTimeMillis();
            mLastSequenceNumber = -1;
            // extract command byte
            mTransportCommand = messageFragment[0];
            // extract bytes length
            mMessageLength = declaredLength;
            mMessage = new byte[mMessageLength];
            mMessageBuf = ByteBuffer.wrap(mMessage);

            // this is the first fragment so record the number of data bytes
            int dataLength = messageFragment.length - U2fBle.INIT_PKT_HRD_LEN;
            // index offset for init pkt hrd len, skip command byte and 2 bytes of message length
            mMessageBuf.put(messageFragment, U2fBle.INIT_PKT_HRD_LEN, dataLength);
            mMessageLengthReceived = dataLength;

        } else {
            if (mMessageBuf == null) {
                String msg = "Continuation fragment without initialization fragment";
                Log.e(TAG, "processMessageFragment: " + msg);
                throw new U2fBleException(msg);
            }
            // Unsigned byte sequence number
            int sequenceNumber = messageFragment[0] & 0xFF;
            if (sequenceNumber != mLastSequenceNumber + 1) {
                String msg = "Invalid fragment sequence number. Expected: " 
                              + (mLastSequenceNumber + 1) 
                              + " Received: " 
                              + sequenceNumber;
                Log.e(TAG, "onCharacteristicWriteRequest: " + msg);
                throw new U2fBleException(msg);
            }
            mLastSequenceNumber = sequenceNumber;
            // total message bytes in this fragment
            int dataLength = messageFragment.length - U2fBle.CONT_PKT_HRD_LEN;
            // Data beyond the declared length is rejected, so writes never go past the end of the
            // wrapped array.
            if (dataLength > mMessageBuf.remaining()) {
                String msg = "Fragment data exceeds message length: " + mMessageLength;
                Log.e(TAG, "processMessageFragment: " + msg);
                throw new U2fBleException(msg);
            }
            // index offset for cont pkt hrd len
            mMessageBuf.put(messageFragment, U2fBle.CONT_PKT_HRD_LEN, dataLength);
            mMessageLengthReceived += dataLength;
        }
    }
    
    /**
     * A declared length of 0 completes on the init fragment alone.
     */
    public boolean isComplete() {
        return mMessageLengthReceived == mMessageLength;
    }
    
    public int getControlPointLength() {
        return mControlPointLength;
    }
    
    public int getMessageLength() {
        return mMessageLength;
    }
    
    public byte getTransportCommand() {
        return mTransportCommand;
    }

    public byte[] getMessage() {
        return mMessage;
    }
    
    /**
     * Measured from the most recent init fragment.
     */
    public long getProcessingDuration() {
        return System.currentTimeMillis() - mStartTime;
    }
    
    /**
     * These read byte 1 of the message, the APDU instruction byte, so they need a message of at
     * least two bytes.
     */
    public boolean isU2fRegisterMessage() {
        return mMessage[1] == 1;
    }
    
    public boolean isU2fAuthenticateMessage() {
        return mMessage[1] == 2;
    }
    
    public boolean isU2fVersionMessage() {
        return mMessage[1] == 3;
    }
}
