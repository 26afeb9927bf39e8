package com.aldemex.communications.message;

import java.util.Vector;

/**
 * This is a parser for simple message protocol communications
 */
public class SimpleMessageParser {
    public SimpleMessageParser() {
    }
    
    /**
     * return a protocol message item from an input
     */
    public ProtocolMessageItem parseItem( String sItem ){
        String sItemExtract = sItem != null? sItem.trim() : sItem;
        // The limit -1 keeps trailing empty fields, so "DT|4|a|" yields the fields "a" and "".
        String[] chunks = sItemExtract.split( "\\|", -1 );
        ProtocolMessageItem item = null;
        
        // A chunk without both command and seqId gives null, and parseBundle adds that null to its
        // result as is.
        if( chunks.length > 1 ){
            item = new ProtocolMessageItem( "", "" );
            item.command = chunks[ 0 ];
            item.seqId = chunks[ 1 ];
            
            if( chunks.length > 2 ){
                for( int i = 2; i<chunks.length; i ++ ){
                    item.appendField( unescapePackage( chunks[ i ] ) );
                }
            }
        }
        
        return item;
    }
    
    /**
     * parseBundle - parse the input packet of items
     */
    public Vector< ProtocolMessageItem > parseBundle( String bundle ){
        // In a built bundle, '>' can only be a separator, because the builder escapes it inside
        // fields.
        String[] itemBundle = bundle.split( ">" );
        Vector< ProtocolMessageItem > result = new Vector< ProtocolMessageItem >();
        
        for( int i=0; i < itemBundle.length; i++ ){
            ProtocolMessageItem packet = parseItem( itemBundle[ i ] );
            result.add( packet );
        }
        
        return result;
    }
    
    public String unescapePackage( String rawData ){
        // Reverses escapePackage, turning @L1@ back into '>' and @L2@ into '|'.
        return rawData.replace( "@L1@", ">" ).replace( "@L2@", "|" );
    }
}
