/*
 * Connects protocol messages to an HttpConnectionManager. Callers queue outgoing items with
 * pushMessage and flush them with sendMessages, which takes a snapshot of the output queue,
 * removes those items and sends them asynchronously or synchronously depending on the current
 * mode. Replies arrive in processResponse, which takes the layer from the WB_LAYER header, or from
 * the current layer when the header is absent. It sends data replies to handleDataMessage and
 * signaling or configuration bundles to handleIncomingSignalingMessage. Signaling commands update
 * storage, credit and configuration state and are then passed to the optional ResponseHandler.
 * Both constructors run initManager, which builds the queues and HTTP manager that every other
 * method relies on.
 */
package com.aldemex.communications.protocol;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.http.HttpConnectionManager;
import com.aldemex.communications.http.HttpResponseHandler;
import com.aldemex.communications.http.HttpResponsePacket;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.message.RPCInterface;
import com.aldemex.communications.message.SimpleMessageParser;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.time.TimeServer;
import com.aldemex.communications.virtualassets.VirtualAssetsManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionManager implements HttpResponseHandler
{
	protected char _synchMode = ProtocolConstants.__CONN_MODE_ASYNC;

	//Default is 5 threads
	public static final int __DEFAULT_THREAD_NUMBER  = 5;
	
	protected VirtualAssetsManager assetManager;
	
	public static final String __VAR_CODE_ACTIVATION_REWARD = "CODE_REWARD";	
	
	/**
	 * Set to '?' by initManager; in this class it is only read and written through its accessors.
	 */
	protected char _connectionFlag;
	
	protected CommunicationsContext _context;
	
	ConcurrentLinkedQueue<ProtocolMessageItem> outputQ;
	ConcurrentLinkedQueue<ProtocolMessageItem> inputQ;
	
	protected ResponseHandler _responseHandler;
	
	protected AlertMessageObserver _alertObserver;
	
	HttpConnectionManager _connManager;
	
	protected SimpleMessageParser _msgParser;
	
	protected boolean _acceptConfiguration;
	
	protected PersonalStorageFacade storageFacade;
	
	protected RPCInterface _rpcInterface;
	
	public ConnectionManager(CommunicationsContext ctx,String vEndPoint)
	{
		this.initManager(ctx, vEndPoint, __DEFAULT_THREAD_NUMBER);
	}
	
	public ConnectionManager(CommunicationsContext ctx,String vEndPoint,int threads)
	{
		this.initManager(ctx, vEndPoint,threads);
	}
	
	public void initManager(CommunicationsContext ctx,String vEndPoint,int max_threads)
	{
		outputQ = new ConcurrentLinkedQueue<ProtocolMessageItem>();
		inputQ = new ConcurrentLinkedQueue<ProtocolMessageItem>();
		
		// ctx must be non-null, since its storage, assets and file utilities are used throughout.
		storageFacade = ctx.getPersonalStorage();
		
		_responseHandler = null;
		_alertObserver = null;
		
		_synchMode = ProtocolConstants.__CONN_MODE_ASYNC;
		
		assetManager = ctx.getVirtualAssetsInstance();

		_acceptConfiguration = true;
		_connectionFlag = '?';
		_msgParser = new SimpleMessageParser();
		
		//We create an HTTP connection manager,with the specified thread number
		_connManager = new HttpConnectionManager(vEndPoint,ctx,max_threads);
		
		//We start by default in the SIGNALING Layer
		_connManager.setSignalingLayer();
		
		//We set no cipher by default
		_connManager.setEncodingNone();
		
		//We set ourselves as listener of the HTTP Connection Manager
		_connManager.setListener(this);
		
		_connManager.start(__DEFAULT_THREAD_NUMBER);
		
		_connManager.setListener(this);
		
		_context = ctx;
		
		_rpcInterface = new RPCInterface();
	}
	
	public HttpConnectionManager getHttpConnectionManager()
	{
		return _connManager;
	}
	
	public int getThreadCount()
	{
		return _connManager.getThreadCount();
	}
	
	public int getActiveThreadCount()
	{
		return _connManager.getActiveThreadCount();
	}
	
	public void setEncodingCipher()
	{
		_connManager.setEncodingCipher();
	}
	
	public void setEncodingNone()
	{
		_connManager.setEncodingNone();
	}
	
	public AlertMessageObserver getAlertObserver()
	{
		return _alertObserver;
	}
	
	public CommunicationsContext getContext()
	{
		return _context;
	}
	
	public ResponseHandler getResponseHandler() {
		return _responseHandler;
	}

	public void setResponseHandler(ResponseHandler _responseHandler) {
		this._responseHandler = _responseHandler;
	}

	public void setAlertObserver(AlertMessageObserver _alertObserver) {
		this._alertObserver = _alertObserver;
	}

	public char getConnectionFlag() {
		return _connectionFlag;
	}

	public void setConnectionFlag(char _connectionFlag) {
		this._connectionFlag = _connectionFlag;
	}	
	
	public void setDataLayer()
	{
		_connManager.setDataLayer();
	}
	
	public String getCurrentLayer()
	{
		return _connManager.getCurrentLayer();
	}
	
	//-----
	//Here the Protocol Manager asks the Http Connection Manager to send/fetch
	// a group of messages to/from the Server
	//It decides according to the current synch mode whether to send them
	// as a Synchronous or Asynchronous Operation
	public void sendMessages() throws Exception
	{
		try
		{
			// Any exception from either send path is printed and not rethrown; by then the
			// snapshot items have already left the output queue.
			if (_synchMode == ProtocolConstants.__CONN_MODE_ASYNC)
				sendMessagesAsynchronous();
			else
				sendMessagesSynchronous();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setSignalingLayer() {
		
		this._connManager.setSignalingLayer();
		
	}
	
	public void setControlLayer() {
		
		this._connManager.setSignalingLayer();
		
	}
	
	public void configureEndPoint(String endPoint)
	{
		this._connManager.configureEndpoint(endPoint);
	}
	
	protected int calculateCRC(String item) {
		
		return _connManager.calculateCRC(item);
	}
	
	public void setAsynchronous()
	{
		_synchMode = ProtocolConstants.__CONN_MODE_ASYNC;
	}
	
	public void setSynchronous()
	{
		_synchMode = ProtocolConstants.__CONN_MODE_SYNC;
	}
	
	public void pushMessage(ProtocolMessageItem msgPacket)
	{
		System.out.println("Adding packet: " + msgPacket.command);
		// The concurrent queue lets producers add while another thread flushes.
		outputQ.add(msgPacket);
	}
	
	public void sendMessagesAsynchronous() throws IOException
	{
		ProtocolMessageItem [] items = getOutputQueueItems();
		
		// Only the snapshot items are removed, so items pushed after the snapshot stay queued for
		// the next flush. An empty queue still sends an empty array.
		outputQ.removeAll(Arrays.asList(items));
		
		_connManager.sendMessage(items);
	}
	
	/**
	 * Sends one item directly, without going through the output queue.
	 */
	public void sendSingleMessageAsynchronous(ProtocolMessageItem packet) throws IOException {
		
		ProtocolMessageItem [] items = new ProtocolMessageItem[1];
		items[0] = packet;
		
		_connManager.sendMessage(items);
	}
	
	
	@Override
	public void requestFinished() {
		
	}

	@Override
	public void processResponse(String incomingMessage,String incomingBody, byte[] incomingData, HashMap<String, String> headers) throws Exception {
		
		String layer = headers.get(ProtocolConstants.__HEADER_LAYER);
		
		if (layer == null)
			layer = this.getCurrentLayer();
		
		// The first character picks the route: 'D' is data, and 'S' or 'C' are signaling or
		// configuration; any other layer is ignored.
		switch(layer.charAt(0))
		{
			case 'D':
			{
				//On data messages, we fetch the fingerprint
				String fingerprint = headers.get("Fingerprint");
				try{
					
					// The body bytes are decoded as UTF-8 text, while the packet itself is parsed
					// from the message string; a null fingerprint header is passed on as null.
					String dataString = new String(incomingData,"UTF-8");
					ProtocolMessageItem packet = _msgParser.parseItem(incomingMessage);
					
					this.handleDataMessage(packet, dataString, incomingData,fingerprint);
					
				}catch(Exception e)
				{
					System.out.println("******** Error:");
					e.printStackTrace();
				}				
				
				break;
			}
			case 'S':
			case 'C':
			{
				// An empty signaling message is dropped before the time header is read.
				if ((incomingMessage==null) || ("".equals(incomingMessage))) 
					return;
				
				if (headers.containsKey("Time"))
				{
					String value = headers.get("Time");
					if ((value!=null) && (!"".equals(value)))
					{
						try
						{
							// The server's Time header, read as a long, resets TimeServer's
							// reference; a value that does not parse is ignored.
							long tStamp = Long.parseLong(value);
							TimeServer.updateTimeReference(tStamp);
						}
						catch(Exception e)
						{
							//We'll eat this exception
						}
					}
				}
				
				Vector<ProtocolMessageItem> bundle = _msgParser.parseBundle(incomingMessage);
				
				boolean found_registration = false;
				
				for(ProtocolMessageItem packet: bundle)
				{
					// Each packet is handled in its own try, so one failing packet does not stop
					// the rest of the bundle.
					try
					{
						if (packet.command.equals("ID"))
							found_registration = true;
						
						this.handleIncomingSignalingMessage(packet);
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				//When an ID packet is contained in the packet list,
				// a registration indication is dispatched as well
				if(found_registration)
				{
					// Sent once after the whole bundle, even if the bundle held several ID
					// packets.
					ProtocolMessageItem ind_registration =
							new ProtocolMessageItem ("IND_REG", "0");
					
					this.handleIncomingSignalingMessage(ind_registration);
				}
					
			}
		}//Close switch
		
	}

	@Override
	public void requestFailed(int code) 
	{
		System.err.println("Request error code:" + code);
		
		if (_responseHandler!=null)
		{
			try {
				this._responseHandler.handleErrorNotification();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected ProtocolMessageItem[] getOutputQueueItems()
	{
		// toArray gives a point-in-time copy of the concurrent queue, which is then cast item by
		// item.
		Object[] oItems = outputQ.toArray();
		
		ProtocolMessageItem[] items = new ProtocolMessageItem[oItems.length];
		
		for(int i=0;i<oItems.length;i++)
			items[i]= (ProtocolMessageItem) oItems[i];
		
		return items;
	}
	
	//The following methods are related to synchronous calls.
	
	public void sendMessagesSynchronous() throws Exception
	{
		ProtocolMessageItem [] items = getOutputQueueItems();
		
		outputQ.removeAll(Arrays.asList(items));
		_connManager.sendSynchronousMessage(items);
	}
	
	//Method working with the synchronous side of the HTTP Client
	public Vector<ProtocolMessageItem> sendMessagesSynchronousNoHandler() throws Exception
	{
		ProtocolMessageItem [] items = getOutputQueueItems();
		
		outputQ.removeAll(Arrays.asList(items));
		HttpResponsePacket result = _connManager.sendSynchronousMessage(items,false);
		
		//Gets the body
		String commands = result.responseBody;
		
		//Reads if is there available an updated bundle of commands
		String hMessage = result.headers.get("Message");
		// A Message header, when present, replaces the body as the command bundle to parse.
		if (hMessage!=null)
			commands = hMessage;
		
		return this._msgParser.parseBundle(commands);
	}
	
	//--------------------------------------
	
	public void handleDataMessage(ProtocolMessageItem packet,String data,byte[] incomingData,String fingerprint) throws Exception
	{
	
		if (packet==null)
		{
			System.err.println("Packet is null:" + incomingData.length);
			return;
		}
		
		// AUF needs at least two payload entries, the second being the path to delete; it is not
		// forwarded to the response handler.
		if ("AUF".equals(packet.command))
		{
			//The server asks to remove a local file
			
			if (packet.payload.size()>1)
			{
				String pathToRemove = packet.payload.elementAt(1);
				System.out.println("Removing file:" + pathToRemove);
				
				_context.getFileUtils().deleteFile(pathToRemove);
			}
		}
		else
		{
		
			if (_responseHandler!=null)
				_responseHandler.handleDataMessage(packet, data, incomingData,fingerprint);
		
		}
	}
	
	//--------------------------------------
	
	public void handleIncomingSignalingMessage(ProtocolMessageItem packet) throws Exception
	{
		if (packet!=null)
		{
			if("ID".equals(packet.command))
			{
				// The packet's seqId becomes the user id; payload entry 0 is the optional short id
				// and entry 1 the optional application id, and validateUserId runs between them.
				this.storageFacade.updateUserId(packet.seqId);
				
				if ( (packet.payload.size() >= 1) && (packet.payload.elementAt(0) != null) )
					this.storageFacade.setShortUserId(packet.payload.elementAt(0));
				
				storageFacade.validateUserId();
				
				if ( (packet.payload.size() >= 2) && (packet.payload.elementAt(1) != null) )
					storageFacade.setApplicationId(packet.payload.elementAt(1));
			}
			else
			if ("CF".equals(packet.command)) 
			{
				//Session configuration parameters
				
				if (packet.payload.size()>=2)
				{
					String key = packet.payload.get(0);
					String value = packet.payload.get(1);
					
					if ((key!=null)&&(value!=null))
					{
						storageFacade.setConfigurationParameter(key, value);
					}
				}
				
			}
			else
			if ("DCF".equals(packet.command)) 
			{	
				if (packet.payload.size() >= 1)
				{
					String key = packet.payload.get(0);
					
					if (key != null)
					{
						storageFacade.deleteConfigurationParameter(key);
						System.out.println("Deleting a configuration variable:" + key);
					}
				}
			}
			else
			if ("AC".equals(packet.command))
			{
				// AC applies only with exactly one payload entry. Example: with credit at 100, AC
				// "25" raises it to 125, stores 25 as the reward variable and sends the total
				// "125" back with the base64 configuration. A non-numeric amount throws before the
				// response handler is reached.
				if (packet.payload.size()==1)
				{
					int amount = Integer.parseInt(packet.payload.get(0));
					
					assetManager.addCredit(amount);
					
					setSignalingLayer();
					
					String sAmount = String.valueOf(assetManager.getCredit());
					
					//Stored directly through the storage facade
					storageFacade.setIntConfigurationParameter(__VAR_CODE_ACTIVATION_REWARD, amount);
					
					String sConfig = assetManager.getConfigurationDataBase64();
					
					//Builds a command to notify the server that the credit has been applied
					ProtocolMessageItem msg = _rpcInterface.sendCredit(sAmount, sConfig);
					
					sendSingleMessageAsynchronous(msg);
				}
			}
			else
			if ("ASD".equals(packet.command))
			{
				if (packet.payload.size()>=2)
				{
					System.out.println("ASD packet arrived:" + packet.payload.size() + " (0) : " + packet.payload.elementAt(0) + " (1): " + packet.payload.elementAt(1));
					
					int amount = Integer.parseInt(packet.payload.elementAt(0));
					
					String config = packet.payload.elementAt(1);
					
					// ASD sets the credit to an absolute value and replaces the configuration only
					// when the second entry is non-empty.
					assetManager.setCredit(amount);
					if ( (config!=null) && (!"".equals(config)) )
						assetManager.setConfigurationDataBase64(config);

				}
			}
			else
			if ("SRC".equals(packet.command))
			{
				if (packet.payload.size()>=1)
				{
					int amount = Integer.parseInt(packet.payload.get(0));
					
					assetManager.setCredit(amount);
				}
			}
			else //We use this command to notify the GUI about an alert message.
			if("ALT".equals(packet.command))
			{
				// Needs an alert observer to have been set and at least one payload entry, whose
				// first element is passed as the message text.
				this._alertObserver.handleAlertMessage(packet.seqId,packet.payload.get(0),packet.payload);
			}
			
			// Each non-null packet is passed on here after the command-specific handling above,
			// unless that handling threw; this includes the synthetic IND_REG item.
			if (this._responseHandler!=null)
				this._responseHandler.handleSignalingMessage(packet);
			
	
		}	
	}
	
	public void handleControlMessage(ProtocolMessageItem packet) throws Exception {
		
		if (this._responseHandler!=null)
			this._responseHandler.handleControlMessage(packet);
		
	}
	
	public void handleErrorNotification() throws Exception
	{
		if (this._responseHandler!=null)
			this._responseHandler.handleErrorNotification();	
	}
}
