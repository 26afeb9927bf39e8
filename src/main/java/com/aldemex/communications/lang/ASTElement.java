/*
 * Builds syntax tree nodes for a small scripting language: each node holds a numeric type, a text
 * value and an ordered child list. Static factories create leaves (number, string, boolean,
 * identifier) and containers (expressions, blocks, control flow, function definitions). Calls are
 * formed by turning an identifier node into a function node whose first child names the function.
 * dumpElement prints the tree, one line per node, indented by depth.
 */
package com.aldemex.communications.lang;

import java.util.ArrayList;

public class ASTElement {
	
	public int type;
	public String yyValue;
	/**
	 * Null until the first addChild, so getChildren may return null and getChildAt throws; check
	 * childrenCount first.
	 */
	ArrayList<ASTElement> children;
	
	/**
	 * AST element types
	 */
	public static final int __AST_TYPE_EXPR = 1;
	public static final int __AST_TYPE_ID = 2;
	public static final int __AST_TYPE_NUMBER = 3;
	public static final int __AST_TYPE_BOOLEAN = 4;
	public static final int __AST_TYPE_STRING = 5;
	public static final int __AST_TYPE_BLOCK = 6;
	public static final int __AST_TYPE_IF = 7;
	public static final int __AST_TYPE_WHILE = 8;
	public static final int __AST_TYPE_DO = 9;
	public static final int __AST_TYPE_FUNCTION = 10;
	public static final int __AST_TYPE_FUNCTION_DEFINITION = 11;
	
	/**
	 * Protected, so nodes are made through the static factories.
	 */
	protected ASTElement()
	{
		yyValue = null;
		children = null;
	}
	
	public void addChild (ASTElement e)
	{
		if (children == null)
		{
			children = new ArrayList <ASTElement> ();
		}
		children.add(e);
	}
	
	public int childrenCount ()
	{
		return children == null ? 0 : children.size();
	}
	
	public ArrayList<ASTElement> getChildren ()
	{
		return children;
	}
	
	public ASTElement getChildAt (int index)
	{
		return children.get(index);
	}
	
	public static ASTElement createSimpleASTElement (int type, String yy)
	{
		ASTElement result = new ASTElement();		
		result.type = type;		
		result.yyValue = yy;
		
		return result;
	}

	public static ASTElement createASTNumber (String yy)
	{
		return ASTElement.createSimpleASTElement(__AST_TYPE_NUMBER, yy);
	}
	
	public static ASTElement createASTString (String yy)
	{
		return createSimpleASTElement(__AST_TYPE_STRING, yy);
	}
	
	
	public static ASTElement createASTBoolean (String yy)
	{
		return createSimpleASTElement(__AST_TYPE_BOOLEAN, yy);
	}	
	
	public static ASTElement createASTID (String yy)
	{
		return createSimpleASTElement(__AST_TYPE_ID, yy);
	}	
	
	public static ASTElement createASTBinaryExpression (String yy, ASTElement left, ASTElement right)
	{
		// yyValue holds the operator; children are left then right.
		ASTElement result = ASTElement.createSimpleASTElement(__AST_TYPE_EXPR, yy);		
		result.addChild(left);
		result.addChild(right);
				
		return result;
	}
	
	/**
	 * Children are one identifier per parameter, then the body, e.g. f(a, b) gives [ID a, ID b,
	 * body], so the body sits at index params.size().
	 */
	public static ASTElement createASTFunctionDefinition (String fName, ArrayList<String> params, ASTElement body)
	{
		ASTElement result = ASTElement.createSimpleASTElement(__AST_TYPE_FUNCTION_DEFINITION, fName);
		for (String param: params)
		{
			result.addChild(createASTID(param));
		}
		result.addChild(body);
		return result;
	}
	
	public static ASTElement createBlock ()
	{		
		// Control nodes carry a fixed label; their children are added by the caller.
		return ASTElement.createSimpleASTElement(__AST_TYPE_BLOCK, "B");
	}
	
	public static ASTElement createIf ()
	{		
		return ASTElement.createSimpleASTElement(__AST_TYPE_IF, "IF");
	}

	public static ASTElement createWhile ()
	{		
		return ASTElement.createSimpleASTElement(__AST_TYPE_WHILE, "WHILE");
	}

	public static ASTElement createDo ()
	{		
		return ASTElement.createSimpleASTElement(__AST_TYPE_DO, "DO");
	}
	
	
	
	public static ASTElement createASTUnaryExpression (String yy, ASTElement operand)
	{
		ASTElement result = ASTElement.createSimpleASTElement(__AST_TYPE_EXPR, yy);		
		result.addChild(operand);		
		
		return result;
	}
	
	public void dumpElementLevel (int level)
	{
		int i=0;
		for (i=0;i< level;i++) System.out.print(' ');
		
		System.out.println ("Level[" + level + "]" +
				" Type[" + this.type + "]" +
				" yyvalue:" + this.yyValue);
		
		// Only container types recurse; leaf types print just their own line, and null children
		// are skipped.
		if ((this.type == ASTElement.__AST_TYPE_FUNCTION_DEFINITION 
				|| this.type == ASTElement.__AST_TYPE_EXPR 
				|| this.type == ASTElement.__AST_TYPE_FUNCTION
				|| this.type == ASTElement.__AST_TYPE_BLOCK
				|| this.type == ASTElement.__AST_TYPE_IF
				|| this.type == ASTElement.__AST_TYPE_WHILE
				|| this.type == ASTElement.__AST_TYPE_DO
				) && children != null)
		{			
			for (i=0;i < children.size();i++)
			{
				if (children.get(i)!= null)
					children.get(i).dumpElementLevel(level+1);
			}
		}
	}
	
	public void dumpElement ()
	{	
		dumpElementLevel(0);						
	}
	
	/**
	 * Turns an identifier into a call: ID "foo" becomes FUNCTION "F" with child ID "foo". The name
	 * is appended, so it is the first child only if the node has none yet, which is what
	 * getParameter's index + 1 relies on.
	 */
	public void switchTypeToFunction()
	{
		this.type = __AST_TYPE_FUNCTION;
		this.addChild(ASTElement.createASTID(this.yyValue));
		this.yyValue = "F";
	}
}
