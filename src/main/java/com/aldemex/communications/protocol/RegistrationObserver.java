/*
 * Callback interface that reports a successful registration with a user id string.
 */
package com.aldemex.communications.protocol;

public interface RegistrationObserver {

	void registrationSuccessful(String userId);
}
