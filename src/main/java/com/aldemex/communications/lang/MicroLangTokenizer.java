package com.aldemex.communications.lang;

/**
 * MicroLang tokenizer.
 */
public class MicroLangTokenizer {
    /**
     * tokenizer constants.
     */
    public static final int __TOKEN_NOTOKEN          = -1;
    /**
     * nextToken returns this once the read position reaches the end. Later calls return it again
     * because they also start past the end.
     */
    public static final int __TOKEN_EOF              = 0;
    public static final int __TOKEN_ID               = 1;
    public static final int __TOKEN_NUMBER           = 2;
    public static final int __TOKEN_BOOLEAN          = 3;
    public static final int __TOKEN_STRING           = 4;
    public static final int __TOKEN_BINARY_OPERATOR  = 5;
    public static final int __TOKEN_UNARY_OPERATOR   = 6;
    public static final int __TOKEN_UNKNOWN          = 7;
    public static final int __TOKEN_PAR_OPEN         = 8;
    public static final int __TOKEN_PAR_CLOSE        = 9;
    public static final int __TOKEN_SEMICOLON        = 10;
    public static final int __TOKEN_IF               = 12;
    public static final int __TOKEN_ELSE             = 13;
    public static final int __TOKEN_WHILE            = 14;
    public static final int __TOKEN_FOR              = 15;
    public static final int __TOKEN_DO               = 16;
    public static final int __TOKEN_BRACKET_OPEN     = 17;
    public static final int __TOKEN_BRACKET_CLOSE    = 18;
    public static final int __TOKEN_COMMA            = 19;
    public static final int __TOKEN_PLUS2            = 20;
    public static final int __TOKEN_MINUS2           = 21;
    public static final int __TOKEN_FUNCTION         = 22;
    public static final int __TOKEN_THIS             = 23;
    public static final int __TOKEN_RETURN           = 24;
    public static final int __TOKEN_NULL             = 25;
    public static final int __COMMENT_OPEN           = 26;
    public static final int __COMMENT_CLOSE          = 27;
    
    /**
     * variables definitions.
     */
    protected int _lastToken = __TOKEN_NOTOKEN;
    /**
     * Text of the last token: the characters read, without the quotes for strings. It is null
     * before tokenize and empty at end of input.
     */
    protected String _yyValue = null;
    protected String _contents = null;
    /**
     * Index of the next char to read. It may run past the end of _contents, where getChar yields
     * the end marker instead of throwing.
     */
    protected int currentPointer = 0;
    
    public MicroLangTokenizer() {
    }
    
    /**
     * initializate the content of the tokenizer
     */
    public void tokenize( String contents ){
        _contents = contents;
        currentPointer = 0;
        // Scans the first token at once, so getToken and getYYValue describe it before any
        // nextToken call. A caller reads the current token and then calls nextToken to move on.
        nextToken();
    }

    /**
     * GETTER - returns the value of the token
     */
    public String getYYValue(){
        return _yyValue;
    }

    /**
     * isEofCheck - determine if this is the end of file (final token is found)
     * @return boolean TRUE of this is the last command
     */
    public boolean isEof(){
        // Stays true on later calls, since every scan after the end finds the end again.
        return _lastToken == __TOKEN_EOF;
    }

    /**
     * return the token by identifier
     */
    public int getToken(){
        return _lastToken;
    }
    
