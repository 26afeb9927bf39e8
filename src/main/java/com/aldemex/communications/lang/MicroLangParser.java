/*
 * Turns the source text of a small scripting language into a tree of ASTElement nodes by recursive
 * descent. parseProgram tokenizes the whole string, then calls parseBlock until the tokenizer
 * reaches end of input. parseBlock handles statement lists and if, while, do and function
 * definitions, and hands the rest to parseExpression. parseExpression reads terms from
 * parseSimpleExpression and reshapes the operator tree using getPrecedence. All methods share the
 * tokenizer's cursor: each starts at the current token and leaves the cursor on the first token
 * after what it consumed.
 */
package com.aldemex.communications.lang;

import java.util.ArrayList;

public class MicroLangParser
{
	/**
	 * Enables console tracing of function-call argument parsing.
	 */
	public boolean debug = false;
	

	/**
	 * Holds the token stream and the cursor shared by every parse method; parseProgram refills it
	 * on each call.
	 */
	MicroLangTokenizer   _tokenizer   = null;
	
	public MicroLangParser()
	{
		_tokenizer = new MicroLangTokenizer();
	}
	
	/**
	 * Each pass of the loop parses one top-level block and overwrites the previous one, so the
	 * returned tree is the one from the final pass, or null when the input holds no tokens.
	 */
	public ASTElement parseProgram( String program )
	{
		ASTElement block = null;
		_tokenizer.tokenize( program );
		
		while ( !_tokenizer.isEof() )
		{
			block = parseBlock();
		}
		return block;
	}
	
	/**
	 * Expects the cursor on the first token of a body; returns a block node for a bracketed list,
	 * otherwise the expression node itself.
	 */
	protected ASTElement parseBlock()
	{
		ASTElement block       = null;
		ASTElement instruction = null;
		int token;
		
		// have block?
		if ( _tokenizer.getToken() == MicroLangTokenizer.__TOKEN_BRACKET_OPEN )
		{
			block = ASTElement.createBlock();
			token = _tokenizer.nextToken();
			
			do
			{
				instruction = null;
				if ( token == MicroLangTokenizer.__TOKEN_BRACKET_OPEN )
				{
					instruction = parseBlock();
				}
				else
				{			
					switch ( token )
					{
					// The if node keeps its children in the order condition, then-branch and
					// optional else-branch; the runtime reads them by index 0, 1 and 2.
					case MicroLangTokenizer.__TOKEN_IF:
						_tokenizer.nextToken();
						instruction = ASTElement.createIf();
						ASTElement ifExp    = parseExpression();
						ASTElement ifBlock  = parseBlock();
						
						instruction.addChild( ifExp );
						instruction.addChild( ifBlock );
						// The then-branch has already consumed its closing bracket, so the current
						// token is whatever follows it.
						if ( _tokenizer.getToken() == MicroLangTokenizer.__TOKEN_ELSE )
						{
							_tokenizer.nextToken();
							ASTElement elseBlock = parseBlock();
							instruction.addChild( elseBlock );
						}
						
						break;
					case MicroLangTokenizer.__TOKEN_WHILE:
						_tokenizer.nextToken();
						instruction = ASTElement.createWhile();
						ASTElement whileExp    = parseExpression();
						ASTElement whileBlock  = parseBlock();
						
						instruction.addChild( whileExp );
						instruction.addChild( whileBlock );
						break;
					// Unlike while, the do node stores the body first and the condition second,
					// and the runtime's do case depends on this order.
					case MicroLangTokenizer.__TOKEN_DO:
						_tokenizer.nextToken();
						instruction = ASTElement.createDo();
						ASTElement doBlock = parseBlock();
						// One token is skipped unchecked as the while keyword.
						_tokenizer.nextToken(); //while
						ASTElement whileExp2 = parseExpression();
						
						instruction.addChild( doBlock );
						instruction.addChild( whileExp2 );
						
						break;
					// A definition is read as name, an opening parenthesis and comma-separated
					// parameter names, then a body; the parenthesis and commas are skipped by
					// position, not checked.
					case MicroLangTokenizer.__TOKEN_FUNCTION: // function definition
						_tokenizer.nextToken();
						String fName        = _tokenizer.getYYValue();
						
						_tokenizer.nextToken();
						//opening paren
						_tokenizer.nextToken();
						
						ArrayList<String> params = new ArrayList<String>();
						while ( _tokenizer.getToken() != MicroLangTokenizer.__TOKEN_PAR_CLOSE )
						{
							params.add( _tokenizer.getYYValue() );
							_tokenizer.nextToken();
							if ( _tokenizer.getToken() != MicroLangTokenizer.__TOKEN_PAR_CLOSE )
							{
								_tokenizer.nextToken(); //skipping , sign
							}
						}
						// Steps past the closing parenthesis so the body starts on its opening
						// bracket.
						_tokenizer.nextToken();
						ASTElement blockFunction = parseBlock();
						
						instruction = ASTElement.createASTFunctionDefinition( fName, params, blockFunction );
						break;
					default:
						instruction = parseExpression();
						// An expression statement always consumes one token after the expression,
						// then any run of semicolons.
						token = _tokenizer.nextToken();
						// skipping statement separators
						while ( token == MicroLangTokenizer.__TOKEN_SEMICOLON )
						{
							token = _tokenizer.nextToken();
						}
						break;
					}
				}
				
				// Null instructions, such as a term that parseSimpleExpression could not read, are
				// not stored.
				if ( instruction != null ) block.addChild( instruction );
				// The cases advance the cursor without updating the local, so the loop test needs
				// the current token again.
				token = _tokenizer.getToken();
			} while ( token != MicroLangTokenizer.__TOKEN_BRACKET_CLOSE && token != MicroLangTokenizer.__TOKEN_EOF );
			// Consumes the closing bracket, or steps past end of input.
			_tokenizer.nextToken();
		}
		else
		{
			// A body that does not open with a bracket is a single expression. The token after it is
			// consumed as its terminator.
			block = parseExpression();
			_tokenizer.nextToken();
		}
		return block;
	}
	
