package com.evlatia.obfuscate.client.virtual;

/**
 * Class to handle throwing a checked exception in javacard applets.
 */
public class CardException extends Exception {

	/**
	 * Contains the code of the reason of the CardException.
	 */
	private short reason;

	/**
	 * Constructs a CardException object with the specified reason.
	 * 
	 * @param reason
	 *            - reason code.
	 */
	public CardException(short reason) {
		// Stores the short reason code that callers read back through getReason.
		this.setReason(reason);
	}

	/**
	 * Throws a CardException with the specified reason.
	 * 
	 * @param reason
	 * @throws CardException
	 */
	public static void throwIt(short reason) throws CardException {
		// Always throws and never returns normally. Being checked, callers must catch or declare
		// CardException.
		throw new CardException(reason);
	}

	/**
	 * Returns the reason of the CardException.
	 * 
	 * @return reason code.
	 */
	public short getReason() {
		return reason;
	}

	/**
	 * Sets the reason code of the CardException.
	 * 
	 * @param reason
	 *            - reason code.
	 */
	public void setReason(short reason) {
		this.reason = reason;
	}
}
