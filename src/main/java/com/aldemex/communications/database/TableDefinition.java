package com.aldemex.communications.database;

import java.io.Serializable;

/**
 * Names and type codes of a table's fields. Every field is stored as one int.
 */
public class TableDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	public String[] fields;
	public char[] types;

	/**
	 * @return position of the field, -1 when the table has no such field
	 */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equals(name.trim()))
				return i;
		}
		return -1;
	}

	/**
	 * @return number of ints in one record
	 */
	public int getRecordSize() {
		return types.length;
	}
}
