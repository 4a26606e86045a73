package com.bralatro.mcc.api.registration;

/**
 * Thrown when a registration attempt fails for a reason other than a transport error: bad
 * configuration, a rejected PII registration or a response that could not be parsed.
 */
public class RegistrationException extends Exception {

	private static final long serialVersionUID = 3329061715328914862L;

	public RegistrationException(String message) {
		super(message);
	}
}
