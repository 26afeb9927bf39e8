package com.aldemex.communications.apps.ranking;

import java.util.ArrayList;

public interface RankingDataUpdateObserver {

	/**
	 * Called with a player's old and new positions and the full ranking.
	 */
	public void updatedRanking(int oldPos, int newPos, ArrayList<RankingData> ranking);
}