	/**
	 * Reads one term and leaves the cursor after it; tokens not handled here yield null without
	 * moving the cursor.
	 */
	protected ASTElement parseSimpleExpression()
	{
		ASTElement element = null;
		
		int token = _tokenizer.getToken();
		
		switch ( token )
		{
		case MicroLangTokenizer.__TOKEN_NUMBER:
			element = ASTElement.createASTNumber( _tokenizer.getYYValue() );
			_tokenizer.nextToken();
			break;
		case MicroLangTokenizer.__TOKEN_BOOLEAN:
			element = ASTElement.createASTBoolean( _tokenizer.getYYValue() );
			_tokenizer.nextToken();
			break;
		case MicroLangTokenizer.__TOKEN_STRING:
			element = ASTElement.createASTString( _tokenizer.getYYValue() );
			_tokenizer.nextToken();
			break;
		// The inner expression is wrapped in a block node, so parseExpression's precedence
		// rewrite, which only walks into expression nodes, never reaches inside it: "(1 + 2) * 3"
		// stays *((1+2), 3).
		case MicroLangTokenizer.__TOKEN_PAR_OPEN:
			_tokenizer.nextToken();
			element = ASTElement.createBlock();
			ASTElement exp = parseExpression();
			element.addChild( exp );
			// Skips the closing parenthesis.
			_tokenizer.nextToken();
			break;
		case MicroLangTokenizer.__TOKEN_ID:
			element = ASTElement.createASTID( _tokenizer.getYYValue() );
			_tokenizer.nextToken();
			
			if ( _tokenizer.getToken() == MicroLangTokenizer.__TOKEN_PAR_OPEN )
			{
				//switching to function call
				element.switchTypeToFunction();
				if ( debug ) System.out.println( "In a function" );
				// Each pass steps past the opening parenthesis or a comma, then parses one
				// argument unless the call closes at once; for "f()" the loop runs once and adds
				// no argument.
				do
				{
					token = _tokenizer.nextToken();
					if ( debug ) System.out.println( " TOKEN (function_1) :" + _tokenizer._yyValue + " " + _tokenizer.getToken() );
					if ( token != MicroLangTokenizer.__TOKEN_PAR_CLOSE )
					{
						exp = parseExpression();
						element.addChild( exp );
					}
					if ( debug ) System.out.println( " TOKEN (function_2) :" + _tokenizer._yyValue + " " + _tokenizer.getToken() );
				} while ( _tokenizer.getToken() == MicroLangTokenizer.__TOKEN_COMMA );

				//skipping parameter's closing paren
				if ( _tokenizer.getToken() == MicroLangTokenizer.__TOKEN_PAR_CLOSE ) _tokenizer.nextToken();
				
				if ( debug ) System.out.println( "End of function" );
			}
			else
			{
				// A postfix "++" or "--" token wraps the identifier as a unary expression.
				if ( _tokenizer.getToken() == MicroLangTokenizer.__TOKEN_MINUS2 ||
					 _tokenizer.getToken() == MicroLangTokenizer.__TOKEN_PLUS2 )
				{
					String sign = _tokenizer.getYYValue();
					element = ASTElement.createASTUnaryExpression( sign, element );
					_tokenizer.nextToken();
				}

			}

			break;
		case MicroLangTokenizer.__TOKEN_NULL:
			// null is parsed as the number 0.
			element = ASTElement.createASTNumber( "0" );
			_tokenizer.nextToken();
			break;
		case MicroLangTokenizer.__TOKEN_BINARY_OPERATOR: // sign
		case MicroLangTokenizer.__TOKEN_UNARY_OPERATOR: // bang
			// Only a bang, or a sign token whose value is "-", starts a prefix unary. Any other
			// sign leaves the element null. The operand is the next term only, so "-1 + 2" is
			// (-1) + 2.
			if ( 
					token == MicroLangTokenizer.__TOKEN_UNARY_OPERATOR ||
					( token == MicroLangTokenizer.__TOKEN_BINARY_OPERATOR &&
					"-".equals( _tokenizer.getYYValue()) )
			   )
			{
				String sign = _tokenizer.getYYValue();
				_tokenizer.nextToken();
				ASTElement unaryRight = parseSimpleExpression();
				element = ASTElement.createASTUnaryExpression( sign, unaryRight );
			}
			
			break;
		}	
		
		return element;
	}
	
