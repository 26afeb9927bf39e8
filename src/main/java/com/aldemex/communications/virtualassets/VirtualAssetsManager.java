package com.aldemex.communications.virtualassets;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.util.Base64;

/**
 * Credit and configuration data of the user. Both are kept in the context's personal storage,
 * so every instance reads the same values.
 */
public class VirtualAssetsManager {

	protected static final String __VAR_CREDIT = "WB_VIRTUAL_ASSETS_CREDIT";
	protected static final String __VAR_CONFIGURATION = "WB_VIRTUAL_ASSETS_CONFIGURATION";

	protected CommunicationsContext _context;

	public VirtualAssetsManager(CommunicationsContext ctx) {
		_context = ctx;
	}

	public int getCredit() {
		return _context.getPersonalStorage().getIntConfigurationParameter(__VAR_CREDIT);
	}

	public void setCredit(int value) {
		_context.getPersonalStorage().setIntConfigurationParameter(__VAR_CREDIT, value);
	}

	public void addCredit(int delta) {
		synchronized (VirtualAssetsManager.class) {
			_context.getPersonalStorage().incIntConfigurationParameter(__VAR_CREDIT, delta);
		}
	}

	public void subCredit(int delta) {
		addCredit(-delta);
	}

	/**
	 * The configuration data, empty when none was stored.
	 */
	public byte[] getConfigurationData() {
		String config = getConfigurationDataBase64();
		return (config != null) ? Base64.decode(config) : new byte[0];
	}

	/**
	 * The configuration data in Base64, null when none was stored.
	 */
	public String getConfigurationDataBase64() {
		return _context.getPersonalStorage().getConfigurationParameter(__VAR_CONFIGURATION);
	}

	public void setConfigurationDataBase64(String config) {
		_context.getPersonalStorage().setConfigurationParameter(__VAR_CONFIGURATION, config);
	}
}
