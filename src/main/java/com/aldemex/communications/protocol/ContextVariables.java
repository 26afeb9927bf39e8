/*
 * Declares an empty public class with no fields or methods.
 */
package com.aldemex.communications.protocol;

public class ContextVariables 
{
}
