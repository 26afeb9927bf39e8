/*
 * Executes programs in the small scripting language by parsing them with MicroLangParser and
 * walking the tree in executeElement. executeProgram catches every exception and reports the
 * outcome through resultCode and resultDescription instead of throwing. Variables live in the
 * _symbols table, except names starting with '@', which are stored as strings in the context's
 * personal storage. Function calls are resolved by name against the registered extensions, with a
 * built-in print as a fallback. analysisFunctions and extractFunctionDefinitions walk a parsed
 * tree without running it.
 */
package com.aldemex.communications.lang;

import com.aldemex.communications.context.CommunicationsContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class MicroLangRuntime
{
	/**
	 * Returned by default from calls and after a failed file read, and assigned in place of a null
	 * right-hand side.
	 */
	protected static final String  __EMPTY_VALUE_STRING = "";
	protected static final String  __TRUE_VALUE_STRING  = "true";
	
	/**
	 * Loop conditions are compared against this with equals, so only a Boolean true keeps a while
	 * or do running; a string "true" or the number 1 ends it.
	 */
	protected static final Boolean __TRUE_VALUE  = new Boolean( true );
	protected static final Boolean __FALSE_VALUE  = new Boolean( false );
	
	public    static final int     __RESULT_OK         = 0;
	public    static final int     __RESULT_ERROR      = 1;
	
	/**
	 * On by default, which makes execution print a tree dump and a trace of each operation.
	 */
	public boolean debug = true;
	
	/**
	 * Set by executeProgram: __RESULT_OK with a null description on success, __RESULT_ERROR with
	 * the exception message on failure.
	 */
	public int    resultCode        = __RESULT_OK;
	public String resultDescription = __EMPTY_VALUE_STRING;
	
		
	CommunicationsContext               _ctx;
	MicroLangParser                     _parser;
	/**
	 * Keys are variable names with any leading '$' removed. Hashtable rejects null keys and
	 * values, so putting a null value throws a NullPointerException.
	 */
	public Hashtable<String, Object>      _symbols;
	Hashtable<String, MicroLangRuntimeExtension> _extensions;
	
	/**
	 * The base extension is registered under "wb.base" for every runtime.
	 */
	public MicroLangRuntime( CommunicationsContext ctx )
	{
		_ctx = ctx;
		_parser = new MicroLangParser();
		_symbols = new Hashtable<String, Object>();
		_extensions = new Hashtable<String, MicroLangRuntimeExtension>();
		
		addExtension( "wb.base", new BaseMicroLangRuntimeExtension( this ) );
	}
	
	public MicroLangParser getParser()
	{
		return _parser;
	}
	
	public void setSymbol( String symbolName, Object value )
	{
		_symbols.put( symbolName, value );
	}
	
	public java.lang.Object getSymbol( String symbolName )
	{
		Object value = _symbols.get( symbolName );
		return value;
	}
	
	/**
	 * Persistent symbols back the '@' variables and hold only strings, so a number assigned to one
	 * is read back as its text.
	 */
	public void setPersistentSymbol( String symbolName, String value )
	{
		_ctx.getPersonalStorage().setConfigurationParameter( symbolName, value);
	}
	
	public void removePersistentSymbol( String symbolName )
	{
		_ctx.getPersonalStorage().deleteConfigurationParameter( symbolName  );
	}
	
	public void removeSymbol( String symbolName)
	{
		_symbols.remove( symbolName );		
	}
	
	public String getPersistentSymbol( String symbolName )
	{
		String value = _ctx.getPersonalStorage().getConfigurationParameter( symbolName );
		return value;
	}
	
	/**
	 * Keeps one extension per package id; registering an id again replaces the earlier extension.
	 */
	public void addExtension( String packageId, MicroLangRuntimeExtension extension ) 
	{
		if ( _extensions.get( packageId ) != null )
		{
			_extensions.remove( packageId );			
		}
		_extensions.put( packageId, extension );
	}
	
	public void removeExtension( String name )
	{
		_extensions.remove( name );
	}
	
	public MicroLangRuntimeExtension getExtension( String packageId )
	{
		MicroLangRuntimeExtension extension = _extensions.get( packageId );
		return extension;
	}
	
	/**
	 * When inFileSystem is true the path is checked and read through the context's file utilities,
	 * otherwise through java.io. A missing file registers nothing and reports nothing. Each loaded
	 * extension gets its own new MicroLangEnvironment.
	 */
	public void loadExtensionFromFile( String packageId, String path, boolean inFileSystem )
	{
		String fileContents = null;
		
		if ( ( !inFileSystem && new File( path ).exists() ) ||
		     (  inFileSystem && _ctx.getFileUtils().existsFile( path ) )
		   )
		{
			MicroLangEnvironment env = new MicroLangEnvironment( _ctx );
			
			fileContents = inFileSystem ? _ctx.getFileUtils().getStringFileContents( path ) : 
				getStringFileContents( path );
			
			FileMicroLangRuntimeExtension runExtension = new FileMicroLangRuntimeExtension( env );
			runExtension.addProgramFromString( fileContents );
			addExtension( packageId, runExtension );
		}
	}
	
	public String getStringFileContents( String pathOrig )
	{
		// The reader is closed by try-with-resources. Chunks are appended until read returns -1 at
		// end of file. An IOException is printed and the empty string is returned.
		try ( BufferedReader fin = new BufferedReader( new FileReader( pathOrig ) ) )
		{
			StringBuilder sb =  new StringBuilder();
			char [] inputBuffer = new char[8024];
			int sizeRead = 0;
			do
			{
				if ( ( sizeRead = fin.read( inputBuffer ) ) > 0 )
				{
					sb.append( inputBuffer, 0, sizeRead );
				}
			} while ( sizeRead > 0 );

			return sb.toString();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return __EMPTY_VALUE_STRING ;
	}
	
	/**
	 * Returns the id of the first package whose extension reports the function, or null. Packages
	 * are tried in the Hashtable's key order, which does not follow insertion order.
	 */
	public String lookupFunction(String function)
	{
		String foundPackageId = null;

		for (String packageId : _extensions.keySet())
		{
			if (_extensions.get(packageId).lookupFunction(function))
			{
				foundPackageId = packageId;
				break;
			}
		}

		return foundPackageId;
	}
	
	/**
	 * Parse and execution errors end up in the same catch, and result stays null when either
	 * fails.
	 */
	public Object executeProgram( String program )
	{
		Object result = null;
		try
		{
			ASTElement tree = _parser.parseProgram( program );
			if ( debug && tree != null ) tree.dumpElement();
			result = executeElement( tree );
			resultCode        = __RESULT_OK;
			resultDescription = null;
		}
		catch ( Exception e )
		{
			resultCode        = __RESULT_ERROR;
			resultDescription = e.getMessage();
		}
		
		return result;
	}

	/**
	 * Coerces for arithmetic and comparison: Boolean true gives 1 and false 0, null gives 0, and
	 * anything else is parsed from its text, so "42" gives 42 and "abc" throws
	 * NumberFormatException, which executeProgram records as an error.
	 */
	protected Integer getInteger( Object value )
	{
		Integer result = null;
		if ( value instanceof Integer )
		{
			result = (Integer)value;
		}
		else if ( value instanceof Boolean )
		{
			result = new Integer( ((Boolean)value).booleanValue() == true ? 1 : 0 );
		}
		else if ( value == null )
		{
			result = 0;
		}
		else
		{
			result = Integer.parseInt( value.toString() );
		}
		
		return result;
	}
	
	/**
	 * Boolean.valueOf is true only for the text "true" in any case, so the number 1 and the string
	 * "yes" both give false.
	 */
	protected Boolean getBoolean( Object value )
	{
		Boolean result = null;
		
		if ( value instanceof Boolean )
		{
			result = (Boolean)value;
		}
		else
		{
			result = Boolean.valueOf( value.toString() );
		}
		
		return result;
	}

	protected String getString( Object value )
	{
		return value.toString();
	}
	/**
	 * Evaluates one node and returns an Integer, Boolean, String or null; a block yields the value
	 * of its last instruction.
	 */
	protected Object executeElement( ASTElement element )
	{
		Object result = null;
		
		switch( element.type )
		{
		case ASTElement.__AST_TYPE_BOOLEAN:
				result = new Boolean( __TRUE_VALUE_STRING.equals( element.yyValue ) );
			break;
		case ASTElement.__AST_TYPE_STRING:
				result = element.yyValue;
			break;
		case ASTElement.__AST_TYPE_NUMBER:
				result = Integer.parseInt( element.yyValue );
			break;
		case ASTElement.__AST_TYPE_EXPR: // binary or unary expression
			// Both operands are evaluated here before the operator is examined, so a side effect
			// in the right operand, such as x++, also happens for && and ||.
			Object left  = executeElement( element.getChildAt( 0 ) );
			Object right = null;
			
			if ( element.childrenCount() == 2 )
			{
				if ( "-".equals( element.yyValue ) )
				{
					right = executeElement( element.getChildAt( 1 ) );
				}
				else
				{
					right = executeElement(  element.getChildAt( 1 ) );
				}
			} 
			
			// Returns the value plus one and stores it back into the variable.
			if ( "++".equals( element.yyValue ) )
			{
				// The new value goes through a synthetic "=" node so the write follows the same
				// '$' and '@' routing as an assignment. An unset x reads as 0, so x++ stores and
				// returns 1; an '@' value "5" is parsed and stored back as "6".
				Integer integer = getInteger( left );
				result = executeElement( ASTElement.createASTBinaryExpression( "=", element.getChildAt( 0 ), ASTElement.createASTNumber( String.valueOf( integer.intValue() + 1 ) ) ) );
				
				if ( debug ) System.out.println( "++:" + integer.intValue()  + " +  = " + ( integer.intValue() + 1 ) );
				
				break;
			}
			
			if ( "--".equals( element.yyValue ) )
			{
				Integer integer = getInteger( left );
				result = executeElement( ASTElement.createASTBinaryExpression( "=", element.getChildAt( 0 ), ASTElement.createASTNumber( String.valueOf( integer.intValue() - 1 ) ) ) );
				
				if ( debug ) System.out.println( "++:" + integer.intValue()  + " +  = " + ( integer.intValue() - 1 ) );
				
				break;
			}
			
			// An Integer left operand adds numerically, so 2 + "3" is 5; a String left operand
			// concatenates text, so "a" + 1 is "a1". Any other left operand leaves the result
			// null.
			if ( "+".equals( element.yyValue ) )
			{
				if ( left instanceof Integer )
				{
					Integer l = getInteger( left );
					Integer r = getInteger( right );
					result = new Integer( l.intValue() + r.intValue() );
					
					if ( debug ) System.out.println( "ADD:" + l.intValue()  + " + " + r.intValue() + " = " + ( l.intValue() + r.intValue() ) );
				}
				if ( left instanceof String )
				{
					String l = getString( left );
					String r = getString( right );
					StringBuffer buff = new StringBuffer();
					buff.append( l );
					buff.append( r );
					result = buff.toString();
					
					if ( debug ) System.out.println( "ADD:" + l  + " + " + r + " = " + result );
				}
				break;
			}

			if ( "-".equals( element.yyValue ) )
			{
				// Subtraction is done only when the left operand is an Integer; otherwise the
				// result stays null.
				if ( left instanceof Integer )
				{
					Integer l = getInteger( left );
					Integer r = getInteger( right );
					// A single child is the prefix minus: -5 gives 0 - 5.
					result = new Integer( element.childrenCount() == 1 ? -l.intValue() : l.intValue() - r.intValue() );
					
					if ( debug ) System.out.println( "ADD:" + l.intValue()  + " + " + r.intValue() + " = " + ( l.intValue() + r.intValue() ) );
				}
				
				break;
			}
			
			if ( "-".equals( element.yyValue ) )
			{
				Integer l = getInteger( left );
				System.out.println( "MINUS" );
				System.out.println( left );
				System.out.println( " - ");
				System.out.println( right );
				element.dumpElement();
				
				if ( right == null )
				{
					System.out.println( "MINUS-A" );
					result = l;
				}
				else
				{
					System.out.println( "MINUS-B" );
					Integer r = getInteger( right );
					result = new Integer( l.intValue() - r.intValue() );
					System.out.println( "MINUS:" + l.intValue()  + " - " + r.intValue() + " = " + ( l.intValue() - r.intValue() ) );
				}
				break;
			}
			
			// Integer arithmetic follows Java int rules: 7 / 2 is 3, -7 / 2 is -3, and dividing by
			// zero throws ArithmeticException, which executeProgram records as an error.
			if ( "*".equals( element.yyValue ) )
			{
				Integer l = getInteger( left );
				Integer r = getInteger( right );
				result = new Integer( l.intValue() * r.intValue() );
				
				if ( debug ) System.out.println( "PRODUCT:" + l.intValue()  + " * " + r.intValue() + " = " + ( l.intValue() * r.intValue() ) );
				
				break;
			}
			
			if ( "%".equals( element.yyValue ) )
			{
				Integer l = getInteger( left );
				Integer r = getInteger( right );
				result = new Integer( l.intValue() % r.intValue() );
				
				if ( debug ) System.out.println( "MODULE:" + l.intValue()  + " % " + r.intValue() + " = " + ( l.intValue() / r.intValue() ) );
				
				break;
			}

			if ( "/".equals( element.yyValue ) )
			{
				Integer l = getInteger( left );
				Integer r = getInteger( right );
				result = new Integer( l.intValue() / r.intValue() );
				
				if ( debug ) System.out.println( "DIV:" + l.intValue()  + " / " + r.intValue() + " = " + ( l.intValue() / r.intValue() ) );
				
				break;
			}
			
			// The operand is coerced with getBoolean, so !"true" is false and !1 is true.
			if ( "!".equals( element.yyValue ) )
			{
				Boolean l = getBoolean( left );
				result = new Boolean( !l.booleanValue() );
				
				break;
			}
			
			// The result comes from getBoolean on each side, so the operands need not be Boolean:
			// "true" && "TRUE" is true.
			if ( "&&".equals( element.yyValue ) )
			{
				Boolean l = getBoolean( left );
				if ( !l.booleanValue() )
				{
					result = __FALSE_VALUE;
				}
				else
				{
				
					Boolean r = getBoolean( right );
					result = new Boolean( l.booleanValue() && r.booleanValue() );
				}
				
				break;
			}
			
			if ( "||".equals( element.yyValue ) )
			{
				Boolean l = getBoolean( left );
				if ( l.booleanValue() )
				{
					result = __TRUE_VALUE;
				}
				else
				{
					Boolean r = getBoolean( right );
					result = new Boolean( l.booleanValue() || r.booleanValue() );
				}
				break;
			}
			
			// Only an identifier target stores anything; for any other target the right value is
			// still returned, so an assignment expression always yields its right-hand side.
			if ( "=".equals( element.yyValue ) )
			{
				ASTElement target = element.getChildAt( 0 );

				if ( target.type == ASTElement.__AST_TYPE_ID )
				{
					String varName = target.yyValue;

					if ( right == null ) right = __EMPTY_VALUE_STRING;

					String value = right.toString();
					// The first character picks the store: '@' goes to personal storage, while '$'
					// or no prefix goes to _symbols, so "$x" and "x" name the same variable.
					char   heading = varName.charAt( 0 );

					if ( heading == '$' || heading == '@' )
					{
						varName = varName.substring( 1 );
					}

					// '@' variables are kept in the personal storage
					if ( heading == '@' )
					{
						setPersistentSymbol( varName, value );

						if ( debug ) System.out.println( "SET C:" + varName + " " + value );
					}
					else
					{
						// Unlike persistent symbols, the object is stored as it is, so an Integer
						// stays an Integer.
						_symbols.put( varName, right );
						if (debug) System.out.println( "SET S:" + varName + " " + right );
					}
				}
				
				result = right;
				break;
			}
			
			// An Integer left operand coerces the right through getInteger, so 1 == "1" is true,
			// and 0 == an unset variable is true, as is an unset variable == 0. A Boolean left
			// operand compares through getBoolean; anything else compares as strings.
			if ( "==".equals( element.yyValue ) )
			{
				if ( left == null )
				{
					result = new Boolean( right == null || getInteger( right ).equals( new Integer( 0 ) ) );
				}
				else if ( left instanceof Integer )
				{
					result = new Boolean( left.equals( new Integer( 0 ) ) && right == null || getInteger( left ).equals( getInteger( right ) ) );
				}
				else if ( left instanceof Boolean )
				{
					result = new Boolean( getBoolean( left ).equals( getBoolean( right ) ) );
				}
				else
				{
					result = new Boolean( getString( left ).equals( getString( right ) ) );
				}
				break;
			}
			
			if ( "!=".equals( element.yyValue ) )
			{
				if ( left == null )
				{
					result = new Boolean( right != null && !getInteger( right ).equals( new Integer( 0 ) ) );
				}
				else if ( left instanceof Integer )
				{
					result = new Boolean( !getInteger( left ).equals( getInteger( right ) ) );
				}
				else if ( left instanceof Boolean )
				{
					result = new Boolean( !getBoolean( left ).equals( getBoolean( right ) ) );
				}
				else
				{
					result = new Boolean( !getString( left ).equals( getString( right ) ) );
				}
				break;
			}
			
			// Ordering comparisons coerce both sides with getInteger, so an unset variable
			// compares as 0 and "10" > 9 is true.
			if ( ">".equals( element.yyValue ) )
			{
				result = new Boolean( getInteger( left ).intValue() > getInteger( right ).intValue() );
				break;
			}
			
			if ( ">=".equals( element.yyValue ) )
			{
				result = new Boolean( getInteger( left ).intValue() >= getInteger( right ).intValue() );
				break;
			}
			
			if ( "<".equals( element.yyValue ) )
			{
				result = new Boolean( getInteger( left ).intValue() < getInteger( right ).intValue() );
				break;
			}
			
			if ( "<=".equals( element.yyValue ) )
			{
				result = new Boolean( getInteger( left ).intValue() <= getInteger( right ).intValue() );
				break;
			}
			
			break;
		// An unset variable evaluates to null.
		case ASTElement.__AST_TYPE_ID:
			{
				char heading = element.yyValue.charAt( 0 );
				String variable = element.yyValue;
					
				if ( heading == '$' || heading == '@' )
				{
					variable = variable.substring( 1 );
				}
					
				if ( heading == '@' )
				{
					result = getPersistentSymbol( variable );

					if ( debug ) System.out.println( "GET C:" + result );
				}
				else
				{
					result = _symbols.get( variable );

					if ( debug ) System.out.println( "GET S(" + variable + "):" + result );
				}
			}
			break;
		// An empty block yields null.
		case ASTElement.__AST_TYPE_BLOCK:
			ArrayList<ASTElement> instructions = element.getChildren();
			if ( instructions != null && instructions.size() > 0 )
			{
				for ( ASTElement instruction : instructions )
				{
					result = executeElement( instruction );
				}
			}
			break;
		// Only a Boolean true selects the then-branch; any other value, including "true" or 1,
		// selects the else-branch when there is one.
		case ASTElement.__AST_TYPE_IF:
			Object condition = executeElement( element.getChildAt( 0 ) );
			
			if ( new Boolean( true ).equals( condition ) )
			{
				if ( element.children.size() > 1 && element.getChildAt( 1 ) != null )
				{
					result = executeElement( element.getChildAt( 1 ) );
				}
			}
			else
			{
				if ( element.children != null && element.children.size() > 2 && element.getChildAt( 2 ) != null )
				{
					result = executeElement( element.getChildAt( 2 ) );
				}
			}
			
			break;
		// The result is the value of the last pass through the body, or null when the condition is
		// false at the start.
		case ASTElement.__AST_TYPE_WHILE:
			while( __TRUE_VALUE.equals( executeElement( element.getChildAt( 0 )  ) ) )
			{
				if ( element.getChildAt( 1 ) != null )
				{
					result = executeElement( element.getChildAt( 1 ) );
				}
			}
			break;
		case ASTElement.__AST_TYPE_DO: // the body runs once, then again while the condition yields Boolean TRUE
			do
			{
				result = executeElement( element.getChildAt( 0 ) );
			} while( __TRUE_VALUE.equals( executeElement( element.getChildAt( 1 ) ) ) );
			break;
		// Definitions do nothing at run time; extractFunctionDefinitions collects them from the
		// tree.
		case ASTElement.__AST_TYPE_FUNCTION_DEFINITION:
			//nothing to do
			break;			
		case ASTElement.__AST_TYPE_FUNCTION: // function call
			result = callFunction( element );
			break;
		}
		
		return result;
	}

	/**
	 * Extension functions take precedence over the built-in print. Arguments are evaluated left to
	 * right, each once, before the extension runs. A name no extension knows, other than print,
	 * returns the empty string without evaluating its arguments.
	 */
	protected Object callFunction( ASTElement element )
	{
		Object result = __EMPTY_VALUE_STRING;
		String function = element.getChildAt( 0 ).yyValue;

		String packageId = lookupFunction( function );
		if (packageId != null)
		{
			if ( debug ) System.out.println("Found function:" + function + " in package:" + packageId);
			ArrayList<Object> parameters = new ArrayList<Object>();

			for (int i = 1; i < element.childrenCount(); i++)
			{
				ASTElement expr = element.getChildAt(i);
				parameters.add(executeElement(expr));
			}

			return _extensions.get(packageId).executeFunction(function, parameters);
		}

		// Arguments are printed on one line after a tab-indented prefix, separated by spaces, with
		// null shown as NULL; the call returns the empty string.
		if ( "print".equals( function ) )
		{
			System.out.print( "\tPRINT: ");
			int childIndex = 0;
			Object obj;
			// the first child is the function name
			for (ASTElement expr : element.getChildren())
			{
				if ( childIndex > 0 )
				{
					obj = executeElement(expr);
					if ( childIndex > 1 ) System.out.print( " " );
					if ( obj == null )
					{
						System.out.print( "NULL" );
					}
					else
					{
						System.out.print( obj.toString() );
					}
				}
				childIndex++;
			}
			System.out.println();
		}
		
		return result;
	}

	/**
	 * Returns false if any call reachable through blocks and expressions names a function no
	 * extension knows, printing one error line per such call with the tag appended. The
	 * non-short-circuit & keeps checking after a failure so every unknown call is reported.
	 * Arguments of calls and the bodies of if, while, do and function definitions are not
	 * searched.
	 */
	public boolean analysisFunctions( ASTElement e, String tag )
	{
		boolean result = true;
		
		if ( e != null )
		{
			ASTElement currentElement = e;
			
			if ( currentElement.type == ASTElement.__AST_TYPE_FUNCTION )
			{
				String fname = currentElement.getChildAt( 0 ).yyValue;
				
				boolean isFunctionValid = ( lookupFunction(fname) != null );
				
				result = isFunctionValid;
				
				if ( !isFunctionValid )
				{
					String msg = "* Error -- Function:" + fname + " doesn't exists ";
					if ( tag != null )
					{
						msg += " at " + tag;
					}
					System.err.println( msg );
				}
			}
			else if ( currentElement.type == ASTElement.__AST_TYPE_BLOCK && currentElement.children != null )
			{
				for ( ASTElement element : currentElement.children )
				{
					result = result & analysisFunctions( element, tag );
				}
			}
			else if ( currentElement.type == ASTElement.__AST_TYPE_EXPR && currentElement.children != null )
			{
				for ( ASTElement element : currentElement.children )
				{
					result = result & analysisFunctions( element, tag );
				}
			}
		}
		
			return result;
	}
	
	/**
	 * Appends definitions found through blocks and expressions in tree order; it does not look
	 * inside definitions, calls or control-flow nodes.
	 */
	public void extractFunctionDefinitions( ASTElement e, ArrayList<ASTElement> container )
	{
		if ( e != null )
		{
			ASTElement currentElement = e;
			if ( currentElement.type == ASTElement.__AST_TYPE_FUNCTION_DEFINITION )
			{
				container.add( e );
			}
			else if ( currentElement.type == ASTElement.__AST_TYPE_BLOCK && currentElement.children != null )
			{
				for ( ASTElement element : currentElement.children )
				{
					extractFunctionDefinitions( element, container );
				}
			}
			else if ( currentElement.type == ASTElement.__AST_TYPE_EXPR && currentElement.children != null )
			{
				for ( ASTElement element : currentElement.children )
				{
					extractFunctionDefinitions( element, container );
				}
			}
		}
	}
	
	/**
	 * Only in-memory variables are removed; '@' variables in personal storage remain.
	 */
	public void clearVariables()
	{
		_symbols.clear();
	}
}
