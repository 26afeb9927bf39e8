package com.aldemex.communications.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.context.CommunicationsContext;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseStatsManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("/tmp"));

	@Test
	public void recordsAndTransactionsAreCountedBack() {
		// a facade on the plain context, whose files live in /tmp/<device id>; its endpoint is never called
		ConnectivityFacade facade = new ConnectivityFacade(new CommunicationsContext("APP", tmp.getRoot().getName()), "http://127.0.0.1:9");
		BaseStatsManager stats = facade.getBaseStatsManager();

		int openFiles = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 30; i++)
			stats.addRecord(5, 7, 2);
		stats.addRecord(5, 8, 3);
		stats.addRecord(6, 7, 1);
		// each addRecord updates the table in place; none may leave its file open
		assertTrue(new File("/proc/self/fd").list().length - openFiles < 10);

		assertEquals(60, stats.getAggregatedCount(5, 7));
		assertEquals(63, stats.getAggregatedCount(5));
		assertEquals(2, stats.getOperationCountByOperation(5));

		stats.addTransaction(1, 2, 100, 7);
		stats.addTransaction(1, 2, 100, 8);
		stats.addTransaction(1, 3, 101, 7);
		stats.addTransaction(4, 2, 100, 7);
		assertEquals(2, stats.getTransactionCount(1, "id1", 0, 0, 0, false));
		assertEquals(2, stats.getTransactionCount(1, "id1", 0, 0, 0, true));
		assertEquals(1, stats.getTransactionRecordCountByOperation(1, 0, "count(*) > 1"));
		assertEquals(2, stats.getTransactionRecordCountByIdItem(1, 100, null));
		// counts by type come from the transactions, the only table with a type
		assertEquals(2, stats.getOperationCountByOperation(1, 2));
		assertEquals(3, stats.getOperationCountByOperation(0, 2));
	}
}
