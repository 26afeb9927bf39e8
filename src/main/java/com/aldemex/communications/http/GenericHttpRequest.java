package com.aldemex.communications.http;

/**
 * Generic HTTPRequest interface which allows generic access to Http requests
 */
public interface GenericHttpRequest extends Runnable {

	/**
	 * Interface method which must be implemented in all request
	 */
	public void run();

}
