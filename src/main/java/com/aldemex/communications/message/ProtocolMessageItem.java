package com.aldemex.communications.message;

import java.util.Vector;

/**
 * One protocol message: a command, a sequence id, and payload fields that go on the wire in the
 * order they were appended.
 */
public class ProtocolMessageItem{
    public String command;
    public String seqId;

    public Vector<String> payload;
    
    public ProtocolMessageItem( String cmd, String sId ){
        command = cmd;
        seqId = sId;
        payload = new Vector< String >();
    }
    
    /**
     * builds the package that is going to be used as frame inside the communications
     */
    public void appendField( String pkg ){
        payload.add( pkg );
    }
    
    /**
     * builds the package that is going to be used as frame inside the communications
     */
    public void appendField( int pkg ){
        // Sends decimal text, so -5 becomes "-5".
        appendField( String.valueOf( pkg ) );
    }
    
    public String[] getPayloadStringArray(){
        String[] rList = new String[payload.size()];
        
        for( int i=0; i<payload.size(); i++)
            rList[i] = payload.get( i );
        
        return rList;
    }
}
