/*
 * Tests the MicroLang scripting language: facade-run scripts that call built-in string, array,
 * file, database, credit and messaging functions, a table of small programs checked by the
 * variables they leave behind, a failing program's result code, and the tokenizer. Scripts are
 * brace-enclosed blocks, and the tests expect executeScript to return the value of the last
 * expression. The facade points at a local server that queues each request body, so messages sent
 * from a script can be inspected.
 */
package com.aldemex.communications.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.context.CommunicationsContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MicroLangTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("/tmp"));

	HttpServer server;
	BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
	CommunicationsContext ctx;
	ConnectivityFacade facade;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request body is queued as text and answered with 200 and no response body.
		server.createContext("/", ex -> {
			bodies.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		// the plain context keeps its files in /tmp/<device id>
		ctx = new CommunicationsContext("APP", tmp.getRoot().getName());
		facade = new ConnectivityFacade(ctx, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void scriptUsesBaseModuleAndFacadeFunctions() {
		// The script writes a module file, imports it, and can then call the function twice
		// defined there.
		Object result = facade.executeScript("{"
				+ " file_set_contents('lib/util.mm', '{ function twice(n) { return n * 2; } }');"
				+ " import('lib/util.mm');"
				+ " total = 0; i = 0;"
				+ " while (i < 4) { total = total + twice(i); i++; }"
				+ " names = array(); array_push(names, upcase('ab') + '-' + substring('xyz', 1));"
				+ " if (array_count(names) == 1) { label = array_get(names, 0); } else { label = 'none'; }"
				+ " wb_setCredit(10); wb_addCredit(total);"
				+ " db_create_table('scores', 'id,points', 'int,int');"
				+ " db_insert('scores', 1, wb_getCredit()); db_insert('scores', 2, 5);"
				+ " rows = db_query('SELECT points FROM scores WHERE id = 1');"
				+ " label + ':' + db_field_get(db_record_get(rows, 0), 0) + ':' + db_record_count(rows);"
				+ " }");

		// The loop adds twice(0..3) = 0+2+4+6 = 12, credit becomes 10+12 = 22 and is stored for id
		// 1, and the query returns that one row, giving "AB-yz:22:1".
		assertEquals("AB-yz:22:1", result);
		// Credit set inside the script is visible through the facade afterwards.
		assertEquals(22, facade.getCredit());
	}

	@Test
	public void fileFunctionsWorkThroughFileUtilsAndQueuedMessageIsSent() throws Exception {
		Object result = facade.executeScript("{"
				+ " file_mkdir('notes'); file_set_contents('notes/a.txt', 'one');"
				+ " file_append('notes/a.txt', '+two'); file_touch('notes/b.txt');"
				+ " text = file_get_contents('notes/a.txt'); n = array_count(file_dir_contents('notes'));"
				+ " file_delete('notes/b.txt');"
				+ " connection_send_message('ZQ', '7', 'queued'); connection_send_message_sync('XY', '8');"
				+ " text + ':' + n + ':' + file_exists('notes/b.txt') + ':' + file_exists('notes/a.txt');"
				+ " }");

		// file_touch created b.txt, so the folder held 2 files before b.txt was deleted; a.txt
		// holds "one" plus the appended "+two".
		assertEquals("one+two:2:false:true", result);
		String body = bodies.poll(5, java.util.concurrent.TimeUnit.SECONDS);
		// ZQ, its field and XY are expected in one request body, so the queued message goes out
		// together with the synchronous one.
		assertTrue(body, body.contains("ZQ") && body.contains("queued") && body.contains("XY"));
	}

	// Each program is followed by the variables it must set and their values.
	@Test(timeout = 10000)
	public void operatorsStatementsAndCommentsGiveTheRightValues() {
		// Expected values are compared with the string form of getRuntimeVariable; z = 10 - 2*3 -
		// 1 = 3 shows subtraction groups left to right, and q is never assigned yet compares equal
		// to 0; the 10-second timeout stops a loop that never ends.
		String[][] cases = {
				{ "{ x = 1 + 2 * 3; y = (1 + 2 * 3); z = 10 - 2 * 3 - 1; }", "x=7 y=7 z=3" },
				{ "{ a = 5; if (a + 5 > 8) { r = 1; } else { r = 2; } x = a + 5 > 8; }", "r=1 x=true" },
				{ "{ a = 3; if (a*2 > 5) { r = 1; } else { r = 2; } }", "r=1" },
				{ "{ x = 1 < 2 && 3 > 2; y = 1 == 1 || 1 == 2; z = 3 + 1 == 4; }", "x=true y=true z=true" },
				{ "{ x = -5; y = 5 - -3; }", "x=-5 y=8" },
				{ "{ b = false; if (!b) { x = 1; } else { x = 2; } y = 3; }", "x=1 y=3" },
				{ "{ i = 0; do { i = i + 1; } while (i < 3); }", "i=3" },
				{ "{ i = 0; i++; j = 5; j--; k = 0; while (k < 3) { k++; } }", "i=1 j=4 k=3" },
				{ "{ x = 1 /* c */ + 2; /* tail */ }", "x=3" },
				{ "{ x = q == 5; y = q == 0; }", "x=false y=true" },
				{ "{ x = q != 5; y = q != 0; }", "x=true y=false" },
				{ "{ x = -1 + 2; b = false; y = !b && b; if (-2 * 3 < -5) { z = 1; } }", "x=1 y=false z=1" },
		};
		for (String[] c : cases) {
			// A fresh environment per case, so variables from one program cannot leak into the
			// next.
			MicroLangEnvironment env = new MicroLangEnvironment(ctx);
			env.executeProgram(c[0]);
			StringBuilder got = new StringBuilder();
			for (String pair : c[1].split(" ")) {
				String name = pair.substring(0, pair.indexOf('='));
				got.append(got.length() > 0 ? " " : "").append(name).append('=').append(env.getRuntimeVariable(name));
			}
			assertEquals(c[0], c[1], got.toString());
		}
	}

	@Test
	public void failedProgramSetsTheErrorCode() {
		MicroLangRuntime runtime = new MicroLangRuntime(ctx);
		// Multiplying a string by a number fails; the program does not throw but leaves resultCode
		// different from __RESULT_OK.
		runtime.executeProgram("{ x = 'a' * 2; }");
		assertNotEquals(MicroLangRuntime.__RESULT_OK, runtime.resultCode);
	}

	@Test
	public void tokenizerSplitsPunctuationFromNamesAndKnowsFor() {
		MicroLangTokenizer tokenizer = new MicroLangTokenizer();
		// "for" is recognised as a keyword, and ^ separates a and b into two identifiers with a
		// binary operator between them.
		tokenizer.tokenize("for a^b");
		assertEquals(MicroLangTokenizer.__TOKEN_FOR, tokenizer.getToken());
		// getToken returns the current token, nextToken advances and returns the next one, and
		// getYYValue gives the current token's text.
		assertEquals(MicroLangTokenizer.__TOKEN_ID, tokenizer.nextToken());
		assertEquals("a", tokenizer.getYYValue());
		assertEquals(MicroLangTokenizer.__TOKEN_BINARY_OPERATOR, tokenizer.nextToken());
		assertEquals("^", tokenizer.getYYValue());
		assertEquals(MicroLangTokenizer.__TOKEN_ID, tokenizer.nextToken());
	}
}
