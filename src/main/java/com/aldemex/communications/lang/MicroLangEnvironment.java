package com.aldemex.communications.lang;

import com.aldemex.communications.context.CommunicationsContext;

import java.util.ArrayList;

/**
 * Wraps one MicroLangRuntime: parsing, execution, variables, extensions and result codes all go
 * through it.
 */
public class MicroLangEnvironment {

	public MicroLangRuntime _runtime;
	
	/**
	 * 
	 * Creates a new MicroLang environment
	 * 
	 */
	public MicroLangEnvironment(CommunicationsContext ctx) {
		_runtime = new MicroLangRuntime(ctx);
		// Debug output starts off for both runtime and parser.
		setDebugMode(false);
	}
	
	/**
	 * Dynamically sets a variable inside the virtual environment
	 * @param variable Name of the variable to set
	 * @param value Value new for the variable
	 */
	public void setRuntimeVariable(String variable, Object value) 
	{
		_runtime.setSymbol(variable, value);
	}

	/**
	 * Dynamically gets a variable from inside the virtual environment
	 * @param variable Name of the variable to get
	 * @return Value of the variable specified
	 */
	public Object getRuntimeVariable(String variable) {
		return _runtime.getSymbol(variable);
	}
	
	/**
	 * Dynamically add functionality to the runtime of the virtual environment
	 * @param name Name of the extension to add
	 * @param extension Class implementing MicroLangRuntimeExtension interface
	 */
	public void addExtension(String name, MicroLangRuntimeExtension extension) {
		_runtime.addExtension(name, extension);
	}

	/**
	 * Remove functionality from the runtime of the virtual environment
	 * @param name Name of the extension to remove
	 */
	public void removeExtension(String name) {
		_runtime.removeExtension(name);
	}

	/**
	 * PARSES the supplied MicroLang program
	 * @param program Source of the program
	 * @return The root of an AST (Abstract Syntax Tree)
	 */
	public ASTElement parse(String program) {
		ASTElement element = _runtime.getParser().parseProgram(program);
		return element;
	}
	
	/**
	 * EXECUTES the supplied MicroLang program
	 * @param program Source of the program
	 * @return Result of the execution
	 */
	public Object executeProgram(String program) {
		// Parsing happens on every call. To run the same source repeatedly, parse once and pass
		// the ASTElement.
		ASTElement element = parse(program);
		Object result = executeProgram(element);
		return result;
	}
	
	/**
	 * EXECUTES the supplied AST program
	 * @param program Root of the AST to execute
	 * @return Result of the execution, or null if the program is null or fails
	 */
	public Object executeProgram(ASTElement program) {				
		Object result = null;
		if (program!=null)
		{
			try {
				// Exceptions are printed along with the failing AST and never rethrown, so callers
				// always get control back. Callers such as function-call wrappers rely on this to
				// restore state.
				result = _runtime.executeElement(program);
			} catch (Exception e) {
				e.printStackTrace();
				program.dumpElement();
			}
		}
		return result;
	}
	
	/*
	 * RESULT CODE GETTER AND DESCRIPTION GETTER
	 */
	public int getResultCode()
	{
		return _runtime.resultCode;
	}
	
	public String getResultDescription()
	{
		return _runtime.resultDescription;
	}
	
	/**
	 * Sets the debug mode for processor and parser
	 * @param status Debug mode on or off
	 */
	public void setDebugMode(boolean status)
	{
		_runtime.debug = status;
		// Runtime and parser flags are always set together.
		_runtime.getParser().debug=status;
	}
	
	/*
	 * GENERIC PURPOSE FUNCTION ANALYSIS
	 */
	public boolean analysisFunctions(ASTElement e)
	{
		// Same as the tagged form with a null tag.
		return _runtime.analysisFunctions(e, null);
	}
	
	public boolean analysisFunctions(ASTElement e, String tag)
	{
		return _runtime.analysisFunctions(e, tag);
	}

	/*
	 * HELPER FOR EXTRACTING FUNCTION DEFINITIONS FROM AN AST
	 */
	public ArrayList<ASTElement> extractFunctionDefinitions(ASTElement e)
	{
		// A new list is returned each call, filled by the runtime in its own order.
		ArrayList<ASTElement> container = new ArrayList<ASTElement>();
		_runtime.extractFunctionDefinitions(e, container);
		return container;
	}
	
	/*
	 * ENVIRONMENT PREPARATION 
	 */
	public void clearVariables()
	{
		_runtime.clearVariables();
	}

	public boolean isFunctionDefined(String functionName) {
		// True when the runtime resolves the name to any non-null entry.
		String item = _runtime.lookupFunction(functionName);
		return item!=null;
	}
	
}
