package com.aldemex.communications.apps.ranking;

import java.util.ArrayList;

public interface RankingDataUpdateObserver {

	/**
	 * Called with the ranking's category, its type (1 for a friends' ranking) and its entries.
	 */
	public void updatedRanking(int ranking, int type, ArrayList<RankingData> entries);
}
