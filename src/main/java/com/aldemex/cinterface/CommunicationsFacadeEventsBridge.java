/*
 * Receives ConnectivityFacade events by installing one object into all seven of the facade's
 * observer and handler fields. Data, inventory, alert, registration and ranking events go to the
 * matching handler on GameActivity.instance. Vector and ArrayList payloads are first converted to
 * String arrays. One shared instance lives in _instance; bindEventManager creates it or retries
 * binding when the facade was missing at the first attempt.
 */
package com.aldemex.cinterface;

import com.aldemex.Log.LogHelper;
import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.apps.ranking.RankingData;
import com.aldemex.communications.apps.ranking.RankingDataUpdateObserver;
import com.aldemex.communications.inventory.AssetMessageObserver;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.protocol.AlertMessageObserver;
import com.aldemex.communications.protocol.DataSyncronizationResponseHandler;
import com.aldemex.communications.protocol.RegistrationObserver;
import com.aldemex.communications.protocol.ResponseHandler;
import com.aldemex.communications.storage.SynchronizationObserver;
import com.aldemex.gameengine.GameActivity;

import java.util.ArrayList;
import java.util.Vector;

/**
 *  Registers itself as the event observer of the
 *    ConnectivityFacade and forwards the received events
 *    to the game client's handlers.
 */
public class CommunicationsFacadeEventsBridge implements RegistrationObserver, SynchronizationObserver, DataSyncronizationResponseHandler,
														 RankingDataUpdateObserver, AssetMessageObserver, AlertMessageObserver, 
														 ResponseHandler
{
	/**
	 * Becomes true only after the facade fields are assigned; it stays false when no facade
	 * existed, which lets bindEventManager retry later.
	 */
	public boolean eventsBound;
	
	public CommunicationsFacadeEventsBridge() 
	{
		this.eventsBound = false;
		// Construction binds at once, so creating the instance is enough to start receiving
		// events.
		bindEventManagers();
	}
	
	protected void bindEventManagers()
	{
		ConnectivityFacade cFacade = ConnectivityFacade.getInstance();
        if (cFacade != null)
        {
	        // The same object fills every observer field, replacing whatever was there before.
	        cFacade._alertObserver					=	 this;
	        cFacade._responseHandler				=	 this;
	        
	        cFacade._registrationObserver			=	 this;
	        cFacade._dataSynchronizatonObserver 	=	 this;
	        cFacade._dataRankingObserver			=	 this;
	        cFacade._assetMessageObserver			=	 this;
	        cFacade._synchronizationObserver		=	 this;
	        
	        this.eventsBound = true;
        }
	}
	
	public static native void nOnDataReady( String unicodeData );
	
	public static native void nOnUpdateInventory( String unicodeItem, int howMuch, String cause ); 
	
	public static native void nHandleAlertMessage( String sAlert, String alertId, String[] unicodeData );
	
	public static native void nRegistrationSuccessful( String longCode );
	
	public static native void nUpdatedFileSignal( String fileName );

	public static native void nUpTodateSignal( String fileName );

	public static native void nFileNotExist( String fileName );

	public static native void nSyncronizationError( char operationType );
	
	public static native void nEndOfSyncronization( int dataChunk );
	
	public static native void showInterstitialEventInterface(int sceneID);
	
	public static native void clickOnInterstitialEvent(int adType);
	
	public static native void nEndOfSyncronizationDownload( int dataChunk, int numberOfData, int numberOfErrors );
	
	public static native void nHandleDataMessage( String unicodeAlert, String unicodeData, byte[] dataBuffer, String stackAddress ) throws Exception;
	
	public static native void nHandleSignalingMessage( String unicodeAlert ) throws Exception;
	
	public static native void nHandleControlMessage( String unicodeAlert ) throws Exception;
	
	public static native void nHandleErrorNotification( ) throws Exception;
	
	public static native void nUpdatedRanking( int gameCode, int matchCode, String[] unicodeData );
	
	@Override
	public void onDataReady(String unicodeData)
	{
		// Every forwarding method needs GameActivity.instance and its handler set before events
		// arrive.
		GameActivity.instance.handlerData.onDataReady(unicodeData);
	}

	@Override
	public void onUpdateInventory(String unicodeItem, int howMuch, String cause)
	{
		GameActivity.instance.handlerInventory.onUpdateInventory(unicodeItem, howMuch, cause);
	}

	@Override
	public void handleAlertMessage(String sAlert, String alertId, Vector<String> data)
	{
		String[] aData = null;
		
		// A null or empty Vector becomes a zero-length array, so the handler never receives null;
		// ["a","b"] becomes {"a","b"} in the same order.
		if ( data == null || data.size() == 0 )
			aData = new String[ 0 ];
		else
		{
			aData = new String[ data.size() ];
		
			for ( int i = 0 ; i < data.size()  ; i++ )
				aData[ i ] = data.elementAt( i );
		}
		
		GameActivity.instance.handlerAlert.handleAlertMessage(sAlert, alertId, aData);
	}

	@Override
	public void registrationSuccessful(String longCode)
	{
		GameActivity.instance.handlerRegistration.registrationSuccessful(longCode);
	}

	@Override
	public void updatedFileSignal(String fileName)
	{
	}

	@Override
	public void upTodateSignal(String fileName)
	{
	}

	@Override
	public void fileNotExist(String fileName)
	{
	}

	@Override
	public void syncronizationError(char operationType)
	{
	}

	@Override
	public void endOfSyncronization(int dataChunk)
	{
	}

	@Override
	public void endOfSyncronizationDownload(int dataChunk, int numberOfData,
			int numberOfErrors)
	{
	}

	@Override
	public void handleDataMessage(ProtocolMessageItem alert, String dataStack,
			byte[] dataContent, String stackAddress) throws Exception
	{
	}

	@Override
	public void handleSignalingMessage(ProtocolMessageItem alert)
			throws Exception
	{
	}

	@Override
	public void handleControlMessage(ProtocolMessageItem alert)
			throws Exception
	{
	}

	@Override
	public void handleErrorNotification() throws Exception
	{
	}

	@Override
	public void updatedRanking(int gameCode, int matchCode,	ArrayList<RankingData> scoresRanking)
	{
		String[] aScores = null;
		
		// Same null-or-empty rule as for alerts; each entry is turned into a string by its own
		// serializeData.
		if ( scoresRanking == null || scoresRanking.size( ) == 0 )
			aScores = new String[ 0 ];
		else
		{
			aScores = new String[ scoresRanking.size( ) ];
			
			for ( int i = 0 ; i < scoresRanking.size( ) ; i++ )
			{
				aScores[ i ]	=	scoresRanking.get( i ).serializeData( );
				
				// Logs each serialized entry with its index.
				LogHelper.logd( "data " + i + " " + aScores[ i ] );
			}
		}
		
		GameActivity.instance.handlerRanking.updatedRanking(gameCode, matchCode, aScores);
	}
	
	/**
	 * Shared instance created by bindEventManager.
	 */
	protected static CommunicationsFacadeEventsBridge _instance = null;
	
	/**
	 * The first call constructs the instance, which binds. Later calls bind again only if the last
	 * attempt found no facade; once bound, further calls change nothing.
	 */
	public static void bindEventManager() 
	{
		if ( _instance == null )
			_instance = new CommunicationsFacadeEventsBridge( );
		else
		{
			if ( ! _instance.eventsBound )
				_instance.bindEventManagers( );
		}
	}

}
