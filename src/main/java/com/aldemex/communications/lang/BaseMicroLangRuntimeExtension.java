/*
 * Supplies the script runtime with built-in functions: printing, random numbers, sleeping, module
 * import, variable removal, array and string helpers, a type query and an HTTP GET with an
 * optional callback. The runtime asks lookupFunction whether a name is known, then calls
 * executeFunction with evaluated argument values. Each call dispatches on the name, casts
 * arguments to the expected Java types and returns a value or null. Imports, variable removal and
 * callbacks go back into the runtime.
 */
package com.aldemex.communications.lang;

import com.aldemex.communications.http.HttpRequest;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

public class BaseMicroLangRuntimeExtension implements MicroLangRuntimeExtension {
	protected MicroLangRuntime _runtime;
	protected Random _random;	
	
	/**
	 * One shared true value, returned by functions that produce no real result.
	 */
	public final static Boolean __DEFAULT_RESULT = new Boolean(true);	
	protected HashSet<String> _functionDictionary;
	
	public BaseMicroLangRuntimeExtension (MicroLangRuntime vRuntime)
	{
		_functionDictionary = new HashSet<String>();
					
		// lookupFunction answers only from this set.
		_functionDictionary.add("print");
		_functionDictionary.add("error");
		_functionDictionary.add("random");
		_functionDictionary.add("release");
		_functionDictionary.add("delete");	
		_functionDictionary.add("import");	
		_functionDictionary.add("sleep");
		_functionDictionary.add("import_once");
		_functionDictionary.add("array");
		_functionDictionary.add("array_push");
		_functionDictionary.add("array_push_set");
		_functionDictionary.add("array_count");
		_functionDictionary.add("array_clear");
		_functionDictionary.add("array_get");
		_functionDictionary.add("array_dump");
		_functionDictionary.add("substring");
		_functionDictionary.add("length");
		_functionDictionary.add("char_at");
		_functionDictionary.add("http_get");
		_functionDictionary.add("upcase");
		_functionDictionary.add("lowcase");
		_functionDictionary.add("typeof");
		_functionDictionary.add("clear_variables");
		
		_runtime = vRuntime;
		_random = new Random();
	}
	
	public boolean lookupFunction (String functionName)
	{
		return _functionDictionary.contains(functionName);		
	}
	
