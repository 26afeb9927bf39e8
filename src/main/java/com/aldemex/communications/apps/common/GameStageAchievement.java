package com.aldemex.communications.apps.common;

/** Structure for game stage achievement
 * 
 *
 */
public class GameStageAchievement {

	/**
	 * Plain public fields with no range checks; both start at zero.
	 */
	public int stars;
	public int points;

}
