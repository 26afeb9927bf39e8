package com.aldemex.communications.http;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.message.SimpleMessageBuilder;
import com.aldemex.communications.security.EncryptionCodec;
import com.aldemex.communications.security.SecurityCodecFactory;
import com.aldemex.communications.security.StringXORCodec;
import com.aldemex.communications.time.TimeServer;
import com.aldemex.communications.util.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * This class allows the management of the http connections with the backend
 * device. The class implements a set of methods that allow to send, receive and
 * process Connection Packets. This class is able to perform both synchronous
 * and asynchronous transactions, having control of the latter using an
 * additional thread.
 */
public class HttpConnectionManager implements HttpResponseResultProcessorDelegate {

	/**
	 * ENCODING TYPES
	 */
	public static final int __ENCODING_TYPE_NONE = 0, __ENCODING_TYPE_BF_CBC_NP = 1;

	/**
	 * WB SPECIFIC macros
	 */
	public static final String __KEY_PRIVATE = "PLACEHOLDER_PRIVATE_KEY_";
	public static final String __WB_BOUNDARY = "0xKhTmLbOuNdArY";

	/**
	 * Current layer of the HttpConnectionManager
	 */
	protected String currentLayer = "S";

	/**
	 * Encoding according to the encoding type
	 */
	public int encodingType = 0;

	/**
	 * Defines the signalingEndPoint. URL for the signaling layer requests.
	 */
	protected String signalingEndPoint;

	/**
	 * Defines the dataEndPoint. URL for the data layer requests.
	 */
	protected String dataEndPoint;
	public long _lastConnectionTimestamp;

	protected CommunicationsContext context;
	protected HttpResponseHandler _listener;
	protected AsynchronousHttpClient client;
	protected SimpleMessageBuilder _msgBuilder;

	/**
	 * Encoding instances
	 */
	public StringXORCodec xorCodecUtil;
	public EncryptionCodec descCodecUtil;

	/**
	 * Constructor for HttpConnectionManager.
	 * <p>
	 * 
	 * @param endPoint
	 *          Base url where the requests get addressed.
	 * @param ctx
	 *          Communications context for the current execution
	 * 
	 * @param threadNumber
	 *          Number of threads to be used in the connection.
	 */
	public HttpConnectionManager(String endPoint, CommunicationsContext ctx,
			int threadNumber) {

		// Save the context.
		context = ctx;
		_listener = null;

		// We configure the endpoint.

		configureEndpoint(endPoint);

		// Create the internal objects.
		client = new AsynchronousHttpClient(threadNumber);

		_msgBuilder = new SimpleMessageBuilder();

		// Encoding initialization.
		xorCodecUtil = new StringXORCodec("XKEY");
		descCodecUtil = SecurityCodecFactory.getSuitableCodecInstance("12345678",
				__KEY_PRIVATE);
		encodingType = __ENCODING_TYPE_NONE;
	}

	/**
	 * Returns the thread count of the HttpConnectionManager
	 * 
	 * @return Thread count integer value
	 */
	public int getThreadCount() {
		return client.getThreadCount();
	}

	/**
	 * Returns the number of active threads
	 * 
	 * @return Number of active thread
	 */
	public int getActiveThreadCount() {
		return client.getActiveThreadCount();
	}

	/**
	 * Disactivates the connection cipher and returns to a plain connection.
	 */
	public void setEncodingNone() {
		encodingType = __ENCODING_TYPE_NONE;
	}

	/**
	 * Activates the connection cipher with the current algorithm.
	 */
	public void setEncodingCipher() {
		encodingType = __ENCODING_TYPE_BF_CBC_NP;
	}

	/**
	 * Returns the current layer of the HttpConnectionManager
	 * 
	 * @return Current layer string
	 */
	public String getCurrentLayer() {
		return currentLayer;
	}

	/**
	 * Updates the current layer of the HttpConnectionManager
	 * 
	 * @param currentLayer
	 *          New current layer string value
	 */
	public void setCurrentLayer(String currentLayer) {
		this.currentLayer = currentLayer;
	}