	/**
	 * A wrong argument count or type throws (index or cast errors), except in sleep. array_push,
	 * array_clear, array_dump, clear_variables and unmatched names return null.
	 */
	public Object executeFunction(String functionName, ArrayList<Object> parameters)
	{
		Object o = null;
		
		if ("sleep".equals(functionName))
		{
			try
			{				
				// A missing or non-Integer argument, or an interruption, is ignored and yields
				// null.
				Integer time = (Integer)parameters.get(0);
				Thread.sleep(time.intValue());				
			}
			catch (Exception e) {				
			}
		}
		else if ("import_once".equals(functionName) || "import".equals(functionName))
		{
			String filename = (String)parameters.get(0);
			Boolean inFileSystem;
			if (parameters.size() > 1)
			{
				inFileSystem = (Boolean)parameters.get(1);
			}
			else
			{
				inFileSystem = new Boolean(true);
			}
			String[] parts = filename.split("/");
			// "lib/util.mm" gives module "util".
			String module = parts[parts.length -1].replace(".mm", "");
			System.out.println ("EXT:" + _runtime.getExtension(module));				
			
			// import always reloads; import_once loads only when no extension is yet registered
			// under the module name.
			if ("import".equals(functionName) || ( "import_once".equals(functionName) && _runtime.getExtension(module) == null))
			{
				System.out.println("Loading:" + filename +  " Module:" + module + " use ctx:" + inFileSystem );
				_runtime.loadExtensionFromFile(module, filename, inFileSystem);
			}
			
			o = __DEFAULT_RESULT;
		}
		else if ("random".equals(functionName))
		{
			Integer from = (Integer)parameters.get(0);
			Integer to = (Integer)parameters.get(1);				
			
			// Equal bounds return that bound. Otherwise the result lies in [from, to), so random(1,
			// 4) yields 1, 2 or 3.
			if (from.intValue() == to.intValue())
			{
				o = new Integer (to.intValue());
			}
			else
			{
				// nextInt needs a positive bound, so to must exceed from; to below from throws
				// IllegalArgumentException.
				int value = _random.nextInt(to.intValue() - from.intValue());				
				o = new Integer (from.intValue() + value);
			}
		}
		else if ("print".equals(functionName) || "error".equals(functionName) )
		{
			PrintStream pos;
			 
			if ("error".equals(functionName))
			{
				pos = System.err;
			}
			else
			{
				pos = System.out;
			}
			// Each argument is followed by a space, so print("a", 1) writes "a 1 " and a newline.
			for (Object param: parameters)
			{
				pos.print(param);
				pos.print(" ");
			}
			pos.println();
			return __DEFAULT_RESULT;
		}
		else if ("debug".equals(functionName))
		{			
			System.out.println("PRINT_DEBUG");
			o = __DEFAULT_RESULT;
		}
		else if ("delete".equals(functionName) || "release".equals(functionName) )
		{						
			String varname = (String)parameters.get(0);
			
			if (varname != null)
			{
				// Every "@" and "$" is removed, not just the first character.
				String vName = varname.replace("@", "").replace("$", "");
				
				// "@x" removes a persistent symbol and "$x" an ordinary one; other names remove
				// nothing, and "" throws at charAt(0).
				if (varname.charAt(0) == '@')
				{
					_runtime.removePersistentSymbol(vName);
				}
				else if (varname.charAt(0) == '$')
				{
					_runtime.removeSymbol(vName);
				}
			}
			o = __DEFAULT_RESULT;
		}
		else if ("array".equals(functionName))
		{
			o = new ArrayList <Object> ();						
		}
		else if ("typeof".equals(functionName))
		{			
			Object param = parameters.get(0);
			
			// Strings give S, lists A, booleans B, integers I; anything else, null included, gives
			// O.
			o = param instanceof String ? "S" : 
				param instanceof java.util.ArrayList? "A" : 
				param instanceof Boolean ? "B":	param instanceof Integer ? "I" : "O";
		}		
		else if ("array_push".equals(functionName) || "array_push_set".equals(functionName))
		{
			ArrayList<Object> array = (ArrayList<Object>) parameters.get(0);
			if (array != null)
			{
				Object obj =  parameters.get(1);
				// array_push always appends; array_push_set appends only when no equal element is
				// present. A null list is ignored.
				if (!"array_push_set".equals(functionName) || !array.contains(obj))
				{
					array.add(obj);
				}
			}							
		}
		else if ("upcase".equals(functionName) || "lowcase".equals(functionName))
		{
			String param = (String)parameters.get(0);
			o = "upcase".equals(functionName)? param.toUpperCase():param.toLowerCase();
		}
		else if ("array_count".equals(functionName))
		{
			ArrayList<Object> array = (ArrayList<Object>) parameters.get(0);				
			o = new Integer (array.size());
		}
		else if ("array_clear".equals(functionName))
		{
			ArrayList<Object> array = (ArrayList<Object>) parameters.get(0);				
			array.clear();
		}
		else if ("array_get".equals(functionName))
		{
			ArrayList<Object> array = (ArrayList<Object>) parameters.get(0);								
			o = array.get(((Integer)parameters.get(1)).intValue());
		}
		
		else if ("array_dump".equals(functionName))
		{
			ArrayList<Object> array = (ArrayList<Object>) parameters.get(0);
			for (Object item: array)
			{
				System.out.print(" " + item);
			}
			System.out.println();					
		}
		else if ("length".equals(functionName))
		{
			Object value = parameters.get(0);
			int length = 0;
			
			if (value instanceof String)
			{
				length = ((String)value).length();
			}
			else if (value instanceof ArrayList)
			{
				// Any other type has length 0.
				length = ((ArrayList) value).size();
			}						
			o = new Integer (length);
		}
		else if ("substring".equals(functionName))
		{
			String s = (String) parameters.get(0);
			Integer begin = (Integer) parameters.get(1) ;
			
			// Two arguments take the rest from begin. Three take [begin, end).
			if (parameters.size() < 3)
			{
				o = s.substring(begin.intValue());	
			}
			else
			{
				Integer end = (Integer) parameters.get(2) ;
				// end is exclusive: substring("hello", 1, 3) gives "el".
				o = s.substring(begin.intValue(), end.intValue());
			}
		}
		else if ("clear_variables".equals(functionName))
		{
			_runtime.clearVariables();
		}
		else if ("char_at".equals(functionName))
		{
			String s = (String) parameters.get(0);
			// Returns the character as a one-character string.
			o = String.valueOf(s.charAt(((Integer) parameters.get(1)).intValue()));
		}
		else if ("http_get".equals(functionName))
		{
			o = "";
			
			String url = (String) parameters.get(0);			
			if (url!=null)
			{
				// Never throws: a failed request gives "" or the partial text read.
				String sResult = HttpRequest.executeGetRequest(url);
				o = sResult;
				
				/**
				 * Optional callback
				 */
				if (parameters.size() > 1)
				{
					// Builds the same shape as a call node, FUNCTION "F" with children [name,
					// result], so the named script function receives the fetched text as its one
					// argument. It runs before http_get returns.
					ASTElement callbackElement = ASTElement.createASTUnaryExpression("F", 
							ASTElement.createASTString((String)parameters.get(1)));
					callbackElement.addChild(ASTElement.createASTString(sResult));
					callbackElement.type = ASTElement.__AST_TYPE_FUNCTION;
					_runtime.callFunction(callbackElement);
				}
			}
		}
		
		return o;
	}
	
	/**
	 * Child 0 of a call node holds the function name, so index 0 reads the first argument.
	 */
	public String getParameter (ASTElement element, int index)
	{
		return (element).getChildAt(index +1).yyValue;
	}
}