    /**
     * nextToken - scans the next token of the contents
     */
    public int nextToken(){
        //BEGIN TOKENIZER
        StringBuffer out = new StringBuffer();
        
        // Whitespace is skipped first, so c is the token's first char or the end marker.
        skipSpaces();
        char c = getChar( );
        
        // Checked before every other branch, so the end marker never reaches the switch below.
        if( _contents == null || currentPointer >= _contents.length() ){
            _lastToken = __TOKEN_EOF;
        } else if( c == '/' && nextChar() == '*' ){
            //COMMENT
            char previous = c;
            // current starts on the '*' that opened the comment. The loop slides a two-char window
            // until it reads '*' then '/'. An unclosed comment runs to the end of input.
            char current = nextChar();
            
            boolean eof = false;
            boolean endComment = false;

            while( !endComment && !eof ){
                
                if( currentPointer >= _contents.length() )
                    eof = true;
                
                if( !eof ){
                    previous = current;
                    current = nextChar();
                    
                    if( previous == '*' && current == '/' ){
                        endComment = true;
                        // Steps past the closing '/' so the recursive scan starts after the
                        // comment.
                        nextChar();
                    }
                }
            }
            // A comment yields no token of its own: the token after it is scanned instead.
            return nextToken();
        } else if( c == '/' ){
            // The comment test above already called nextChar, so the pointer is past this '/' and
            // needs no advance here. For 'a/b' the value is '/' and the next scan starts on 'b'.
            _lastToken = __TOKEN_BINARY_OPERATOR;
            out.append( c );
        } else if( c == '\'' || c == '"' ){
            
            // A string ends only at the same kind of quote that opened it, so 'say "hi"' keeps its
            // double quotes inside. There is no escape char.
            char delimiter = c;
            c = nextChar();
            boolean eof = false;

            // An empty string such as "" never enters the loop and gives a STRING token with an
            // empty value. An unclosed string stops at end of input with the text read so far.
            while( ( c != delimiter  ) && !eof ){
                out.append( c );
                currentPointer ++;
                
                if( currentPointer >= _contents.length() ){
                    eof = true;
                    continue;
                }
                
                c = _contents.charAt( currentPointer );
                
                if( delimiter == c )
                    eof = true;
            }
            
            // The loop leaves the pointer on the closing delimiter, and this call steps past it.
            c = nextChar();
            c = getChar( );
          
            if(!(( c == '\'' ) || ( c == '"' ))){
                currentPointer --;
                c = nextChar();
            }
            
            _lastToken = __TOKEN_STRING;
        } else if( isChar( c ) || ((c == '$')) || ((c == '@')) ){
            // An identifier starts with a letter, '$' or '@' and continues with letters, digits
            // and '_'. So '$x_1' is one token, while a leading '_' falls to the unknown case.
            do{
                out.append( c );
                c = nextChar();
            }while( (isChar( c ) || (c == '_') || isNumber( c )) );
            _lastToken = __TOKEN_ID;
        } else if( isNumber( c ) ){
            int index = 0;
            
            // Numbers are unsigned runs of ASCII digits. '12.5' scans as NUMBER '12' followed by
            // an unknown '.', and '-3' as a minus operator and then NUMBER '3'.
            do{
                out.append( c );
                char oldc = c;
                c = nextChar();
                
                _lastToken = __TOKEN_NUMBER;
                
                if( (!isNumber( c )) && (index == 0) && ( oldc == '-' ) )
                    _lastToken = __TOKEN_UNARY_OPERATOR;
                
                index ++;
            }while( (isNumber( c )) );
        } else{
            //UNKNOWN
            switch( c ){
                // Each of these takes at most one following '=', giving '==', '<=' or '>='. A lone
                // '=' is also reported as a binary operator.
                case '='  : case '<' : case '>' :
                    _lastToken = __TOKEN_BINARY_OPERATOR;
                    out.append( c );
                    c = nextChar(); 
                    if( c == '=' ){
                        out.append( c );
                        c = nextChar();
                    }
                    break;
                // The char after '&' or '|' is always taken as the second char, so '&&' and '||'
                // come out as one two-char token.
                case '&'  : case '|' :
                    _lastToken = __TOKEN_BINARY_OPERATOR;
                    out.append( c );
                    c = nextChar();
                    out.append( c );
                    c = nextChar();
                    break;
                // A lone '+' is binary and '++' is PLUS2. '+++' scans as '++' and then '+'.
                case '+'  : 
                    _lastToken = __TOKEN_BINARY_OPERATOR;
                    out.append( c );
                    c = nextChar(); 
                    if( c == '+' ){
                        out.append( c );
                        c = nextChar();
                        _lastToken = __TOKEN_PLUS2;
                    }
                    break;
                case '-'  :
                    _lastToken = __TOKEN_BINARY_OPERATOR;
                    out.append( c );
                    c = nextChar(); 
                    if( c == '-' ){
                        out.append( c );
                        c = nextChar();
                        _lastToken = __TOKEN_MINUS2;
                    }
                    break;
                case '*'  : case '/' : case '^': case '%':
                    _lastToken = __TOKEN_BINARY_OPERATOR;
                    out.append( c );
                    c = nextChar(); 
                    break;
                // A lone '!' is unary, while '!=' is a binary comparison.
                case '!'  :
                    _lastToken = __TOKEN_UNARY_OPERATOR;
                    out.append( c );
                    c = nextChar();
                    if( c == '=' ){
                        out.append( c );
                        c = nextChar();
                        _lastToken = __TOKEN_BINARY_OPERATOR;
                    }
                    break;
                case '('  :
                    _lastToken = __TOKEN_PAR_OPEN;
                    out.append( c );
                    c = nextChar(); 
                    break;
                case ')'  :
                    _lastToken = __TOKEN_PAR_CLOSE;
                    out.append( c );
                    c = nextChar(); 
                    break;
                case ';'  :
                    _lastToken = __TOKEN_SEMICOLON;
                    out.append( c );
                    c = nextChar(); 
                    break;
                case '{'    :
                    _lastToken = __TOKEN_BRACKET_OPEN;
                    out.append( c );
                    c = nextChar();                 
                    break;
                case '}'    :
                    _lastToken = __TOKEN_BRACKET_CLOSE;
                    out.append( c );
                    c = nextChar();                 
                    break;
                case ','    :
                    _lastToken = __TOKEN_COMMA;
                    out.append( c );
                    c = nextChar();               
                    break;
                // Any other char becomes a one-char UNKNOWN token and its char code is printed to
                // standard output. Scanning continues after it.
                default     :
                    
                    out.append( c );
                    c = nextChar(); 
                    
                    System.out.println( "UNKNOWN ..... : |"+(int)out.toString().charAt( 0 )+"|"+(int)" ".charAt( 0 ) );
                    _lastToken = __TOKEN_UNKNOWN;
                break;
            }
        }
        //!END TOKENIZER
        
        _yyValue = out.toString();
        
        // Keywords are matched only after the whole identifier is read, so 'iffy' stays an ID
        // while 'if' becomes IF. 'true' and 'false' both become BOOLEAN, with their text kept in
        // _yyValue.
        if( _lastToken == __TOKEN_ID ){
            if( "true".equals( _yyValue ) || "false".equals( _yyValue ) )
                _lastToken = __TOKEN_BOOLEAN;
            else if( "do".equals( _yyValue ) )
                _lastToken = __TOKEN_DO;
            else if( "if".equals( _yyValue ) )
                _lastToken = __TOKEN_IF;
            else if( "else".equals( _yyValue ) )
                _lastToken = __TOKEN_ELSE;
            else if( "while".equals( _yyValue ) )
                _lastToken = __TOKEN_WHILE;
            else if( "for".equals( _yyValue ) )
                _lastToken = __TOKEN_FOR;
            else if( "function".equals( _yyValue ) )
                _lastToken = __TOKEN_FUNCTION;
            else if( "return".equals( _yyValue ) )
                _lastToken = __TOKEN_RETURN;
            else if( "this".equals( _yyValue ) )
                _lastToken = __TOKEN_THIS;
            else if( "null".equals( _yyValue ) )
                _lastToken = __TOKEN_NULL;
        }
        
        // The kind is both stored and returned, so callers can use either the return value or
        // getToken.
        return _lastToken;
    }
    
