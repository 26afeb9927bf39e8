/*
 * Declares an empty class with no fields or methods.
 */
package com.aldemex.communications.http;

public class HttpEventListenerWrapper {

}
