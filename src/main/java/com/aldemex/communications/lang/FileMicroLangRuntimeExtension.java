/*
 * Holds MicroLang functions defined in script source and runs them by name. addProgramFromString
 * parses a program through the environment and registers each extracted function definition under
 * its yyValue. A call runs the body against a cloned copy of the runtime's symbol table, with the
 * arguments bound to the parameter names. The original table is put back afterwards, so variables
 * assigned inside the function do not reach the caller's table.
 */
package com.aldemex.communications.lang;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class FileMicroLangRuntimeExtension implements MicroLangRuntimeExtension{
	public static final Boolean __DEFAULT_RESULT = new Boolean(true);
	/**
	 * Keyed by definition name, so a later definition with the same name replaces the earlier one.
	 */
	protected Hashtable<String,ASTElement> _functionDictionary;
	protected MicroLangEnvironment _env;
	protected Random _random;
	
	public FileMicroLangRuntimeExtension(MicroLangEnvironment env)
	{
		_functionDictionary= new Hashtable<String,ASTElement>();
		_env = env;
		_random = new Random();
	}

	public Set<String> getFuntionSet() {
		// Returns the live key view, so a later cleanup or addProgramFromString is reflected in
		// it.
		Set<String> result = _functionDictionary.keySet();
		return result;
	}

	public void cleanup() {
		_functionDictionary.clear();
	}
	
	public void addProgramFromString(String program) {
		ASTElement	eProgram = _env.parse(program);
		ArrayList<ASTElement> functions = _env.extractFunctionDefinitions(eProgram);
		for (ASTElement function : functions) {
			_functionDictionary.put(function.yyValue, function);
		}
	}
	
	@Override
	public boolean lookupFunction(String functionName) {
		return _functionDictionary.get(functionName) != null;
	}

	public ASTElement getFunctionObject(String functionName) {
		ASTElement res = _functionDictionary.get(functionName);
		return res;
	}
	
	@Override
	public Object executeFunction(String functionName, ArrayList<Object> parameters) {
		Object result = null, varValue;
		ASTElement eFunc = _functionDictionary.get(functionName);
		ASTElement e;
		// CALL BY VALUE
		Hashtable<String,Object> backupSymbols = _env._runtime._symbols;
		@SuppressWarnings("unchecked")
		Hashtable<String,Object> newVariables = (Hashtable<String, Object>)_env._runtime._symbols.clone();
		_env._runtime._symbols=newVariables;
		ArrayList<String> params = new ArrayList<String>();
		ASTElement body=null;
		int paramindex;
		if (eFunc!=null) {
			// Sets f_name in the cloned table, so the body can read the name it was called under.
			_env._runtime.setSymbol("f_name", functionName);		
			if (eFunc.children!=null) {
				paramindex=0;
				for(Iterator<ASTElement> it = eFunc.children.iterator(); it.hasNext();) {
					e=it.next();		
					// EXTRACT THE PARAMETERS (TYPE 2)
					if (e.type==ASTElement.__AST_TYPE_ID){	
						String varName = e.yyValue;
						// A leading '$' is dropped before binding, e.g. parameter "$x" is set as
						// variable "x".
						if (varName.charAt(0)=='$')
						{
							varName=varName.substring(1);
						}
						// ADD THIS PARAMETER TO THE LIST	
						params.add(e.yyValue);
						// NOW EXTRACT THE VALUES INTO THE NEW SYMBOL
						// MISSING VALUES DEFAULT TO INTEGER 0
						varValue = getParameter(parameters, paramindex);
						// Arguments match the ID children by position, and a missing one becomes
						// Integer 0, e.g. f($a,$b) called with one argument gets b = 0.
						if (varValue!=null)
						{
							_env.setRuntimeVariable(varName, varValue);
						}
						else
						{
							_env.setRuntimeVariable(varName, new Integer(0));
						}

						paramindex++;
					}
					// FUNCTION BODY (TYPE 6)
					if (e.type == ASTElement.__AST_TYPE_BLOCK) {
						body = e;
					}
				}
			}
			// With no block child, body stays null and executeProgram returns null; an unknown
			// name skips this step and also returns null.
			result = _env.executeProgram(body);
		}
		// RESTORE THE SYMBOLS TABLES
		_env._runtime._symbols.clear();
		_env._runtime._symbols=backupSymbols;
		return result;
	}
	
	public Object getParameter(ArrayList<Object> parameters, int index)
	{
		return index >= parameters.size() ? null : parameters.get(index);
	}
}
