package com.evlatia.obfuscate.client.virtual;

/**
 * Class to handle throwing a runtime exception in javacard applets.
 */
public class CardRuntimeException extends RuntimeException {

	/**
	 * Contains the code of the reason of the CardRuntimeException.
	 */
	private short reason;

	/**
	 * Constructs a CardRuntimeException object with the specified reason.
	 * 
	 * @param reason
	 *            - reason code.
	 */
	public CardRuntimeException(short reason) {
		// Stores the short reason code that callers read back through getReason.
		this.setReason(reason);
	}

	/**
	 * Throws a CardRuntimeException with the specified reason.
	 * 
	 * @param reason
	 * @throws CardRuntimeException
	 */
	public static void throwIt(short reason) throws CardRuntimeException {
		// Always throws and never returns normally. Being unchecked, it can pass through methods
		// without a throws clause.
		throw new CardRuntimeException(reason);
	}

	/**
	 * Returns the reason of the CardRuntimeException.
	 * 
	 * @return reason code.
	 */
	public short getReason() {
		return reason;
	}

	/**
	 * Sets the reason code of the CardRuntimeException.
	 * 
	 * @param reason
	 *            - reason code.
	 */
	public void setReason(short reason) {
		this.reason = reason;
	}
}
