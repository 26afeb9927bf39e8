/*
 * Keeps activity counters in two integer tables held by a DatabaseManager: an aggregated table
 * with one running count per (op, id) pair, updated by addRecord, and a transactional table with
 * one row per event, appended by addTransaction. The constructor creates either table only if the
 * manager's dictionary lacks it. The transactional table's lifetime follows txnListeners:
 * activateTransactions adds a user, and deactivateTransactions deletes the table when the last one
 * leaves. The query methods build SQL text and return either the first column of the first row or
 * the number of rows returned.
 */
package com.aldemex.communications.stats;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.database.DatabaseManager;
import com.aldemex.communications.database.UpdateQuery;
import com.aldemex.communications.storage.PersonalStorageFacade;

import java.util.ArrayList;

/**
 * Base infrastructure to storage and  analyze user's activity for analytics
 * 
 */
public class BaseStatsManager {
	
	/**
	 * Table with one row per event (op, type, id1, id2); deleteTransactionalTables also treats any
	 * table whose name begins with this string as transactional.
	 */
	public static final String __TABLE_TRANSACTIONAL = "transaction";
	/**
	 * Table holding a running count for each (op, id) pair, kept up to date by addRecord.
	 */
	public static final String __TABLE_AGGREGATED = "operation";

	public boolean partitioned = false;
	public DatabaseManager manager = null;

	/**
	 * Count of callers using the transactional table; kept at zero or above by
	 * deactivateTransactions.
	 */
	public int txnListeners = 0;
	
	public PersonalStorageFacade storageManager = null;
	
	/**
	 * Tables already in the manager's dictionary are left untouched; only missing ones are
	 * created, all with integer ('I') columns.
	 */
	public BaseStatsManager(ConnectivityFacade connectivityManager) {
		
		manager = new DatabaseManager(connectivityManager);
		partitioned = false;
		
		if (manager.dictionary.get(__TABLE_TRANSACTIONAL) == null)
			createTransactionTable();
		
		if (manager.dictionary.get(__TABLE_AGGREGATED) == null) {
			
			String fieldNames[] = { "op", "id", "count" };
			char fieldTypes[] = { 'I', 'I', 'I' };
			
			manager.createTable(__TABLE_AGGREGATED, fieldNames, fieldTypes);
		}
		
		// Storage facade obtained from the connectivity manager and returned by getStorageManager.
		storageManager = connectivityManager.getStorageManager();
		txnListeners = 0;
	}

	public void clearTables() {
		
		manager.deleteTable(__TABLE_AGGREGATED);
		manager.deleteTable(__TABLE_TRANSACTIONAL);
	}
	
	public PersonalStorageFacade getStorageManager() {
		return storageManager;
	}

	/**
	 * deleteTransactionalTables rebuilds the same four-column layout, so a change here must be
	 * made there as well.
	 */
	protected void createTransactionTable() {
		
		String fieldNames[] = { "op", "type", "id1", "id2" };
		char fieldTypes[] = { 'I', 'I', 'I', 'I' };
		
		manager.createTable(__TABLE_TRANSACTIONAL, fieldNames, fieldTypes);
	}
	
	public void setPartition(boolean partition) {
		partitioned = partition;
	}
	
	public boolean isTransactionActive() {
		// True while at least one activateTransactions call has no matching deactivateTransactions
		// call.
		return (txnListeners > 0 ? true : false);
	}
	
	public void activateTransactions() {
		txnListeners++;
	}
	
	public void deactivateTransactions() {
		txnListeners--;
		// Extra deactivate calls would push the counter below zero, so it is reset to zero, and
		// the table is deleted again on each of them.
		if (txnListeners <= 0) {
			manager.deleteTable(__TABLE_TRANSACTIONAL);
			txnListeners = 0;
		}
	}
	
	/**
	 * Remove and create new transaction table
	 */
	public void deleteTransactionalTables() {
		
		// Collect transactional tables
		ArrayList<String> arrTables = new ArrayList<String>();
		// Names are collected first so the dictionary does not change while its keys are being
		// iterated.
		for (String tblName : manager.dictionary.keySet()) {
			// Prefix match: "transaction" and a name such as "transactionCopy" are both dropped.
			if (tblName.indexOf(__TABLE_TRANSACTIONAL) == 0)
				arrTables.add(tblName);
		}

		// Remove all collected tables
		for (String tblName : arrTables)
			manager.dropTable(tblName);
		
		// Recreated with the layout of createTransactionTable so addTransaction can insert right
		// away.
		String fieldNames[] = { "op", "type", "id1", "id2" };
		char fieldTypes[] = { 'I', 'I', 'I', 'I' };
		
		manager.createTable(__TABLE_TRANSACTIONAL, fieldNames, fieldTypes);
	}

