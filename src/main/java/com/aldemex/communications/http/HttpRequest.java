/*
 * Sends a multipart/form-data POST built from a "message" part plus any extra named parameters,
 * and turns the reply into an HttpResponsePacket; a static helper also performs a plain GET that
 * returns text. The static encoding and timeout fields are shared by every instance and both
 * request paths. executeRequest builds the body, reads the status and body, then hands the packet
 * to the optional result delegate before returning it. run() performs the same request but keeps
 * the packet in lastResult instead of returning it.
 */
package com.aldemex.communications.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpRequest implements GenericHttpRequest{
	
	/**
	 * Marks each part and, followed by "--", the end of the body; the same value goes into the
	 * Content-Type header so the server can split the parts.
	 */
	static public final String __WB_BOUNDARY = "0xKhTmLbOuNdArY";
	
	/**
	 * Static and mutable, so a change applies to every instance at once: the request body writer,
	 * the response text decoding and the GET reader all use it.
	 */
	static public String __DEFAULT_CHARSET_ENCODING = "UTF-8";
	
	public static void setDefaultEncoding(String vValue)
	{
		__DEFAULT_CHARSET_ENCODING = vValue;
	}
	
	/**
	 * HttpURLConnection takes milliseconds, so both limits are 18 seconds.
	 */
	static public int __DEFAULT_CONNECTION_TIMEOUT = 18000 ;
	static public int __DEFAULT_READ_TIMEOUT = 18000;
	
	public String requestUrl;
	public String requestMessage;
	protected HttpResponseResultProcessorDelegate resultProcessorHandler;
	public HashMap<String, String> requestHeaders;
	public HashMap<String, String> extraParameters;	
	
	/**
	 * Written only by run(); callers of executeRequest get the packet as the return value instead.
	 */
	public HttpResponsePacket lastResult;
	
	public HttpRequest (String vUrl, String vmMsg, HashMap<String, String> vHeaders)
	{
		this.requestUrl = vUrl;
		this.requestMessage = vmMsg;
		this.requestHeaders = vHeaders;
		this.resultProcessorHandler = null;
		// Starts empty; each entry later becomes its own form part after the "message" part.
		this.extraParameters = new HashMap <String, String>();
	}
	
	public void clearExtraParameters()
	{
		this.extraParameters.clear();
	}
	
	public void addExtraParameter (String parameter, String data)
	{
		this.extraParameters.put(parameter, data);
	}
	
	/**
	 * Pattern to separate different sections
	 * 
	 * @return
	 */
	public static String getBoundary()
	{
		return __WB_BOUNDARY ;
	}
	
	/**
	 * Run in a separate thread.
	 */
	public void run()
	{
		try
		{
			lastResult = executeRequest(this.requestUrl, this.requestMessage, this.requestHeaders);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void setResponseHandler (HttpResponseResultProcessorDelegate handler)
	{
		this.resultProcessorHandler = handler;
	}
	
	public HttpResponsePacket executeRequest () throws Exception
	{
		return executeRequest (this.requestUrl, this.requestMessage, this.requestHeaders);
	}
	
	/**
	 * Each line read is followed by "\n", so line endings become "\n" and a final newline is
	 * always added. This method never throws: on failure it returns whatever text was read before
	 * the error, possibly "".
	 */
	public static String executeGetRequest (String urlString)
	{		
		StringBuffer buff = new StringBuffer();
		HttpURLConnection conn = null;
		
		try
		{
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(__DEFAULT_CONNECTION_TIMEOUT);
			conn.setReadTimeout(__DEFAULT_READ_TIMEOUT);
			conn.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), __DEFAULT_CHARSET_ENCODING));
			String inputLine;
			while ((inputLine = in.readLine())!=null)
			{				
				buff.append(inputLine);
				buff.append("\n");				
			}
			in.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return buff.toString();
	}

	/**
	 * Copies the caller's headers onto the connection, writes the multipart body, then reads the
	 * status. Below 400 the packet gets the body bytes, their decoded text and four headers. Any
	 * exception yields code 600 with an empty body. The delegate is called in every case before
	 * the packet is returned.
	 */
	public HttpResponsePacket executeRequest (String urlString, String message, HashMap<String, String> headers) throws Exception
	{
		HttpResponsePacket result = new HttpResponsePacket();
		OutputStreamWriter wr = null;
		URL url = new URL (urlString);
		HttpURLConnection conn =null;
		
		try
		{
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setConnectTimeout(__DEFAULT_CONNECTION_TIMEOUT);
			conn.setReadTimeout(__DEFAULT_READ_TIMEOUT);
			
			// A null headers map throws here, inside the try block, so it surfaces as code 600
			// rather than as an exception.
			for (String key : headers.keySet())
			{
				conn.setRequestProperty (key, headers.get(key));
			}
			
			// Set after the caller's headers, so it replaces any Content-Type the caller supplied.
			conn.setRequestProperty("Content-Type", "multipart/form-data; charset=" + __DEFAULT_CHARSET_ENCODING  + "; boundary=" + getBoundary());
			conn.setDoOutput(true);
			wr = new OutputStreamWriter(conn.getOutputStream(), __DEFAULT_CHARSET_ENCODING);
			
			// Body layout is the "message" part, then each extra parameter, each ending in a line
			// break, then the closing boundary. With one extra: --B, message, --B, extra, --B--.
			appendPostItem (wr, "message", message); 

			wr.append("\r\n");

			// HashMap order is not fixed, so the extra parts may reach the server in any order
			// after "message".
			for (String key: extraParameters.keySet())
			{
				appendPostItem (wr, key, extraParameters.get(key));
				wr.append("\r\n");
			}
			wr.append("--" + getBoundary() + "--\r\n");

			wr.flush();
			wr.close();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8096];

			conn.connect();

			// An error status has no input stream: its code is kept and its body left empty.
			int statusCode = conn.getResponseCode();
			InputStream is = (statusCode < 400) ? conn.getInputStream() : new ByteArrayInputStream(new byte[0]);

			// read returns -1 at end of stream; a 0 is also treated as the end.
			while (true) {
				int length = is.read(buffer);
				if (length <= 0)
					break;
				bos.write(buffer, 0, length);
			}

			bos.flush();
			bos.close();
			is.close();

			result.responseCode = statusCode;
			// For status 400 or above, responseData, responseBody and headers stay null; only
			// responseCode is filled.
			if (statusCode < 400)
			{
				result.responseData = bos.toByteArray();
				result.headers = new HashMap<String, String>();				
				// A header the server did not send is stored with a null value.
				result.headers.put("Time", conn.getHeaderField("time"));
				result.headers.put("Message", conn.getHeaderField("Message"));
				result.headers.put("Fingerprint", conn.getHeaderField("Fingerprint"));
				result.headers.put("WB_ENC", conn.getHeaderField("WB_ENC"));
				
				try
				{
					result.responseBody = new String (result.responseData, __DEFAULT_CHARSET_ENCODING);
				}
				catch (Exception e) {
					// Unsupported encoding.
					result.responseBody = "";
					result.responseData = new byte [0];
					if (conn != null)
					{
						try
						{
							conn.disconnect();
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}		 
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// 600 lies outside the HTTP status range, so callers can tell a failed transport from
			// a server reply.
			result.responseCode = 600;
			result.responseBody = "";
			result.responseData = new byte [0];
		}
		
		// Runs for success, error status and failure alike, on the calling thread.
		if (this.resultProcessorHandler != null)
		{
			this.resultProcessorHandler.processResponse(this, result);
		}
		
		return result;
	}
	
	/**
	 * Writes one part with no trailing line break. Callers append "\r\n" after it.
	 */
	protected void appendPostItem (OutputStreamWriter body, String var, String content) throws IOException
	{
		body.append("--" + getBoundary() + "\r\n");
		body.append("Content-Disposition: form-data; name=\"" + var + "\"\r\n\r\n");
		body.append(content);
		
	}
	
}
