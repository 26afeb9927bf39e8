/*
 * Declares two callbacks: one for a completed login, one for an error.
 */
package com.aldemex.communications.facebook;

public interface FacebookCallback {
	public void onLogged();

	public void onError();
}
