package com.aldemex.communications.database;

import com.aldemex.communications.lang.ASTElement;

/** definicion de un query */
public class QueryDefinition {
	 
	/** nombre de la tabla */
	public String table;
	/** field mapping */
	public int[] fieldMapping = null;
	/** operaciones para los campos aplicadas en el group by si asi es (MAX, SUM, AVG, MIN) */
	public String[] operationsGroupBy = null;
	/** condicion where parseada */
	public ASTElement whereCondition = null;
	/** condicion having parseada */
	public ASTElement havingCondition = null;
	/** campos del group by */
	public int[] groupBy = null;
	  
	/** dumpea el contenido de un elemento
	 */
	public void dumpElement(DatabaseManager manager) {
		// Field names come from the table's current definition, so the table must be in the
		// dictionary.
		TableDefinition def = manager.dictionary.get(table);
		System.out.println("\n------\nTable:" + table);
		System.out.print("FIELDS: ");
		if(fieldMapping == null)
			System.out.print('*');
		else {
			for(int i=0; i<fieldMapping.length; i++) {
				// Columns with a -1 mapping are left out of the printout entirely.
				if(fieldMapping[i] != -1) {
					// Aggregate names are printed only when a GROUP BY was parsed.
					if(groupBy != null && operationsGroupBy[i] != null) {
						System.out.print(operationsGroupBy[i]);
						System.out.print('(');
						System.out.print(def.fields[fieldMapping[i]]);
						System.out.print(')');
					} 
					else {
						System.out.print(def.fields[fieldMapping[i]]);
					}						 
					if(i != (fieldMapping.length - 1)) {
						System.out.print(',');
					}
				}	
			}
		}
		System.out.println("\nWHERE: ");
		if(whereCondition != null)
			whereCondition.dumpElement();

		if(groupBy != null) {
			System.out.print("GROUP BY: ");
			for(int i=0; i<groupBy.length; i++) {
				if(groupBy[i] != -1) {
					System.out.print(def.fields[groupBy[i]]);
					if(groupBy.length > 1 && i != (groupBy.length - 1)) {
						System.out.print(',');
					}
				}
			}
			System.out.println();
			if(havingCondition != null) {
				System.out.println("HAVING:");
				havingCondition.dumpElement();
			}
		}
	}
}
