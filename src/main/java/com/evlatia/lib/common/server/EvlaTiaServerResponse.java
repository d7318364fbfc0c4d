/*
 * Base fields of a server reply, filled by the setters or by a deserializer through the
 * no-argument constructor.
 */
package com.evlatia.lib.common.server;

/**
 * Common part of every auth server reply: errorCode 0 is success, anything else comes with an
 * errorMessage. Replies with more data extend this class.
 */
public class EvlaTiaServerResponse {

    private String type;
    /**
     * Stays 0 when nothing sets it, so a reply without an error code reads as success.
     */
    private int errorCode;
    private String errorMessage;

    public EvlaTiaServerResponse() {
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