	/**
	 * Given the base url of the server, it appends the two standard endpoints
	 * used for the communications.
	 * 
	 * @param endPoint
	 *          the base endpoint url
	 */
	public void configureEndpoint(String endPoint) {
		this.signalingEndPoint = endPoint + "/signal.controller";
		this.dataEndPoint = endPoint + "/data.controller";
	}

	/**
	 * Does nothing; the thread pool is created in the constructor.
	 */
	public void start() {
	}

	/**
	 * Does nothing; the thread pool is created in the constructor.
	 * 
	 * @param nThreads
	 *          Ignored.
	 */
	public void start(int nThreads) {

	}

	/**
	 * The connection manager can be in different states, including running or
	 * stopped. This method stops all the threads which process the traffic with the
	 * back-end.
	 */
	public void teardown() {

		// the thread container finishes with all the threads. The current
		// transactions are not interrupted
		// directly, but with all the messages going to the queue after this moment
		// rejected by the app.
		client.shutdown();
	}

	/**
	 * Adds an listener to the HttpConnectionManager in order to process the Http
	 * responses.
	 * 
	 * @param eListener
	 *          {@code HttpResponseHandler} implementation which handles the
	 *          response processing in a proprietary fashion.
	 */
	public void setListener(HttpResponseHandler eListener) {
		_listener = eListener;
	}

	public void unsetListener() {
		_listener = null;
	}

	public int calculateCRC(String item) {
		int result = 0;
		if (item != null) {
			for (int i = 0; i < item.length(); i++) {
				char c = item.charAt(i);
				result = result + c;
			}

		}
		return result % 256;
	}

	/**
	 * Sends a set of {@link ProtocolMessageItem} and waits until the answer
	 * arrives, notifying the listener.
	 * 
	 * @param message
	 *          {@code ProtocolMessageItem}
	 * @return The http response packet received.
	 * @throws Exception
	 */
	public HttpResponsePacket sendSynchronousMessage(
			ProtocolMessageItem[] message) throws Exception {
		return sendSynchronousMessage(message, true);
	}

