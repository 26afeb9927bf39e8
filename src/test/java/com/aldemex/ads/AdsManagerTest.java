/*
 * Checks that three calls to checkAds(3) show the interstitial only on the third call, click it,
 * and add its reward to the grails inventory item. Native calls are read from the log that
 * NativeLog reads.
 */
package com.aldemex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aldemex.NativeLog;
import com.aldemex.cinterface.AndroidInterface;
import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.gameengine.GameHost;
import com.chartboost.sdk.Chartboost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

	@Test
	public void checkAdsShowsRewardedVideoOnNthCallAndItsRewardGoesToGrails() {
		GameHost.start();
		// The log is cleared after start, so find only sees calls made by this test.
		NativeLog.clear();
		ConnectivityFacade facade = ConnectivityFacade.getInstance();
		// The amount is read first, so the final assertion tests the increase by the reward rather
		// than an absolute count.
		int grails = facade.getInventoryItemAmount("grails");

		AndroidInterface.checkAds(3);
		AndroidInterface.checkAds(3);
		// After two of the three calls nothing has been shown yet.
		assertNull(NativeLog.find("showInterstitialEventInterface"));
		AndroidInterface.checkAds(3);

		assertEquals("native showInterstitialEventInterface(1)", NativeLog.find("showInterstitialEventInterface"));
		assertEquals("native clickOnInterstitialEvent(1)", NativeLog.find("clickOnInterstitialEvent"));
		assertEquals(grails + Chartboost.REWARD, facade.getInventoryItemAmount("grails"));
	}
}
