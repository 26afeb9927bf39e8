package com.aldemex.communications.database;

import com.aldemex.communications.lang.ASTElement;

/**
 * contiene informacion para una actualizacion de la base de datos.
 */
public class UpdateQuery {
	/**
	 * nombre de la tabla a afectar
	 */
	public String table;
	/**
	 * condicion de actualizacion parseada para el micro lenguage
	 */
	public ASTElement whereCondition = null;
	/**
	 * condicion de debe de asignar valores parseada para el micro lenguage
	 */
	public ASTElement updateCommand = null;
}