	public void addHeader(HashMap<String, String> headers, String key, String value) {
		String tmpKey = key;
		String tmpValue = value;
		switch (this.encodingType) {
			case HttpConnectionManager.__ENCODING_TYPE_BF_CBC_NP:
				tmpKey = xorCodecUtil.encrypt(key);
				try {
					tmpValue = descCodecUtil.encrypt(value);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
		}

		headers.put(tmpKey, tmpValue);

	}

	/**
	 * 
	 * When uploading files in the data layer, each {@link ProtocolMessageItem}
	 * with the "UF" command carries a file: the first payload element is the
	 * parameter name and the third one the file path.
	 */

	protected void addUploadFileMessages(ProtocolMessageItem[] items,
			HttpRequest request) {
		if (!"D".equals(this.currentLayer)) {
			return;
		}

		// Iterate over the entire list in items setting up new messages for
		// each item in the list.
		for (int i = 0; i < items.length; i++) {
			ProtocolMessageItem packet = items[i];
			if (packet != null) {
				if ("UF".equals(packet.command)) {
					String pathFile = packet.payload.elementAt(2);
					String fileName = packet.payload.elementAt(0);

					String path = context.getFileUtils().getFolderPath(pathFile);

					if (path != null && !"".equals(path)) {
						try {
							// Read in 16kb-chunks and write
							FileInputStream in = new FileInputStream(path);
							byte[] buffer = new byte[16 * 1024];
							ByteArrayOutputStream bos = new ByteArrayOutputStream();

							while (true) {
								int n = in.read(buffer, 0, buffer.length);
								if (n < 0) {
									break;
								}
								bos.write(buffer, 0, n);
							}

							in.close();
							bos.close();
							char[] fileContent = Base64Coder.encode(bos.toByteArray());
							request.addExtraParameter(fileName, new String(fileContent));

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the request headers, encoded when the cipher is active.
	 * 
	 * @param crc
	 *          CRC of the message
	 * @return The headers map
	 */

	public HashMap<String, String> getRequestHeaders(int crc) {
		HashMap<String, String> headers = new HashMap<String, String>();

		// If we encrypt the message we assume it is correctly formatted. We must
		// calculate the decoding key or use it if we know
		// it from previous accesses.
		if (this.encodingType == HttpConnectionManager.__ENCODING_TYPE_BF_CBC_NP) {
			headers.put("WB_ENC", "BF_CBC_NP@" + descCodecUtil.getCipherName());
			String header_value = this.context.getPersonalStorage().getUserId() + "_"
					+ this.context.getAppName();
			String clear_token = this.xorCodecUtil.encrypt(header_value);
			String token = this.context.getPersonalStorage().md5Hash(clear_token)
					.substring(0, 8);
			this.descCodecUtil.setIVFromString(token);
			headers.put(this.xorCodecUtil.encrypt("WB_SC"), token);
		} else {
			headers.put("WB_ENC", "plain");
		}

		// The header fields are given in plain or encoded format depending on the
		// policy.
		this.addHeader(headers, "WB_PROT", "plain");
		this.addHeader(headers, "WB_CODE", this.context.getPersonalStorage()
				.getUserId());
		this.addHeader(headers, "WB_VER", "1.1" + "@A@"
				+ this.context.getBuild());

		this.addHeader(headers, "WB_APP", this.context.getAppName());
		this.addHeader(headers, "WB_CRC", String.valueOf(crc));
		this.addHeader(headers, "WB_LAYER", this.currentLayer);

		this.addHeader(headers, "Content-Type", "multipart/form-data; charset=UTF-8; boundary="
				+ HttpRequest.getBoundary());
		return headers;
	}

	protected String guessRequestLayer(HttpRequest request) {
		return request.requestUrl.startsWith(this.dataEndPoint) ? "D" : "S";
	}

	/**
	 * Sends a set of {@link ProtocolMessageItem}.
	 * 
	 * @param items
	 *          Set of packets to be sent
	 * @param notifyHandler
	 *          Whether the listener is notified of the result
	 * @return Returns a {@link HttpResponsePacket} with the http response packet
	 *         received from the backend with the complete message.
	 */

	public HttpResponsePacket sendSynchronousMessage(
			ProtocolMessageItem[] items, boolean notifyHandler) throws Exception {
		HttpResponsePacket result = null;
		setTimestamp();

		String message = _msgBuilder.buildMessage(items);
		int crc = calculateCRC(message);
		String surl;

		if ("D".equals(this.currentLayer)) {
			surl = this.dataEndPoint;
		} else {
			surl = this.signalingEndPoint;
		}

		// We extract the headers of the message. These header parameters are
		// encoded according to the security policy
		HashMap<String, String> headers = this.getRequestHeaders(crc);

		message = (this.encodingType == HttpConnectionManager.__ENCODING_TYPE_BF_CBC_NP) ? descCodecUtil
				.encrypt(message) : message;

		HttpRequest request = new HttpRequest(surl, message, headers);
		this.addUploadFileMessages(items, request);
		result = request.executeRequest();

		// If the request is accepted we directly process the response and
		// dispatch it to the listener.
		if (result.responseCode < 400) {
			String hMessage = result.headers.get("Message");

			result.headers.put("WB_LAYER", this.guessRequestLayer(request));
			if (hMessage != null && !"".equals(hMessage)) {
				result.responseBody = hMessage;
			}

			// If the message is encrypted, we decrypt its contents.
			if (this.encodingType == HttpConnectionManager.__ENCODING_TYPE_BF_CBC_NP) {
				if (result.responseBody != null && !"".equals(result.responseBody)) {
					try {
						// The decryption can throw an exception if the contents of
						// the
						// encrypted data is invalid.
						result.responseBody = descCodecUtil
								.decrypt(result.responseBody);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

					// The contents of the body can be empty, but it must be
					// bypassed
					// for the lower layers of this application.
					result.responseBody = "";
				}

			}

			if (notifyHandler && _listener != null) {
				_listener.processResponse(result.responseBody, result.responseBody,
						result.responseData, result.headers);
				_listener.requestFinished();
			}
		} else {

			// The request is not correctly finished, so we notify the error.
			if (notifyHandler && _listener != null) {
				_listener.requestFailed(result.responseCode);
			}
		}

		return result;
	}

	/**
	 * Updates the lastConnectionTimestamp with the current time.
	 */
	protected void setTimestamp() {
		_lastConnectionTimestamp = TimeServer.getTimestamp();
	}

	/**
	 * Processes the {@code HttpResponsePacket} received from the resource and
	 * invokes the processResponse method of the listener, which may be waiting
	 * for the answer.
	 * <p>
	 * This method is normally used for the asynchronous model, calling after it
	 * the requestFinished() method.
	 * 
	 * @param result
	 *          {@code HttpResponsePacket} with the http response.
	 */
	@Override
	public void processResponse(HttpRequest request, HttpResponsePacket result) {
		// If the request is accepted we directly process the response and
		// dispatch it to the listener.
		try {
			if (result.responseCode < 400) {
				if (this._listener != null) {

					String hMessage = result.headers.get("Message");

					result.headers.put("WB_LAYER", this.guessRequestLayer(request));
					if (hMessage != null && !"".equals(hMessage)) {
						result.responseBody = hMessage;
					}

					// If the message is encrypted, we decrypt its contents.
					if (this.encodingType == HttpConnectionManager.__ENCODING_TYPE_BF_CBC_NP) {
						if (result.responseBody != null && !"".equals(result.responseBody)) {
							try {
								// The decryption can throw an exception if the contents of the
								// encrypted data is invalid.
								result.responseBody = descCodecUtil
										.decrypt(result.responseBody);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {

							// The contents of the body can be empty, but it must be bypassed
							// for the lower layers of this application.
							result.responseBody = "";
						}

					}
					this._listener.processResponse(result.responseBody, result.responseBody,
							result.responseData, result.headers);
					this._listener.requestFinished();
				}
			} else {
				// The request is not correctly finished, so we notify the error.
				if (this._listener != null) {
					this._listener.requestFailed(result.responseCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one packet through the current Http channel in a fully asynchronous mode.
	 * 
	 * @param items
	 *          Set of packets to be sent
	 * @throws IOException
	 */
	public void sendMessage(ProtocolMessageItem[] items) throws IOException {

		setTimestamp();
		String message = _msgBuilder.buildMessage(items);

		int crc = calculateCRC(message);
		String surl;

		if ("D".equals(this.currentLayer)) {
			surl = this.dataEndPoint;
		} else {
			surl = this.signalingEndPoint;
		}
		HashMap<String, String> headers = this.getRequestHeaders(crc);
		if (this.encodingType == HttpConnectionManager.__ENCODING_TYPE_BF_CBC_NP) {
			try {
				message = descCodecUtil.encrypt(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		HttpRequest request = new HttpRequest(surl, message, headers);
		this.addUploadFileMessages(items, request);
		request.setResponseHandler(this);

		client.execute(request);

	}

	public void executeGenericHttpRequest(GenericHttpRequest request)
			throws IOException {

		try {
			client.execute(request);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getSignalingEndPoint() {
		return signalingEndPoint;
	}

	public void setSignalingEndPoint(String signalingEndPoint) {
		this.signalingEndPoint = signalingEndPoint;
	}

	public String getDataEndPoint() {
		return dataEndPoint;
	}

	public void setSignalingLayer() {
		this.currentLayer = "S";
	}

	public void setDataLayer() {
		this.currentLayer = "D";
	}

	public void setDataEndPoint(String dataEndPoint) {
		this.dataEndPoint = dataEndPoint;

	}

}
