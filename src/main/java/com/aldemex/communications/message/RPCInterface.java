package com.aldemex.communications.message;

import com.aldemex.communications.context.CommunicationsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * RPC interface is a collection of RPC functions to build
 * the specific protocol messages.
 */
public class RPCInterface {
    /**
     * Counter shared by every message built here. It is raised before each one, so the first
     * message gets seqId "1".
     */
    protected int sequenceId = 0;
    
    public RPCInterface(){
        sequenceId = 0;
    }
    
    /**
     * update the sequence identifier one digit
     */
    public void updateSequenceId(){
        sequenceId ++;
    }
    
    /**
     * builds a specific message request based on command and arguments
     */
    public ProtocolMessageItem buildProtocolMessageItem( String command ){
        // Each call takes a new id, even if the message is never sent.
        updateSequenceId();
        ProtocolMessageItem packet = new ProtocolMessageItem( command, String.valueOf( sequenceId ) );
        return packet;
    }
    
    /**
     * returns the installation ID
     */
    public ProtocolMessageItem getInstallationInformation( String installationId, ArrayList< String > features ){
        // Fields are the installation id first, then one field per feature in list order.
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "GPI" );
        msgPacket.appendField( installationId );
        
        for( String feature : features )
            msgPacket.appendField( feature );
        
        return msgPacket;
    }
    
    /**
     * Writes "key:value" with neither part escaped.
     */
    void appendField( StringBuffer payload, String key, String value ){
        payload.append( key );
        payload.append( ":" );
        payload.append( value );
    }
    
    /**
     * sending a message to the server with information related to the client
     */
    public ProtocolMessageItem msgRegister( CommunicationsContext ctx ){
        // All client data travels as one field, e.g. "clang:en,ccode:US,...,jbreak:N,pirated:N".
        // The builder escapes only '>' and '|', not ',' or ':'.
        StringBuffer payload = new StringBuffer();
        appendField( payload, "clang", ctx.getLanguage() );
        payload.append( "," );
        appendField( payload, "ccode", ctx.countryCode );
        payload.append( "," );
        appendField( payload, "sver", ctx.systemVersion );
        payload.append( "," );
        appendField( payload, "sname", ctx.systemName );
        payload.append( "," );
        appendField( payload, "model", ctx.model );
        payload.append( "," );
        appendField( payload, "name", ctx.name );
        payload.append( "," );
        // Each flag goes as a single letter: J or N here, P or N next.
        appendField( payload, "jbreak", ctx.flagJB?"J":"N" );
        payload.append( "," );
        appendField( payload, "pirated", ctx.flagPirated?"P":"N" );
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "REG" );
        msgPacket.appendField( payload.toString() );
        return msgPacket;
    }
    
    /**
     * request the list of assets that is available for current user
     */
    public ProtocolMessageItem msgAssetItemRequest( String resourceId ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "AIR" );
        msgPacket.appendField( resourceId );
        
        return msgPacket;
    }
    
    /**
     * request the download of an asset instance
     */
    public ProtocolMessageItem msgDownloadAssetMessage( String resourceId ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "ASTR" );
        msgPacket.appendField( resourceId );
        
        return msgPacket;
    }
    
    /**
     * build the request to send information to the server about an uploaded facebook video
     */
    public ProtocolMessageItem msgFacebookVideoUploaded( String videoId ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "FBVID" );
        msgPacket.appendField( videoId );
        return msgPacket;
    }
    
    public ProtocolMessageItem msgBundleFingerprint( Vector< String > fileNames, Vector< String > fingerPrints ){
        // Overloads without a bucket use bucket 0.
        return msgBundleFingerprint( fileNames, fingerPrints, 0 );
    }
    
    /**
     * sending file to be verified for comparators
     */
    public ProtocolMessageItem msgBundleFingerprint( Vector< String > fileNames, Vector< String > fingerPrints, int bucketId ){
        // Fields are the bucket id, then one file name and fingerprint pair per entry.
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "FPB" );
        msgPacket.appendField( bucketId );
        
        // The count comes from fingerPrints, so fileNames needs at least as many entries, or
        // elementAt throws ArrayIndexOutOfBoundsException.
        int count = fingerPrints.size();
        for( int i=0; i<count; i++){
            msgPacket.appendField( fileNames.elementAt( i ) );
            msgPacket.appendField( fingerPrints.elementAt( i ) );
        }
        
        return msgPacket;
    }
    
    public ProtocolMessageItem msgValidationApplicationFingerprint( String fingerprint ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "VLFP" );
        msgPacket.appendField( fingerprint );
        return msgPacket;
    }
       
    /**
     * Field order is method, transaction id, amount, tier id. The ints go as decimal text.
     */
    public ProtocolMessageItem msgNotifyPurchaseNotification( int method, String txnId, int amount, String tierId ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "PUN" );
        msgPacket.appendField( method );
        msgPacket.appendField( txnId );
        msgPacket.appendField( amount );
        msgPacket.appendField( tierId );
        return msgPacket;
    }
    
    public ProtocolMessageItem msgTapjoyRegistration( String snuid ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "TJOY" );
        msgPacket.appendField( snuid );
        return msgPacket;
    }
    
    /**
     * sending file to be verified for comparators
     */
    public ProtocolMessageItem msgFingerprint( String fileName, String fingerPrint, int bucketId ){
        
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "FP" );
        msgPacket.appendField( fileName );
        msgPacket.appendField( fingerPrint );
        // String.valueOf gives the same text as the int overload would.
        msgPacket.appendField( String.valueOf( bucketId ) );
        
        return msgPacket;
    }
    
    public ProtocolMessageItem msgFingerprint( String fileName, String fingerPrint ){
        return msgFingerprint( fileName, fingerPrint, 0 );
    }
    
    /**
     * interface with the server in order to verify if a specific item name is available for transaction
     */
    public ProtocolMessageItem msgPaypalItemQuery( String item ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "PPLQ" );
        msgPacket.appendField( item );
        
        return msgPacket;
    }
    
    public ProtocolMessageItem msgEcho(){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "EC" );
        return msgPacket;
    }
    
    /**
     * notify and report an error to the server.
     * @param code              error code
     * @param errorDescription  flat text that describe the error
     */
    public ProtocolMessageItem reportError( int code, String errorDescription ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "ERP" );
        msgPacket.appendField( code );
        msgPacket.appendField( errorDescription );
        
        return msgPacket;
    }
    
    public ProtocolMessageItem msgDownloadData( String file ){
        return msgDownloadData( file, 0 );
    }
    
    /**
     * build a message to download files
     */
    public ProtocolMessageItem msgDownloadData( String file, int bucket ){
        // Here the file comes before the bucket, unlike the bundle and fingerprint-bundle
        // messages, which put the bucket first.
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "DT" );
        msgPacket.appendField( file );
        msgPacket.appendField( bucket );
        
        return msgPacket;
    }
    
    public ProtocolMessageItem msgResourceMap( int bucket ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "RM" );
        msgPacket.appendField( bucket );
        
        return msgPacket;
    }
    
    public ProtocolMessageItem msgDownloadDataFileBundle( Vector< String > files ){
        return msgDownloadDataFileBundle( files, 0 );
    }
    
    /**
     * build a message to download a bundle of data files
     */
    public ProtocolMessageItem msgDownloadDataFileBundle( Vector< String > files, int bucket ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "DB" );
        msgPacket.appendField( bucket );
        
        for( String file : files )
            msgPacket.appendField( file );

        return msgPacket;
    }
    
    /**
     * send an update to the server of a specific file given its path, other information and a callback command
     */
    public ProtocolMessageItem uploadFile( String file, String path, String otherInformation, char callbackCmd ){
        // Field order is file, otherInformation, path, callback, which is not the parameter order.
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "UF" );
        msgPacket.appendField( file );
        msgPacket.appendField( otherInformation );
        msgPacket.appendField( path );
        // The char widens to int and picks the int overload, so the field holds its code: 'A' goes
        // as "65". msgLike uses String.valueOf to send the char itself.
        msgPacket.appendField( callbackCmd );
        
        return msgPacket;
    }
    
    /**
     * reloadSyncronizationTable - request to reload the synchronization table for a specific bucket id
     */
    public ProtocolMessageItem reloadSyncronizationTable( int bucketId ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "RR" );
        msgPacket.appendField( bucketId );
        
        return msgPacket;
    }
    
    /**
     * assetInformationRequest - message to request information about assets available for the user
     */
    public ProtocolMessageItem assetInformationRequest(){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "ASR" );
        return msgPacket;
    }
    
    /**
     * registration process for notifications
     */
    public ProtocolMessageItem msgRegisterNotificationToken( String token ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "INRT" );
        msgPacket.appendField( token );
        return msgPacket;
    }
            
    /**
     * request the unregistration of a notification token
     */
    public ProtocolMessageItem msgUnregisterNotification(){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "INUT" );
        return msgPacket;
    }
    
    /**
     * sendCredit
     */
    public ProtocolMessageItem sendCredit( String credit, String configuration ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "VC" );
        msgPacket.appendField( credit );
        
        // A null configuration is left out, so the message then has one field instead of two.
        if( configuration != null )
            msgPacket.appendField( configuration );
        
        return msgPacket;
    }
    
    /**
     * sendCredit
     */
    public ProtocolMessageItem sendCredit( String credit ){
        return sendCredit( credit, null );
    }
    
    /**
     * updateRemoteCredit - try to update the remote credit information
     */
    public ProtocolMessageItem updateRemoteCredit(){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "URC" );
        return msgPacket;
    }
    
    /**
     * checkCode - try to check a code with its reward
     */
    public ProtocolMessageItem checkCode( String code, int reward ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "CC" );
        msgPacket.appendField( code );
        msgPacket.appendField( reward );
        
        return msgPacket;
    }
    
    
    /**
     * message that send the like information to the server side for an object
     */
    public ProtocolMessageItem msgLike( int objectId, char type ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "LK" );
        // String.valueOf keeps the char as text, so 'p' goes as "p".
        msgPacket.appendField( String.valueOf( type ) );
        msgPacket.appendField( objectId );
        
        return msgPacket;
    }
    
    /**
     * message to start actions to retrieve global RANK information from the server
     */
    public ProtocolMessageItem msgGetRank( int maxItems ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "RNK" );
        msgPacket.appendField( maxItems );
        return msgPacket;
    }
    
    /**
     * msgGameplayStatus - operation that notify an existence of a specific
     * gameplay status related to a context
     */
    public ProtocolMessageItem msgGameplayStatus( HashMap< String, String > statusSnapshot ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "GPS" );
        
        // HashMap iteration order is not fixed, so field order can differ between calls. Each
        // field is "key:value", and a null value becomes "null".
        for( String key : statusSnapshot.keySet() ){
            String item = statusSnapshot.get( key );
            msgPacket.appendField( key+":"+item );
        }
        
        return msgPacket;
    }
    
    /**
     * marketing information - request marketing information from the server
     */
    public ProtocolMessageItem marketingInformation(){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "MKR" );
        return msgPacket;
    }
    
    /**
     * facebookMapping - send facebook mapping information
     */
    public ProtocolMessageItem facebookMapping( String facebookId ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "FBM" );
        msgPacket.appendField( facebookId );
        
        return msgPacket;
    }
    
    /**
     * sendAssetToUser - send an asset to a remote user using a specific address type
     */
    public ProtocolMessageItem sendAssetToUser( String destination, String addressType, String resourceId ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "SAU" );
        msgPacket.appendField( destination );
        msgPacket.appendField( addressType );
        msgPacket.appendField( resourceId );
        
        return msgPacket;
    }
    
    /**
     * msgDeleteAsset - delete a specific asset using resource id
     */
    public ProtocolMessageItem msgDeleteAsset( String resourceId ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "ASTD" );
        msgPacket.appendField( resourceId );
        return msgPacket;
    }

    /**
     * msgSendAssetMessage - send asset message to a remote user using a specific type.
     */
    public ProtocolMessageItem msgSendAssetMessage( String destination, String asset, String type ){
        // The type is sent before the asset, the reverse of the parameter order.
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "SAT" );
        msgPacket.appendField( destination );
        msgPacket.appendField( type );
        msgPacket.appendField( asset );
        return msgPacket;
    }
    
    /**
     * msgSendFacebookItemFilter - send a list of facebook query items that is going to be used to
     * perform a server side query. 
     */
    public ProtocolMessageItem msgSendFacebookItemFilter( String[] facebookPlayerList ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "FBFT" );
        
        for( String item: facebookPlayerList )
            msgPacket.appendField( item );
        
        return msgPacket;
    }
    
    /**
     * applicationMapping - generic operation that maps an application specific identifier
     * to a nick name inside the system.
     * @param application Application specific identifier
     * @param mapping Application key for the specific client that want to be associated
     * @param nickName nick name associated with the mapping
     */
    public ProtocolMessageItem applicationMapping( int application, String mapping, String nickName ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "MSAM" );
        msgPacket.appendField( String.valueOf( application ) );
        msgPacket.appendField( mapping );
        msgPacket.appendField( nickName );
        return msgPacket;
    }
    
    /**
     * upload data
     */
    public ProtocolMessageItem uploadDataSynchronization( String idUser, String payload ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "UDS" );
        msgPacket.appendField( idUser );
        msgPacket.appendField( payload );
        return msgPacket;
    }
    
    /**
     * request the server to download and synchronize data
     */
    public ProtocolMessageItem downloadDataSynchronizationRequest( String idUser ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "DDS" );
        msgPacket.appendField( idUser );
        return msgPacket;
    }
    
    /**
     * notifyToApplicationMapping - send a command for an application to a list of mappings
     */
    public ProtocolMessageItem notifyToApplicationMapping( int application, String command, String[] mappingList ){
        ProtocolMessageItem msgPacket = buildProtocolMessageItem( "MACM" );
        msgPacket.appendField( String.valueOf( application ) );
        msgPacket.appendField( command );
        
        // A null list sends only the application and command fields.
        if( mappingList != null )
            for( int i=0; i<mappingList.length; i++ )
                msgPacket.appendField( mappingList[ i ] );
        
        return msgPacket;
    }
}
