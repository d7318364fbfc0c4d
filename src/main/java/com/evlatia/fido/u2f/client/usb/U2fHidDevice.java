/*
 * Wraps an Android USB device whose HID interface has two interrupt endpoints, and exchanges
 * U2FHID messages with it. sendRequest splits a command and payload into fixed-size packets on the
 * OUT endpoint, with a 7-byte initial header and then 5-byte continuation headers, and rebuilds
 * the reply from the IN endpoint the same way. open() opens the connection and claims the
 * interface. On the first successful open of an instance, it sends INIT with a random nonce on the
 * broadcast channel id, and the resulting channel id is used by every later request. The
 * connection and the channel are state shared by these methods, so open() must succeed before
 * sendRequest, wink or close. Equality and hashing depend only on the wrapped UsbDevice.
 */
package com.evlatia.fido.u2f.client.usb;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import com.evlatia.ui.UiUtil;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class U2fHidDevice {
	
	private static final String TAG = "U2fHidDevice";
	
    /**
     * Set only by open(); sendRequest and close use it without a null check, so they need a prior
     * open().
     */
    private UsbDeviceConnection mConnection = null;
    public final UsbDevice mUsbDevice;
    private final UsbManager mUsbManager;
    private final UsbEndpoint mWriteEndpoint;
    private final UsbEndpoint mReadEndpoint;

    // abstract this out, message() is implemented by the host activity
    public interface Progress {
        void message(String msg);
    }
    /**
     * Optional; progressMessage does nothing while this is null.
     */
    private Progress mProgress;
    
    //header length fixed at 7 bytes
    //first 4 bytes are channel id, constant
  	//fifth byte is initial packet, command byte
    //sixth and seventh bytes are the payload length of request or response message, a short
    public static final int INIT_PKT_HRD_LEN = 7;
  	
  	//header length fixed at 5 bytes
    //first 4 bytes are channel id, constant
  	//fifth byte is continuation packet, sequence unit
    public static final int CONT_PKT_HRD_LEN = 5;
  	
  	/**
  	 * Stays null when the constructor finds no matching interface, and in that case both endpoints
  	 * are null too.
  	 */
  	private UsbInterface mUsbInterface = null;
  	/**
  	 * Null until an INIT reply yields a channel id, and while null, sendRequest addresses the
  	 * broadcast channel id. close() does not reset it, so an instance reopened later skips INIT.
  	 */
  	private U2fHidChannel mU2fHidChannel = null;

  	//broadcast cid
    public static final byte[] U2FHID_BROADCAST_CID = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
    
    //commands, 
  	public static final byte TYPE_INIT =        (byte) 0x80;
  	/**
  	 * Every command byte has the high bit 0x80 set, which isInitPkt uses to tell an initial packet
  	 * from a continuation packet; for example, INIT is 0x80 | 0x06 = 0x86.
  	 */
  	public static final byte U2FHID_PING =      (byte)(TYPE_INIT | 0x1);  // 0x81
  	public static final byte U2FHID_MSG =       (byte)(TYPE_INIT | 0x3);  // 0x83
  	public static final byte U2FHID_LOCK =      (byte)(TYPE_INIT | 0x4);  // 0x84
  	public static final byte U2FHID_INIT =      (byte)(TYPE_INIT | 0x6);  // 0x86
    public static final byte U2FHID_WINK =      (byte)(TYPE_INIT | 0x8);  // 0x88
  	public static final byte U2FHID_SYNC =      (byte)(TYPE_INIT | 0x3c); // 0xbc
  	public static final byte U2FHID_ERROR =     (byte)(TYPE_INIT | 0x3f); // 0xbf
  	
  	//errors
  	public static final byte ERR_INVALID_CMD    = (byte) 0x01;
  	public static final byte ERR_INVALID_PAR    = (byte) 0x02;
  	public static final byte ERR_INVALID_LEN    = (byte) 0x03;
  	public static final byte ERR_INVALID_SEQ    = (byte) 0x04;
  	public static final byte ERR_MSG_TIMEOUT    = (byte) 0x05;
  	public static final byte ERR_CHANNEL_BUSY   = (byte) 0x06;
  	public static final byte ERR_LOCK_REQUIRED  = (byte) 0x0a;
  	public static final byte ERR_SYNC_FAIL      = (byte) 0x0b;
  	public static final byte ERR_OTHER          = (byte) 0x7f;
    
    /**
     * Takes the first interface with exactly two endpoints, HID class, and both endpoints
     * interrupt type. If endpoint 0 is OUT it becomes the write endpoint; otherwise endpoint 1 is
     * used for writing. Each branch assigns both final endpoint fields, as Java requires for
     * finals.
     */
    public U2fHidDevice(UsbManager usbManager, UsbDevice device) {
    	Log.v(TAG, "U2fHidDevice([usbManager, usbDevice]): START");

        this.mUsbManager = usbManager;
        this.mUsbDevice = device;
        if (device.getInterfaceCount() > 0) {
        	int idx = 0;
        	for (; idx < device.getInterfaceCount(); idx++) {
        		if (device.getInterface(idx).getEndpointCount() == 2 && 
            			device.getInterface(idx).getInterfaceClass() ==
                            UsbConstants.USB_CLASS_HID &&
                        device.getInterface(idx).getEndpoint(
                                0).getType() ==
                            UsbConstants.USB_ENDPOINT_XFER_INT &&
                        device.getInterface(idx).getEndpoint(
                                1).getType() ==
                            UsbConstants.USB_ENDPOINT_XFER_INT) {
        			
        			this.mUsbInterface = device.getInterface(idx);
        			break;
        		}
        	}
        	if (this.mUsbInterface != null) {
        		if (this.mUsbInterface.getEndpoint(0).getDirection() ==
                    UsbConstants.USB_DIR_OUT) {
        			
        			this.mWriteEndpoint = this.mUsbInterface.getEndpoint(0);
        			this.mReadEndpoint = this.mUsbInterface.getEndpoint(1);
        			
        		} else {
        			
        			this.mReadEndpoint = this.mUsbInterface.getEndpoint(0);
        			this.mWriteEndpoint = this.mUsbInterface.getEndpoint(1);
        		}
        	}
        	else {
        		this.mWriteEndpoint = null;
        		this.mReadEndpoint = null;
        	}
        } else {
            this.mUsbInterface = null;
        	this.mWriteEndpoint = null;
        	this.mReadEndpoint = null;
        }
    }
    
    /*
     * send and receive on out/in pair of a HID interface
     */
    static public boolean isU2fHidDevice(UsbDevice usbDevice) {
    	Log.v(TAG, "isU2fHidDevice([usbDevice]): START");

    	boolean result = false;

        // Unlike the constructor, this also requires one OUT and one IN endpoint, in either order.
        // The loop keeps going after a match, and once result is true it stays true.
        for (int idx = 0; idx < usbDevice.getInterfaceCount(); idx++) {
        	if (usbDevice.getInterface(idx).getEndpointCount() == 2 && 
        			usbDevice.getInterface(idx).getInterfaceClass() == UsbConstants.USB_CLASS_HID &&
        			usbDevice.getInterface(idx).getEndpoint(
                    0).getType() ==
                UsbConstants.USB_ENDPOINT_XFER_INT &&
            usbDevice.getInterface(idx).getEndpoint(
                    1).getType() ==
                UsbConstants.USB_ENDPOINT_XFER_INT &&
        			((usbDevice.getInterface(idx).getEndpoint(
                    0).getDirection() ==
                UsbConstants.USB_DIR_OUT &&
            usbDevice.getInterface(idx).getEndpoint(
                    1).getDirection() ==
                UsbConstants.USB_DIR_IN) || (usbDevice.getInterface(
                    idx).getEndpoint(1).getDirection() ==
                UsbConstants.USB_DIR_OUT &&
            usbDevice.getInterface(
                    idx).getEndpoint(0).getDirection() ==
                UsbConstants.USB_DIR_IN))) {
        			
        		result = true;
        	}
        }

        return result;
    }

    // since this class does not extend Activity we set the progress reporting method
    // from the host activity:
    // u2fHidDevice.setProgress(this);
    public void setProgress(Progress progress) {
        mProgress = progress;
    }
    
    public boolean open() {
    	Log.v(TAG, "open([]): START");

        boolean result = true;

        // openDevice returns null if the device cannot be opened, for instance without permission,
        // and open() then returns false.
        mConnection = mUsbManager.openDevice(mUsbDevice);

        if (mConnection != null) {
        	// With force set to true, Android detaches any kernel driver bound to the interface
        	// before claiming it.
        	result = mConnection.claimInterface(this.mUsbInterface, true);
        	if (result) {
        		if (this.mU2fHidChannel == null) {
        			byte[] nonce = new byte[8];
        			SecureRandom random = new SecureRandom();
                    random.nextBytes(nonce);
                    
        			// The channel is still null at this point, so sendRequest sends this INIT on
        			// the broadcast channel id.
        			byte[] response = sendRequest(U2FHID_INIT, nonce);
        			if (response != null) {
        				this.mU2fHidChannel = new U2fHidChannel(response, nonce);
        				// Without a channel id (a short answer, or one to another nonce) there is no
        				// channel, and the next open() sends INIT again.
        				if (this.mU2fHidChannel.getCid() == null) {
        					this.mU2fHidChannel = null;
        					result = false;
        				}
        			} else {
        				result = false;
        			}
        		}
        	}
        } else {
        	result = false;
        }

        return result;
    }
    
    public void close() {
    	Log.v(TAG, "close([]): START");

        // The channel id is kept, so the next open() reuses it instead of sending INIT again.
        this.mConnection.releaseInterface(this.mUsbInterface);
    	this.mConnection.close();
    }
    
    /*
     * wink usb device
     */
    public boolean wink() {
    	Log.v(TAG, "wink([]): START");

        boolean result = true;

        // Returns true without sending anything if there is no channel or the channel does not
        // report wink support; it returns false only when the request fails.
        if (mU2fHidChannel != null && mU2fHidChannel.isWink()) {
        	byte[] response = sendRequest(U2FHID_WINK, null);
            if (response == null) {
                result = false;
            }
        }

        return result;
    }
    
     private void waitIntervalMs(long intervalMs)
    {
        try {
            // An interrupt ends the pause early, and the exception is dropped.
            Thread.sleep(intervalMs);
        }
        catch(java.lang.InterruptedException ex) {}
    }
    
     public byte[] sendRequest(byte cmd, byte[] data) {
    	// Returns only the reassembled reply payload, without headers, or null if any write or
    	// read step fails. A reply with a declared length of 0 gives an empty, non-null array.
    	Log.v(TAG, "sendRequest([command, requestMessage]): START");

        UsbRequest writeUsbRequest = new UsbRequest();

        byte[] response = null;  //default to returning null response, the null response indicates a failure

        boolean result = true;

        if (!writeUsbRequest.initialize(
                mConnection, mWriteEndpoint)) {
            result = false;
            progressMessage("Initialize usbRequest failed for write endpoint (USB_DIR_OUT)!\n");
            Log.v(TAG, "sendRequest: Initialize usbRequest failed for write endpoint (USB_DIR_OUT)!");

        } else {

        	// The endpoint's polling interval is used as the pause in milliseconds between
        	// consecutive packets.
        	int timeout = mWriteEndpoint.getInterval();
            int packetSize = mWriteEndpoint.getMaxPacketSize();

            // Every packet is sent at the full max packet size, with zero padding after the
            // payload.
            ByteBuffer writePacketBuf = ByteBuffer.allocate(packetSize);

            // A null payload is sent as length 0, as wink() does.
            if (data == null) {
                data = new byte[0];
            }

            int pos = 0;

            byte[] cid = null;

            if (mU2fHidChannel == null) {
                cid = U2FHID_BROADCAST_CID;
            } else {
                cid = mU2fHidChannel.getCid();
            }

            //u2fhid frame init

            writePacketBuf.put(cid).put(cmd).put(
                (byte) ((data.length & 0xFF00) >> 8)).put((byte) (data.length & 0x00FF));

            // With 64-byte packets, the initial packet holds up to 57 payload bytes and each
            // continuation holds up to 59. For example, 300 bytes go as 57, then continuations
            // carrying 59, 59, 59, 59 and 7 bytes, with seq 0 through 4.
            int paylen = Math.min(data.length, packetSize - INIT_PKT_HRD_LEN);

            if (data.length > 0) {

                writePacketBuf.put(data, pos, paylen);

            }

            // After clear() the array still holds the previous packet's bytes, and padding
            // overwrites them up to the limit.
            zeroFill(writePacketBuf);

            if (!writeUsbRequest.queue(writePacketBuf, packetSize)) {
                result = false;

                progressMessage("queue write initialization packet failed!\n");
                Log.v(TAG, "sendRequest: queue write initialization packet failed!");

            } else {

                // Only one request is queued at a time, so requestWait returns when this write
                // completes.
                mConnection.requestWait();

                Log.d(TAG, U2fHidDevice.packetDump("init > ", writePacketBuf.array()));
                
                pos += paylen;

                // Continuation sequence numbers start at 0 and keep the high bit clear as long as
                // they stay below 0x80, which keeps them distinct from command bytes.
                byte seq = 0;
                //u2fhid frame cont

                while (pos < data.length) {

                	waitIntervalMs(timeout);
                    paylen = Math.min(data.length - pos, packetSize - CONT_PKT_HRD_LEN);
                    // Resets the position to 0, so the channel id and sequence byte are written at
                    // the start of the packet again.
                    writePacketBuf.clear();
                    writePacketBuf.put(cid).put(seq++).put(data, pos, paylen);
                    zeroFill(writePacketBuf);
                    if (!writeUsbRequest.queue(writePacketBuf, packetSize)) {
                        result = false;
                        progressMessage("queue write continuation packet failed!\n");
                        Log.v(TAG, "sendRequest: queue write continuation packet failed!");
                        break;

                    }

                    mConnection.requestWait();
                    Log.d(TAG, U2fHidDevice.packetDump("cont > ", writePacketBuf.array()));

                    pos += paylen;
                }
            }
            //wait for response on read endpoint after finished sending some request on write endpoint

            writeUsbRequest.close();
            
            // Reading starts only if every packet was queued.
            if (result) {
                //USB_DIR_IN means I'm in, read!
                UsbRequest readUsbRequest = new UsbRequest();
                // Initialize the request with the endpoint
                if (!readUsbRequest
                    .initialize(mConnection, mReadEndpoint)) {
                    result = false;

                    progressMessage("Initialize usbRequest failed for read endpoint (USB_DIR_OUT)!\n");
                    Log.v(TAG, "sendRequest: Initialize usbRequest failed for read endpoint (USB_DIR_OUT)!");

                } else {
                	int readTimeout = mReadEndpoint.getInterval();
                    int readPacketSize = mReadEndpoint.getMaxPacketSize();
                    // The read buffer is sized to the IN endpoint's own max packet size, which can
                    // differ from the write side.
                    ByteBuffer readPacketBuf = ByteBuffer.allocate(readPacketSize);

                    if (!readUsbRequest.queue(readPacketBuf, readPacketSize)) {
                        readUsbRequest.close();
                        result = false;

                        progressMessage("queue read packet failed!\n");
                        Log.v(TAG, "sendRequest: queue read initialization packet failed!");

                    } else {
                        mConnection.requestWait();
                        Log.d(TAG, U2fHidDevice.packetDump("init < ", readPacketBuf.array()));

                        // Bytes 5 and 6 of the first reply packet hold the length in big-endian
                        // order. Masking stops sign extension, so 0x01 0x2C gives 300, and the
                        // largest possible value is 65535.
                        int resplen =
                        		(readPacketBuf.get(INIT_PKT_HRD_LEN - 2) << 8) &
                        		0x0000FF00 |	(readPacketBuf.get(INIT_PKT_HRD_LEN - 1) &
                        		0x000000FF);

                        response = new byte[resplen];

                        ByteBuffer rps = ByteBuffer.wrap(response);

                        //Continuation packets are created until the entire message data has been transferred
                        paylen = Math.min(resplen, readPacketSize - INIT_PKT_HRD_LEN);

                        // The initial reply packet's payload starts right after the 7-byte header.
                        rps.put(readPacketBuf.array(), INIT_PKT_HRD_LEN, paylen);

                        resplen -= paylen;

                        while (resplen > 0) {

                        	waitIntervalMs(readTimeout);
                            // The same buffer is reused, and each continuation's payload is read
                            // from offset 5.
                            if (!readUsbRequest.queue(readPacketBuf,
                                    readPacketSize)) {
                                readUsbRequest.close();
                                progressMessage("queue read continuation packet failed!\n");
                                Log.v(TAG, "sendRequest: queue read continuation packet failed!");

                                // Returns directly, so the partial response is thrown away, with
                                // the same null result as the check at the end.
                                return null;

                            } else {

                                mConnection.requestWait();
                                Log.d(TAG, U2fHidDevice.packetDump("cont < ",
                                    readPacketBuf.array()));

                                paylen = Math.min(resplen, readPacketSize - CONT_PKT_HRD_LEN);

                                rps.put(readPacketBuf.array(), CONT_PKT_HRD_LEN, paylen);

                                resplen -= paylen;
                            }
                        }

                        readUsbRequest.close();
                        Log.v(TAG, "sendRequest([command, requestMessage]): END");

                    }

                }

            }
        }
        // Any failure recorded in result drops whatever was built.
        if (!result) {
            response = null;
        }
        return response;
    }

    private void zeroFill(ByteBuffer buf) {

        // Writes zeros from the current position up to the limit, so each queued packet carries
        // exactly the payload plus zero padding.
        while (buf.remaining() > 0) {
            buf.put((byte) 0);

        }
    }

    private void progressMessage(String msg) {
        if (mProgress != null) {
            mProgress.message(msg);

        }
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public String toString() {
        // From Android 5.0 on, this shows the product and manufacturer names. Older versions show
        // the device path with vendor and product ids as four hex digits, for example 0x0001.
        if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.LOLLIPOP)) {
            return
                String.format("%s (%s)", mUsbDevice.getProductName(), mUsbDevice.getManufacturerName());
        } else {
            return
                String.format(
                    "%s (0x%04X/0x%04X)", mUsbDevice.getDeviceName(),
                    mUsbDevice.getVendorId(), mUsbDevice.getProductId());
        }
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {
            U2fHidDevice that = (U2fHidDevice) o;
            // Two wrappers built separately for the same UsbDevice are equal. The manager relies
            // on this when it looks up and removes devices in its list.
            result = this.mUsbDevice.equals(that.mUsbDevice);

        }
        return result;
    }

    @Override
    public int hashCode() {
        return mUsbDevice.hashCode();
    }

    static private boolean isInitPkt(byte cmd) {
        // Tests the high bit, for example 0x86 gives true and seq 0x02 gives false.
        return (cmd & TYPE_INIT) != 0;
    }

    /**
     * Formats a packet as hex, grouping it into channel id, command, length and payload for an
     * initial packet, for example "FFFFFFFF 86 0008 ...". A continuation packet shows the channel
     * id, the sequence byte, then two spaces before the payload.
     */
    static private String packetDump(String title, byte[] packet) {
        StringBuilder sb = new StringBuilder();
        byte cmd = packet[4];

        boolean initPkt = U2fHidDevice.isInitPkt(cmd);

        int idx = 0;
        sb.append(title);

        for (; idx < packet.length; idx++) {
            if (idx == 4) {
                sb.append(" ");
            } else if (initPkt && idx == 5) {
                sb.append(" ");
            } else if (!initPkt && idx == 5) {
                sb.append("  ");
            } else if (initPkt && idx == 7) {
                sb.append(" ");
            }
            sb.append(String.format("%02X", packet[idx]));

        }

        sb.append("\n");

        return sb.toString();

    }
}
