package com.aldemex.communications.campaign;

import com.aldemex.communications.apps.ConnectivityFacade;

public class CampaignManager {

	/**
	 * The facade argument is ignored and no state is kept.
	 */
	public CampaignManager(ConnectivityFacade connFacade) {
	}
	
	/** Campaign evaluation entry point; currently does nothing.
	 * 
	 * @param vCampaignTrigger
	 */
	public void evaluateCampaigns(String vCampaignTrigger){
	}
}
