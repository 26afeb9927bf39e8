/*
 * Stand-in for the Chartboost ad service's SDK entry point (not part of the project). Ads are
 * cached and shown in memory by location; showing one takes it out of the cache, and a rewarded
 * video is watched to its end: the delegate hears its completion with the video's reward. A shown
 * interstitial is closed by the viewer without a click.
 */
package com.chartboost.sdk;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

	/** Reward that each rewarded video of this stand-in carries. */
	public static final int REWARD = 5;

	private static final Set<String> interstitials = new HashSet<String>();
	private static final Set<String> rewardedVideos = new HashSet<String>();
	private static ChartboostDelegate delegate;

	public static void setDelegate(ChartboostDelegate d) {
		delegate = d;
	}

	public static boolean hasInterstitial(String location) {
		return interstitials.contains(location);
	}

	public static void cacheInterstitial(String location) {
		interstitials.add(location);
	}

	public static void showInterstitial(String location) {
		interstitials.remove(location);
	}

	public static boolean hasRewardedVideo(String location) {
		return rewardedVideos.contains(location);
	}

	public static void cacheRewardedVideo(String location) {
		rewardedVideos.add(location);
		if (delegate != null) delegate.didCacheRewardedVideo(location);
	}

	public static void showRewardedVideo(String location) {
		if (rewardedVideos.remove(location) && delegate != null) delegate.didCompleteRewardedVideo(location, REWARD);
	}
}