	/**
	 * Update first and insert if nothing matched: addRecord(5, 7, 2) twice leaves one row {5, 7,
	 * 4}. The method is synchronized so two callers on this instance cannot both see zero rows and
	 * insert duplicate rows.
	 */
	public synchronized void addRecord(int operation, int id, int count) {

		String tableName = __TABLE_AGGREGATED;
		
		String updateCondition = "id = " + id + " AND op = " + operation;
		String updateClause = "$count = $count + " + count + ";"; 
		
		UpdateQuery qry = manager.parseUpdateQuery(tableName, updateCondition, updateClause);
		int rows = manager.updateRecords(qry);
		// No row exists yet for this (op, id) pair, so one is started with the given count.
		if (rows == 0) {
			
			int[] rec = new int[3];
			rec[0] = operation;
			rec[1] = id;
			rec[2] = count;
			
			manager.insertRecord(tableName, rec);
		}
	}
	
	/**
	 * Every call adds a new row with no merging, so repeated events are counted separately by the
	 * transaction queries.
	 */
	public synchronized void addTransaction(int operation, int type, int id1, int id2) {
		
		String tableName = __TABLE_TRANSACTIONAL;
		
		int[] rec = new int[4];
		rec[0] = operation;
		rec[1] = type;
		rec[2] = id1;
		rec[3] = id2;
		
		manager.insertRecord(tableName, rec);
	}
	
	public void dumpTransactionalTable() {
		
		System.out.println("TXN #: " + txnListeners);
		
		String tableName = __TABLE_TRANSACTIONAL;
		
		manager.dumpTable(tableName);		
	}
	
	public void dumpAggregatedTable() {
		
		String tableName = __TABLE_AGGREGATED;
		
		manager.dumpTable(tableName);
	}
	
	/**
	 * Subtracts the counts of tableToSubstract from the aggregated table and stores the result in outputTable.
	 * 
	 * @param tableToSubstract
	 * @param outputTable
	 */
	public void compareOperationTables(String tableToSubstract, String outputTable) {
		
		// Each aggregated row is reduced by every row in tableToSubstract with the same op and id,
		// e.g. count 10 minus 3 gives 7; rows with no match keep their count.
		ArrayList<int[]> records1 = manager.getRecords(__TABLE_AGGREGATED);
		ArrayList<int[]> records2 = manager.getRecords(tableToSubstract);
		
		for (int k = 0; k < records1.size(); k++) {
			int[] rec1 = records1.get(k);
			
			for (int[] rec2 : records2) {
				
				if (rec1[0] == rec2[0] && rec1[1] == rec2[1]) {
					rec1[2] = rec1[2] - rec2[2];
				}
			}
		}
		
		// The output table is dropped and rebuilt with the aggregated table's definition, so its
		// earlier rows are replaced, not merged.
		manager.dropTable(outputTable);
		manager.cloneDefinition(__TABLE_AGGREGATED, outputTable);
		manager.insertRecordSet(outputTable, records1);
		
		records1.clear();
		records2.clear();
	}
	
	public int getOperationCountByOperation(int operation) {
		
		return getOperationCountByOperation(operation, 0);
	}
	
	public int getOperationCountByOperation(int operation, int type) {
		
		int result = 0;
		
		String qry = "";
		
		String tableName = __TABLE_AGGREGATED;
		
		// type 0 counts aggregated rows for the op; any other type counts transactional rows,
		// matched on type alone when operation is 0.
		if (type == 0)
			qry = "SELECT count(*),op from " + tableName + " WHERE op = " + operation + " GROUP by op";
		else {
			
			tableName = __TABLE_TRANSACTIONAL;
			if (operation == 0) {
				qry = "SELECT count(*),type from " + tableName + " WHERE type = " + type + " GROUP by type";
			} else {
				qry = "SELECT count(*),op,type from " + tableName + " WHERE op = " + operation + " AND type = " + type + " GROUP BY op,type";
			}
		}
		
		ArrayList<int[]> resultset = manager.executeQuery(qry);
		if (resultset != null && resultset.size() > 0) {
			int[] rec = resultset.get(0);
			result = rec[0];  // Count is returned as first column for all aggregate queries
		}
		
		return result;
	}
	
