package com.aldemex.communications.storage;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.util.MD5Util;

import java.nio.charset.StandardCharsets;

/**
 * Configuration storage keyed by name. Typed helpers store every value as a string.
 */
public abstract class PersonalStorageFacade {

	protected CommunicationsContext _context;
	
	public PersonalStorageFacade(CommunicationsContext p_context) {
		_context = p_context;
	}

	public abstract void dumpContents() throws Exception;
	
	/**
	 * Get persistent path, where non-volatile storage resides in your platform. If no distinct of private / public
	 * exists in given platform, please return the single path.
	 * 
	 * @return the path
	 */
	public abstract String getStoragePath();
	
	public String md5Hash(String input) {

		return MD5Util.md5Hash(input);
	}
	
	// *** ABSTRACT SECTION *** //
	
	public abstract String getConfigurationParameter(String parmName);
	public abstract void setConfigurationParameter(String parmName, String parmValue);
	public abstract void deleteConfigurationParameter(String parmName);
	
	/**
	 * Commit pending data into persistent storage
	 */
	public abstract void synchronize();
	
	// *** UTILITY META-SECTION *** //
	
	public boolean isDefinedParameter(String parmName) {
		
		// A parameter counts as defined exactly when its stored value is non-null.
		return (getConfigurationParameter(parmName) != null);
	}
	
	public void validateUserId() {
		
		_context.getPersonalStorage().setConfigurationParameter("WB_APPLICATION_USER_VALIDATED", "OK");
	}
	
	public boolean hasBeenValidatedUserId() {
		
		return isDefinedParameter("WB_APPLICATION_USER_VALIDATED");
	}
	/**
	 * On first read the user id defaults to the device id and is persisted, so later reads return
	 * the same value.
	 */
	public String getUserId() {
		
		String result = getConfigurationParameter("WB_APPLICATION_ID");
		if (result == null) {
			result = _context.getDeviceId();
			setConfigurationParameter("WB_APPLICATION_ID", result);
		}
		
		return result;
	}
	
	public void setShortUserId(String value) {
		
		setConfigurationParameter("WB_APPLICATION_SHORT_ID", value);
	}
	
	public String getShortUserId() {
		
		return getConfigurationParameter("WB_APPLICATION_SHORT_ID");
	}
	
	public void updateUserId(String newUserId) {
		
		setConfigurationParameter("WB_APPLICATION_ID", newUserId);
	}
	
	public void deleteUserId() {
		deleteConfigurationParameter("WB_APPLICATION_ID");
	}
	
	public void setBoolConfigurationParameter(String parm, boolean value) {
		
		// Stored as "T" or "F". Any other value, or an absent one, reads back as false.
		String storeValue = (value ? "T" : "F");
		setConfigurationParameter(parm, storeValue);
	}
	
	public boolean getBoolConfigurationParameter(String parm) {
		
		boolean result = "T".equals(getConfigurationParameter(parm));
		
		return result;
	}
	
	public void setIntConfigurationParameter(String parm, int value) {

		setConfigurationParameter(parm, String.valueOf(value));
	}
	
	/**
	 * An absent or non-numeric value counts as 0, so incrementing a missing parameter stores step.
	 */
	public void incIntConfigurationParameter(String parm, int step) {
		
		int currentValue = getIntConfigurationParameter(parm);
		currentValue = currentValue + step;
		
		setIntConfigurationParameter(parm, currentValue);
	}
	
	public void setLongConfigurationParameter(String parm, long value) {

		setConfigurationParameter(parm, String.valueOf(value));
	}

	public long getLongConfigurationParameter(String parm) {
		
		long result = 0;
		
		// Absent or non-numeric values return 0 rather than throwing.
		try {
			result = Long.parseLong(getConfigurationParameter(parm));
		} catch (Exception e) {
		}
		
		return result;
	}
	
	public int getIntConfigurationParameter(String parm) {
		
		int result = 0;
		
		try {
			result = Integer.parseInt(getConfigurationParameter(parm));
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Stores binary data as a string parameter.
	 * 
	 * @param parmName
	 * @param parmValue
	 */
	public void setConfigurationParameterAsData(String parmName, byte[] parmValue) {
		
		// A null array removes the parameter. Each byte becomes one ISO-8859-1 char, so any bytes
		// read back unchanged.
		setConfigurationParameter(parmName, parmValue != null ? new String(parmValue, StandardCharsets.ISO_8859_1) : null);
	}
	
	/**
	 * Reads a string parameter back as binary data.
	 * 
	 * @param parmName
	 */
	public byte[] getConfigurationParameterAsData(String parmName) {
		
		byte[] result = null;
		
		// An undefined parameter, such as a stored null, reads back as null.
		String value = getConfigurationParameter(parmName);
		if (value != null)
			result = value.getBytes(StandardCharsets.ISO_8859_1);
		
		return result;
	}
	
	public void setApplicationId(String appId) {
		
		setConfigurationParameter("__STORED_APPLICATION_APP_ID", appId);
	}
	
	public String getApplicationId() {
		
		String result = null;
		result = getConfigurationParameter("__STORED_APPLICATION_APP_ID");
		
		return result;
	}
}
