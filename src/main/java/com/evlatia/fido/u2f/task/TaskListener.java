/*
 * Callbacks for the tasks here; both methods default to doing nothing, so subclasses override only
 * what they need.
 */
package com.evlatia.fido.u2f.task;

public abstract class TaskListener {

    public static final int SERVER_ERROR = -1;
    public static final int OTP_VALIDATION_FAILED_ERROR = 9003;

    public void onTaskSuccess() {};
    public void onTaskError(String errorMessage, int errorCode) {};

}
