/*
 * Holds an alert's type, message text and a positional string payload, and is serializable. The
 * getters read fixed payload slots and return an empty string when the payload is too short.
 * isExpired adds the timestamp and TTL slots and compares the sum with TimeServer's current
 * seconds.
 */
package com.aldemex.communications.protocol;

import com.aldemex.communications.time.TimeServer;

import java.io.Serializable;
import java.util.Vector;

public class AlertData implements Serializable{

	private static final long serialVersionUID = -7860261368415856280L;
	
	public String type;
	public String message;
	public Vector<String> payload;
	
	public AlertData(String vType,String vMessage)
	{
		type = vType;
		message = vMessage;
		payload = new Vector<String>();
	}
	
	public AlertData(String vType,String vMessage,Vector<String> pload)
	{
		type = vType;
		message = vMessage;
		payload = pload;
	}
	
	public String getControlField(){
		
		// Slot 2 holds the control field; slot 1 is the URL, slot 3 the timestamp and slot 4 the
		// TTL.
		return (payload.size() > 2) ? payload.get(2) : "";
	}
	
	public String getTimestamp(){
		
		return (payload.size() > 3) ? payload.get(3) : "";
	}
	
	public String getTTL(){
		
		return (payload.size() > 4) ? payload.get(4) : "";
	}
	
	public String getURL(){
		
		return (payload.size() > 1) ? payload.get(1) : "";
	}
	
	public boolean isExpired(){
		
		boolean resp = false;
		
		if(!"".equals(this.getTimestamp()) && !"".equals(this.getTTL())){
			
			try{
				// Example: timestamp "1000" and TTL "60" give 1060, and the alert is expired only
				// once the current time is above 1060. A non-numeric value makes parseInt throw,
				// and the alert then counts as not expired.
				long expirationSeconds = Integer.parseInt(this.getTimestamp()) + Integer.parseInt(this.getTTL());
				long currentSeconds = TimeServer.getTimestamp();
				
				if(currentSeconds > expirationSeconds){
					
					resp = true;
				}else{
					resp = false;
				}
			}catch(Exception e){
				
				resp = false;
			}
		}
		
		return resp;
	}
	
	public String getField(int index)
	{
		// Unlike the slot getters, this throws if the index is outside the payload.
		return payload.elementAt(index);
	}
	
	public String [] getPayloadArray()
	{
		String [] res = new String[payload.size()];
		int i = 0;
		
		for(String item:payload)
			res[i++] = item;
		
		return res;
	}
	
}
