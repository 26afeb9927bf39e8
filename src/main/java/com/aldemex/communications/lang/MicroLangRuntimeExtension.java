package com.aldemex.communications.lang;

import java.util.ArrayList;

/**
 * A module that adds named functions to the MicroLang runtime. executeFunction may return null as
 * a normal result, so callers must not read null as failure.
 */
public interface MicroLangRuntimeExtension {
    /**
     * Lookup and find a function that is described by the name passed as parameter.
     * @param functionName name of the function that should be located
     * @return boolean TRUE if the function have been found. FALSE if the function is not implemented inside this runtime extension module
     */
    public boolean lookupFunction( String functionName  );
    
    /**
     * executes a function that has been defined inside the extension. In order to execute the function
     * a name and a list of arguments should be passed to the method.
     * @param functionName name of the function that should be called as extension
     * @param arguments set of arguments that are going to be passed to the function
     * @return Object result of the execution. This value can be NULL
     */
    public Object executeFunction( String functionName, ArrayList<Object> arguments );
}