	public int getAggregatedCount(int operation) {
		
		int result = getAggregatedCount(operation, 0);
		
		return result;
	}
	
	public int getAggregatedCount(int operation, int id) {
		
		int result = 0;
		
		String qry = "SELECT count,op,id from ";
		
		String tableName = __TABLE_AGGREGATED;
		
		qry = "SELECT count,op,id from " + tableName + " WHERE op = " + operation;
		// id > 0 returns that pair's count; otherwise the counts for the op are summed, e.g. rows
		// (5,7,2) and (5,8,3) give 5 for op 5.
		if (id > 0)
			qry += " AND id = " + id;
		else
			qry = "SELECT sum(count),op from " + tableName + " WHERE op = " + operation + " GROUP by op";
		
		ArrayList<int[]> resultset = manager.executeQuery(qry);
		if (resultset != null && resultset.size() > 0) {
			int[] rec = resultset.get(0);
			result = rec[0];  // Count is returned as first column for all aggregate queries
		}
		
		return result;
	}
	
	/**
	 * Counts the transactions of an operation grouped by the given field.
	 * 
	 * @param op
	 * @param fieldToCompare field used for grouping
	 * @param fieldValue
	 * @param id1 filter on id1 when greater than zero
	 * @param id2 filter on id2 when greater than zero
	 * @param countAsRecords return the number of groups instead of the count of the first group
	 * @return
	 */
	public int getTransactionCount(int op, String fieldToCompare, int fieldValue, int id1, int id2, boolean countAsRecords) {
		
		int result = 0;
		
		String qry = "select " + fieldToCompare + ",count(*) from transaction where op = " + op;
		
		if (id1 > 0)
			qry += " AND id1 = " + id1;
		
		if (id2 > 0)
			qry += " AND id2 = " + id2;

		// Grouping on fieldToCompare gives one result row per distinct value of that column.
		qry += " GROUP BY " + fieldToCompare;
		
		ArrayList<int[]> rResult = manager.executeQuery(qry);
		if (rResult != null && rResult.size() > 0) {
			
			// countAsRecords returns the number of distinct values; otherwise the count of the
			// first group, in column 1 because column 0 holds the grouped value.
			if (countAsRecords) {
				result = rResult.size();
			} else {
				result = rResult.get(0)[1];
			}

		}
		
		return result;
	}
	
	/**
	 * 
	 * @param op
	 * @param type
	 * @param havingClause
	 * @return
	 */
	public int getTransactionRecordCountByOperation(int op, int type, String havingClause) {
		
		String qry = "select id1,count(*) from transaction where op = " + op;
		if (type > 0)
			qry += " AND type = " + type;
		
		qry += " GROUP BY id1";
		
		// A blank or null clause adds no HAVING; a clause such as "count(*) > 2" keeps only the
		// id1 values seen more than twice.
		if (havingClause != null && !"".equals(havingClause.trim()))
			qry += " HAVING " + havingClause;
		
		ArrayList<int[]> rResult = manager.executeQuery(qry);
		
		return rResult.size();
	}
	
	public int getTransactionRecordCountByIdItem(int op, int id1, String havingClause) {
		
		return getTransactionRecordCountByIdItem(op, 0, id1, havingClause);
	}
	
	/**
	 * 
	 * @param op
	 * @param type
	 * @param id1
	 * @param havingClause
	 * @return
	 */
	public int getTransactionRecordCountByIdItem(int op, int type, int id1, String havingClause) {
		
		// Returns the number of distinct id2 values among matching rows, optionally limited by the
		// HAVING clause.
		String qry = "select id2,count(*) from transaction where op = " + op;
		
		
		if (id1 > 0)
			qry += " AND id1 = " + id1;
		
		if (type > 0)
			qry += " AND type = " + type;
		
		qry += " GROUP BY id2";
		
		if (havingClause != null && !"".equals(havingClause.trim()))
			qry += " HAVING " + havingClause;
		
		ArrayList<int[]> rResult = manager.executeQuery(qry);
		
		return rResult.size();
	}
}
