/*
 * Decides when to show a Chartboost ad at the "Game Over" location and reports ad events through
 * CommunicationsFacadeEventsBridge. The constructor builds the Chartboost delegate and seeds a
 * persisted NUM_REP counter in the storage facade reached through ConnectivityFacade's singleton.
 * Each showAds call bumps that counter and keeps both ad kinds cached. Once the counter reaches
 * the threshold, it shows a rewarded video, or else an interstitial, then saves the counter back.
 * A completed rewarded video adds its reward to the "grails" inventory item.
 */
package com.aldemex.ads;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.aldemex.cinterface.CommunicationsFacadeEventsBridge;
import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.storage.PersonalStorageFacade;

public class AdsManager 
{
	/**
	 * Ad type codes passed to the event bridge's show and click events.
	 */
	private static final int AD_TYPE_INTERSTITIAL = 0;	
	private static final int AD_TYPE_REWARDED_VIDEO = 1;
	private static final int AD_TYPE_REWARDED_VIDEO_INTERSTITIAL = 2;
		
	private static final int AD_NOT_AVAILABLE = 2;
	
	private int numRep = 0;
	
	public ChartboostDelegate cb_delegate;
	private final String CB_DELEGATE_TAG = "ChatrboostDelegate";
	
	public AdsManager()
	{		
		super();
		
		initCBDelegate();
		
		
		ConnectivityFacade c_facade = ConnectivityFacade.getInstance();
		PersonalStorageFacade s_facade = c_facade.getStorageManager();
		// Seeds the counter only when absent, so a stored count survives new instances.
		if(s_facade.getConfigurationParameter("NUM_REP") == null)
		{
			s_facade.setIntConfigurationParameter("NUM_REP", 0);
		}
		
	}
	
	private void initCBDelegate()
	{
		cb_delegate = new ChartboostDelegate()
		{
			@Override
			public void didCompleteRewardedVideo(String location, int reward)
			{
				ConnectivityFacade c_facade = ConnectivityFacade.getInstance();
				// The reward amount given by Chartboost goes into the "grails" inventory before
				// the click event is raised.
				c_facade.addInventoryItemAmount("grails", reward);
				
				CommunicationsFacadeEventsBridge.clickOnInterstitialEvent(AD_TYPE_REWARDED_VIDEO);
			}
			
			@Override
		    public void didCacheRewardedVideo(String location) 
		    {
		    }
			
			 @Override
		    public void didClickInterstitial(String location)
		    {
		        CommunicationsFacadeEventsBridge.clickOnInterstitialEvent(AD_TYPE_INTERSTITIAL);
		    }
		    
			 @Override
			public void didClickRewardedVideo(String location)
			 {
			        CommunicationsFacadeEventsBridge.clickOnInterstitialEvent(AD_TYPE_REWARDED_VIDEO_INTERSTITIAL);			    
			 }
		};
	}
	
	public void showAds(int rep)
	{
		// A value of -1 turns ads off, and the counter is then neither read nor changed.
		if(rep != -1)
		{
			ConnectivityFacade c_facade = ConnectivityFacade.getInstance();
			PersonalStorageFacade s_facade = c_facade.getStorageManager();
			int numRep = s_facade.getIntConfigurationParameter("NUM_REP");
			numRep++;
			
			if (!Chartboost.hasRewardedVideo("Game Over")) Chartboost.cacheRewardedVideo("Game Over");
			if (!Chartboost.hasInterstitial("Game Over")) Chartboost.cacheInterstitial("Game Over");
			
			// Example: rep 3 with a stored 2 gives 3, so an ad is shown and 0 is saved; with a
			// stored 1 it saves 2 and shows nothing.
			if(numRep >= rep)
			{
				numRep = 0;
				if (Chartboost.hasRewardedVideo("Game Over"))
				{
					Chartboost.showRewardedVideo("Game Over");
					CommunicationsFacadeEventsBridge.showInterstitialEventInterface(AD_TYPE_REWARDED_VIDEO);
				}else{
					if (Chartboost.hasInterstitial("Game Over"))
					{
						Chartboost.showInterstitial("Game Over");						
						CommunicationsFacadeEventsBridge.showInterstitialEventInterface(AD_TYPE_INTERSTITIAL);
					}else{
						CommunicationsFacadeEventsBridge.showInterstitialEventInterface(AD_NOT_AVAILABLE);
					}
				}
			}
			s_facade.setIntConfigurationParameter("NUM_REP", numRep);
		}
	}
	
	public void fetchAds()
	{
		if (!Chartboost.hasRewardedVideo("Game Over")) Chartboost.cacheRewardedVideo("Game Over");
		if (!Chartboost.hasInterstitial("Game Over")) Chartboost.cacheInterstitial("Game Over");
	}		
}
