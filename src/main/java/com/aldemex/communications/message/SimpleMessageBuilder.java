package com.aldemex.communications.message;

/**
 * Simple Message Builder that generates messages and message bundles
 */
public class SimpleMessageBuilder {
    
    public SimpleMessageBuilder(){
        //---no code needed
    }
    
    /**
     * builds the simple message
     */
    public String buildSimpleMessage( ProtocolMessageItem item ){
        // The wire form is command|seqId|field|..., e.g. "EC|7" for an echo with no fields. Only
        // payload fields are escaped, so command and seqId must not contain '|' or '>'.
        StringBuffer message = new StringBuffer();
        
        message.append( item.command );
        message.append( '|' );
        message.append( item.seqId );
        
        for( String field : item.payload ){
            message.append( '|' );
            message.append( escapePackage( field ) );
        }
        
        return message.toString();
    }
    
    /**
     * builds a packet of messages in order to be processed as one
     */
    public String buildMessage( ProtocolMessageItem[] collection ){
        StringBuffer message = new StringBuffer();
        
        for( int i=0; i<collection.length; i++ ){
            ProtocolMessageItem item = collection[ i ];
            
            // '>' separates messages, e.g. "EC|1>RM|2|0".
            if( i>0 )
                message.append( ">" );
            
            message.append( buildSimpleMessage( item ) );
        }
        
        return message.toString();
    }
    
    /**
     * escapePackage - escape the package field
     */
    public String escapePackage( String rawData ){
        // '>' becomes @L1@ and '|' becomes @L2@. A null field passes through and is appended as
        // "null".
        return rawData!= null? rawData.replace( ">", "@L1@" ).replace( "|", "@L2@" ) : rawData;
    }
}
