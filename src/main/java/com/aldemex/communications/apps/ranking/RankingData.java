/*
 * Holds one ranking entry: a user id, an alias and an integer score.
 */
package com.aldemex.communications.apps.ranking;

public class RankingData {

	public RankingData(String vId_user, String vAlias, int vValue) {
		super();
		id_user = vId_user;
		alias = vAlias;
		value = vValue;
	}
	public String id_user;
	public String alias;

	public int value;
	

	
	/**
	 * Joins the fields as id#value#alias, with the alias last; e.g. u1, Ann and 50 give u1#50#Ann.
	 */
	public String serializeData() {
		StringBuffer buff = new StringBuffer();
		buff.append(id_user);
		buff.append("#");
		buff.append(value);
		buff.append("#");
		buff.append(alias);
		
		return buff.toString();
	}

}
