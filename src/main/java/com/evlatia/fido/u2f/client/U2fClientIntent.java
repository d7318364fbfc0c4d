/*
 * Constants for an Android intent exchange. They cover an action and MIME type, the keys of extras
 * carrying a JSON request, a JSON reply and reply routing details, request codes, and result
 * codes.
 */
package com.evlatia.fido.u2f.client;

import android.app.Activity;

public interface U2fClientIntent
{
	public static final String ACTION_FIDO_U2F_CLIENT = "com.evlatia.FIDO_U2F_CLIENT";
	public static final String TYPE_FIDO_U2F_CLIENT = "application/fido-u2f-client+json";

	public static final String EXTRA_FIDO_U2F_JSON_REQUEST = "fidoU2fJsonRequest";
	public static final String EXTRA_FIDO_U2F_JSON_RESPONSE = "fidoU2fJsonResponse";
	/**
	 * These extras hold an action, a cancel action, a package and a class; as strings they can
	 * travel in any intent.
	 */
	public static final String EXTRA_FIDO_U2F_RESPONSE_ACTION = "fidoResponseAction";
	public static final String EXTRA_FIDO_U2F_RESPONSE_CANCEL_ACTION = "fidoResponseCancelAction";
	public static final String EXTRA_FIDO_U2F_RESPONSE_TO_PACKAGE = "fidoResponseToPackageName";
	public static final String EXTRA_FIDO_U2F_RESPONSE_TO_CLASS = "fidoResponseToClassName";
	
	public static final String EXTRA_AUTHENTICATION_REQUEST_INDEX = "authenticationIndex";
	public static final String EXTRA_CANCEL_ON_TIMEOUT = "cancelOnTimeout";
	
	public static final String EXTRA_USERNAME = "username";
	
	public static final String EXTRA_SESSION_TOKEN = "sessionToken";
	public static final String EXTRA_KEY_TYPE = "keyType";
	public static final String EXTRA_KEY_HANDLE = "keyHandle";
	
	/**
	 * Distinct request codes tell a register result apart from a sign result when they come back.
	 */
	public static final int REQUEST_CODE_REGISTER = 0x4601;
	public static final int REQUEST_CODE_SIGN = 0x4602;

	/**
	 * Result codes start at Activity.RESULT_FIRST_USER, the first value Android leaves to
	 * applications, so they never equal RESULT_OK or RESULT_CANCELED.
	 */
	public static final int RESULT_USE_CODE = Activity.RESULT_FIRST_USER;
	public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;
}
