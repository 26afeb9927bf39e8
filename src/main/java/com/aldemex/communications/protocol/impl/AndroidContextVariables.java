/*
 * Declares an empty class that holds no fields, methods or state.
 */
package com.aldemex.communications.protocol.impl;

public class AndroidContextVariables {
}
