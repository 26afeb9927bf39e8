/*
 * Exercises the file-backed database reached through ConnectivityFacade: table creation, single
 * and batched inserts, a small SQL subset with arithmetic in WHERE, GROUP BY with aggregates and
 * HAVING, scripted updates and an in-memory inner join. A second manager opened over the same
 * folder must see the updated rows, so every change has to be written to disk. The last step feeds
 * an update a text value and checks the process's open descriptors to show the table file is
 * released.
 */
package com.aldemex.communications.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.context.CommunicationsContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("/tmp"));

	// a facade on the plain context, whose files live in /tmp/<device id>; its endpoint is never called
	DatabaseManager open() {
		return new ConnectivityFacade(new CommunicationsContext("APP", tmp.getRoot().getName()), "http://127.0.0.1:9").getDatabaseManager();
	}

	/**
	 * Concatenates Arrays.toString of each row, so rows {1,5} and {2,7} read "[1, 5][2, 7]" and an
	 * empty result gives "".
	 */
	static String rows(ArrayList<int[]> result) {
		StringBuilder sb = new StringBuilder();
		for (int[] r : result)
			sb.append(Arrays.toString(r));
		return sb.toString();
	}

	@Test
	public void tablesQueriesUpdatesAndJoinsAreKeptAcrossARestart() throws Exception {
		DatabaseManager db = open();
		db.createTable("sales", new String[] { "id", "shop", "amount" }, new char[] { 'I', 'I', 'I' });
		db.createTable("shops", new String[] { "shop", "city" }, new char[] { 'I', 'I' });
		int[][] sales = { { 1, 10, 5 }, { 2, 10, 7 }, { 3, 20, 1 }, { 4, 20, 2 }, { 5, 30, 9 } };
		for (int[] s : sales)
			db.insertRecord("sales", s);
		db.insertRecordSet("shops", new ArrayList<int[]>(Arrays.asList(new int[] { 10, 100 }, new int[] { 20, 200 })));

		// amount + 1 > 5 keeps the amounts 5, 7 and 9, which belong to ids 1, 2 and 5.
		assertEquals("[1][2][5]", rows(db.executeQuery("SELECT id FROM sales WHERE amount + 1 > 5")));
		assertEquals("[1, 5][2, 7]", rows(db.executeQuery("SELECT id, amount FROM sales WHERE shop = 10")));
		// Shop 10 sums 5+7=12 over 2 rows, shop 20 sums 1+2=3 and is dropped by HAVING, shop 30
		// has the single row 9.
		assertEquals("[10, 12, 2, 7, 5][30, 9, 1, 9, 9]", rows(db.executeQuery(
				"SELECT shop, sum(amount), count(*), max(amount), min(amount) FROM sales GROUP BY shop HAVING sum(amount) > 5")));

		// Both shop-20 rows match, so the count is 2 and their amounts become 1*10=10 and 2*10=20.
		assertEquals(2, db.updateRecords(db.parseUpdateQuery("sales", "shop = 20 AND id > 0", "$amount = $amount * 10;")));
		ArrayList<int[]> shop20 = db.executeQuery("SELECT shop,amount FROM sales WHERE shop = 20");
		// Column 0 is matched on both sides and the shops row is appended after each sales row,
		// giving [20, 10, 200].
		assertEquals("[20, 10, 200][20, 20, 200]", rows(db.innerJoin(shop20, db.getRecords("shops"), 0, 0)));

		DatabaseManager again = open();
		assertEquals("[1, 10, 5][2, 10, 7][3, 20, 10][4, 20, 20][5, 30, 9]", rows(again.getRecords("sales")));
		// The reopened manager groups the two updated rows: sum 10+20=30 and average 30/2=15.
		assertEquals("[20, 30, 15]", rows(again.executeQuery("SELECT shop, sum(amount), avg(amount) FROM sales WHERE shop = 20 GROUP BY shop")));

		// a text value cannot be stored: the update stops and the table file is closed
		assertEquals(0, again.updateRecords(again.parseUpdateQuery("sales", "id = 1", "$amount = 'ten';")));
		File table = new File(tmp.getRoot(), "db/sales.dbf");
		// Each entry under /proc/self/fd is a link to a file this process holds open; none may
		// resolve to the table file.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(table.getCanonicalPath().equals(fd.getCanonicalPath()));
	}
}