	/**
	 * Builds a left-leaning tree one operator at a time and then rewires it for precedence. Equal
	 * levels group to the left, so "1 - 2 - 3" is -(-(1,2),3). For "a = 1 + 2", "=" has level 0,
	 * so "+" is pushed down into the right operand, giving =(a, +(1,2)).
	 */
	protected ASTElement parseExpression()
	{
		ASTElement left    = parseSimpleExpression();
		while ( _tokenizer.getToken() == MicroLangTokenizer.__TOKEN_BINARY_OPERATOR )
		{
			String yyValue      = _tokenizer.getYYValue();	
			int    precedence   = getPrecedence( yyValue );
			_tokenizer.nextToken();
			ASTElement right    = parseSimpleExpression();
			// Operator precedence is fixed up by walking down the right children of the top binary
			// node while they bind looser. For "1 + 2 * 3", left is +(1,2) and "*" (level 4) beats
			// "+" (level 3), so the tree becomes +(1, *(2,3)).
			if ( left.type == ASTElement.__AST_TYPE_EXPR && left.childrenCount() == 2 ) // binary expression
			{
				int latest_precedence = getPrecedence( left.yyValue );

				// Assignment is the exception to left grouping: "a = b = 1" becomes =(a, =(b,1))
				// rather than =(=(a,b),1).
				if ( latest_precedence >= precedence &&
					 !( "=".equals( left.yyValue ) &&  "=".equals( yyValue ) ) )
				{
					left = ASTElement.createASTBinaryExpression( yyValue, left, right );
				}
				else
				{
					// higher precedence or chained assignment binds to the right operand
					ASTElement parent      = left;
					// The walk descends the right spine only while each right child is a binary
					// node that binds looser than the new operator, so the new node is attached at
					// the lowest point where it still binds tighter.
					while ( parent.getChildAt( 1 ).type == ASTElement.__AST_TYPE_EXPR && parent.getChildAt( 1 ).childrenCount() == 2 &&
							( getPrecedence( parent.getChildAt( 1 ).yyValue ) < precedence ||
							( "=".equals( parent.getChildAt( 1 ).yyValue ) && "=".equals( yyValue ) ) ) )
					{
						parent = parent.getChildAt( 1 );
					}
					ASTElement topRight    = parent.getChildAt( 1 );
					ASTElement create      = ASTElement.createASTBinaryExpression( yyValue, topRight, right );
					parent.children.set( 1, create );
				}
			}
			else
			{
				left = ASTElement.createASTBinaryExpression( yyValue, left, right );
			}

		}
		
		return left;
	}
	
	/**
	 * Higher levels bind tighter. Any other string, including "=", gets 0 and so binds loosest,
	 * which leaves assignment at the top of an expression.
	 */
	protected int getPrecedence(String s)
	{
		int level = 0;
		if ("||".equals(s) || "&&".equals(s) )
		{
			level = 1;
		}
		else if ("==".equals(s) || "!=".equals(s) || ">".equals(s) || "<".equals(s) || ">=".equals(s) || "<=".equals(s) )
		{
			level = 2;
		}
		else if ("+".equals(s) || "-".equals(s) )
		{
			level = 3;
		}
		else if ("*".equals(s) || "/".equals(s) || "%".equals(s) )
		{
			level = 4;
		}
		else if ("^".equals(s) )
		{
			level = 5;
		}
		else if ("++".equals(s) || "--".equals(s) || "!".equals(s))
		{
			level = 6;
		}
		
		return level;
	}

}
