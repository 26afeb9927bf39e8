/*
 * Stand-in for the Chartboost SDK's delegate (not part of the project): the callbacks the ad
 * service makes, each doing nothing unless overridden.
 */
package com.chartboost.sdk;

public abstract class ChartboostDelegate {

	public void didCacheRewardedVideo(String location) {
	}

	public void didCompleteRewardedVideo(String location, int reward) {
	}

	public void didClickInterstitial(String location) {
	}

	public void didClickRewardedVideo(String location) {
	}
}
