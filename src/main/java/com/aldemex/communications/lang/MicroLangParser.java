package com.aldemex.communications.lang;

import java.util.ArrayList;

public class MicroLangParser
{
	public boolean debug = false;
	

	MicroLangTokenizer   _tokenizer   = null;
	
	public MicroLangParser()
	{
		_tokenizer = new MicroLangTokenizer();
	}
	
	/**
	 * Tokenizes the whole input, then parses blocks until end of input. Only the last top-level
	 * block is returned; earlier ones are dropped. Empty input returns null.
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
	
	protected ASTElement parseBlock()
	{
		ASTElement block       = null;
		ASTElement instruction = null;
		ASTElement exp         = null;
		int token;
		
		// have block? (17 opens a block, 18 closes it, 0 is end of input)
		if ( _tokenizer.getToken() == 17 )
		{
			block = ASTElement.createBlock();
			token = _tokenizer.nextToken();
			
			do
			{
				instruction = null;
				if ( token == 17 )
				{
					instruction = parseBlock();
				}
				else
				{			
					switch ( token )
					{
					case 12: // if
						_tokenizer.nextToken();
						instruction = ASTElement.createIf();
						ASTElement ifExp    = parseExpression();
						ASTElement ifBlock  = parseBlock();
						
						instruction.addChild( ifExp );
						instruction.addChild( ifBlock );
						// The else check runs after the if body has consumed its own closing
						// token.
						if ( _tokenizer.getToken() == 13 ) // else
						{
							_tokenizer.nextToken();
							ASTElement elseBlock = parseBlock();
							instruction.addChild( elseBlock );
						}
						
						break;
					case 14: // while
						_tokenizer.nextToken();
						instruction = ASTElement.createWhile();
						ASTElement whileExp    = parseExpression();
						ASTElement whileBlock  = parseBlock();
						
						instruction.addChild( whileExp );
						instruction.addChild( whileBlock );
						break;
					case 16: // do
						_tokenizer.nextToken();
						instruction = ASTElement.createDo();
						ASTElement doBlock = parseBlock();
						// Steps over the token after the do body without checking that it is a
						// while.
						_tokenizer.nextToken(); //while
						ASTElement whileExp2 = parseExpression();
						
						instruction.addChild( doBlock );
						instruction.addChild( whileExp2 );
						
						break;
					case 22: // function definition
						_tokenizer.nextToken();
						String fName        = _tokenizer.getYYValue();
						
						// Moves onto the opening paren. The next call steps past it to the first
						// parameter or the closing paren.
						_tokenizer.nextToken();
						//opening paren
						_tokenizer.nextToken();
						
						ArrayList<String> params = new ArrayList<String>();
						while ( _tokenizer.getToken() != 9 ) // closing paren
						{
							params.add( _tokenizer.getYYValue() );
							_tokenizer.nextToken();
							if ( _tokenizer.getToken() != 9 )
							{
								_tokenizer.nextToken(); //skipping , sign
							}
						}
						_tokenizer.nextToken();
						ASTElement blockFunction = parseBlock();
						
						instruction = ASTElement.createASTFunctionDefinition( fName, params, blockFunction );
						break;
					default:
						exp = parseExpression();
						instruction = exp;
						// An expression statement always consumes one token after the expression,
						// then any run of separator tokens 10.
						token = _tokenizer.nextToken();
						// skipping statement separators
						while ( token == 10 )
						{
							token = _tokenizer.nextToken();
						}
						break;
					}
				}
				
				// Function definitions are added to the block like other statements. The runtime
				// skips them when executing and collects them separately.
				if ( instruction != null ) block.addChild( instruction );
				token = _tokenizer.getToken();
			} while ( token != 18 && token != 0 );
			// Consumes the closing 18, or steps past end of input.
			_tokenizer.nextToken();
		}
		else
		{
			// A body that does not open with 17 is a single expression. The token after it is
			// consumed as its terminator.
			exp = parseExpression();
			block = exp;
			_tokenizer.nextToken();
		}
		return block;
	}
	
	protected ASTElement parseSimpleExpression()
	{
		ASTElement element = null;
		ASTElement unaryExp = null;
		
		int token = _tokenizer.getToken();
		
		switch ( token )
		{
		case 2: // number
			element = ASTElement.createASTNumber( _tokenizer.getYYValue() );
			_tokenizer.nextToken();
			break;
		case 3: // boolean
			element = ASTElement.createASTBoolean( _tokenizer.getYYValue() );
			_tokenizer.nextToken();
			break;
		case 4: // string
			element = ASTElement.createASTString( _tokenizer.getYYValue() );
			_tokenizer.nextToken();
			break;
		case 8: // opening paren
			_tokenizer.nextToken();
			element = ASTElement.createBlock();
			ASTElement exp = parseExpression();
			element.addChild( exp );
			_tokenizer.nextToken();
			break;
		case 1: // identifier
			element = ASTElement.createASTID( _tokenizer.getYYValue() );
			_tokenizer.nextToken();
			
			// An identifier directly followed by an opening paren becomes a call. Each loop pass
			// consumes the paren or the comma before parsing an argument.
			if ( _tokenizer.getToken() == 8 )
			{
				//switching to function call
				element.switchTypeToFunction();
				if ( debug ) System.out.println( "In a function" );
				do
				{
					token = _tokenizer.nextToken();
					if ( debug ) System.out.println( " TOKEN (function_1) :" + _tokenizer._yyValue + " " + _tokenizer.getToken() );
					// "f()" adds no argument children.
					if ( token != 9 )
					{
						exp = parseExpression();
						element.addChild( exp );
					}
					if ( debug ) System.out.println( " TOKEN (function_2) :" + _tokenizer._yyValue + " " + _tokenizer.getToken() );
				} while ( _tokenizer.getToken() == 19 ); // comma

				//skipping parameter's closing paren
				if ( _tokenizer.getToken() == 9 ) _tokenizer.nextToken();
				
				if ( debug ) System.out.println( "End of function" );
			}
			else
			{
				// A postfix operator token (20 or 21) wraps the identifier as a unary expression.
				if ( _tokenizer.getToken() == 21 ||
					 _tokenizer.getToken() == 20 )
				{
					String sign = _tokenizer.getYYValue();
					unaryExp = ASTElement.createASTUnaryExpression( sign, element );
					element = unaryExp;
					_tokenizer.nextToken();
				}

			}

			break;
		case 25:
			// Token 25 is parsed as the number 0.
			element = ASTElement.createASTNumber( "0" );
			_tokenizer.nextToken();
			break;
		case 5: // sign
		case 6: // bang
			// Only a bang, or a sign token whose value is "-", starts a prefix unary. Any other
			// sign leaves the element null. The operand is the next term only, so "-1 + 2" is
			// (-1) + 2.
			if ( 
					token == 6 ||
					( token == 5 &&
					"-".equals( _tokenizer.getYYValue()) )
			   )
			{
				String sign = _tokenizer.getYYValue();
				_tokenizer.nextToken();
				ASTElement unaryRight = parseSimpleExpression();
				unaryExp = ASTElement.createASTUnaryExpression( sign, unaryRight );
				element = unaryExp;
			}
			
			break;
		}	
		
		token = _tokenizer.getToken();
		
		return element;
	}
	
	protected ASTElement parseExpression()
	{
		ASTElement left    = parseSimpleExpression();
		while ( _tokenizer.getToken() == 5 )
		{
			String yyValue      = _tokenizer.getYYValue();	
			int    precedence   = getPrecedence( yyValue );
			_tokenizer.nextToken();
			ASTElement right    = parseSimpleExpression();
			// Operator precedence is fixed up by walking down the right children of the top binary
			// node while they bind looser. For "1 + 2 * 3", left is +(1,2) and "*" (level 4) beats
			// "+" (level 3), so the tree becomes +(1, *(2,3)).
			if ( left.type == 1 && left.childrenCount() == 2 ) // binary expression
			{
				int latest_precedence = getPrecedence( left.yyValue );

				// With equal precedence the tree groups to the left: "1 - 2 - 3" gives
				// -(-(1,2),3). "=" has level 0, so "a = 1 + 2" rewrites to =(a, +(1,2)), and "a =
				// b = c" to =(a, =(b,c)).
				if ( latest_precedence >= precedence &&
					 !( "=".equals( left.yyValue ) &&  "=".equals( yyValue ) ) )
				{
					left = ASTElement.createASTBinaryExpression( yyValue, left, right );
				}
				else
				{
					// higher precedence or chained assignment binds to the right operand
					ASTElement parent      = left;
					while ( parent.getChildAt( 1 ).type == 1 && parent.getChildAt( 1 ).childrenCount() == 2 &&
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
	 * Levels run from 1 (loosest) to 6 (tightest). Operators not listed here, "=" included, get 0.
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
