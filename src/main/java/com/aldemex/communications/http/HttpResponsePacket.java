/*
 * Holds one request's status code, raw body bytes, decoded text and selected headers.
 */
package com.aldemex.communications.http;

import java.util.HashMap;

public class HttpResponsePacket {
		public int responseCode;
		public byte[] responseData;
		public String responseBody;
		public HashMap<String, String> headers;
}