    /**
     * return the current char to be scanned
     */
    protected char getChar( ){
        // (char)65535 serves as the end marker, so reads past the end return it instead of
        // throwing. This lets nextChar move beyond the last char freely.
        return currentPointer < _contents.length()? _contents.charAt( currentPointer ) : (char)65535;
    }
    
    /**
     * skip all the spaces between commands
     */
    protected void skipSpaces(){
        char c = getChar();
        
        // Only space, CR, LF and tab count as whitespace. The marker test ends the loop at end of
        // input.
        while( (c != (char)65535) && ((c == ' ') || (c == '\r') || (c == '\n') || (c == '\t')) ){
            currentPointer ++;
            c = getChar();
        }
    }
    
    /**
     * next char
     */
    protected char nextChar( ){
        // Advances first and then reads, so it returns the char after the current one, or the end
        // marker.
        currentPointer ++;
        return getChar();
    }
    
    /**
     * moves the pointer past the end of the contents and returns the char found there
     */
    protected char nextWithSpaces(){
        // Advances at least once and then keeps going until the end marker. If it started inside
        // the contents, the pointer ends exactly at their length, and the marker is always
        // returned.
        currentPointer ++;
        char c = getChar();
        
        while( c != (char)65535 ){
            currentPointer ++;
            c = getChar();    
        }
        
        return getChar();
    }
    
    /**
     * isNumber - is a char is a number
     */
    public boolean isNumber( char c ){
        // ASCII digits only, so signs and decimal points are not digits.
        return (c >= '0') && (c <= '9');
    }
    
    /**
     * isChar - is char is a letter
     */
    public boolean isChar( char c ){
        // ASCII letters only, 'A' to 'Z' and 'a' to 'z'.
        return ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'));
    }
}
