/*
 * Tests how NotificationManager routes events. Observers can be registered by type and subtype
 * (with "*" as a wildcard), by type alone, or by sender, and each matching observer gets an event
 * once even when several of its registrations match. Removal stops delivery, and sendEvent keeps
 * delivering while another thread registers. Every observer built by observer() appends a
 * "name:type/subType/sender/payload" line to the shared received list. Each test clears that list
 * between sends and compares it sorted, so the order of delivery does not matter.
 */
package com.aldemex.communications.notifications;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NotificationManagerTest {

	/**
	 * JUnit 4 builds a new test instance for each test method, so this list starts empty in every
	 * test.
	 */
	final List<String> received = new ArrayList<String>();

	NotificationObserver observer(final String name) {
		return new NotificationObserver() {
			public void notify(String type, String subType, String sender, Object payload) {
				received.add(name + ":" + type + "/" + subType + "/" + sender + "/" + payload);
			}
		};
	}

	@Test
	public void eventsReachObserversByTypeSubtypeAndSenderOnce() {
		NotificationManager bus = new NotificationManager();
		NotificationObserver all = observer("all");
		NotificationObserver credit = observer("credit");
		NotificationObserver update = observer("update");
		NotificationObserver fromFacade = observer("facade");
		bus.addObserverByName("*", "*", all);
		bus.addObserverByType("credit", credit);
		bus.addObserverByName("credit", "update", update);
		bus.addObserverBySender("facade", fromFacade);
		// credit is now registered both by type and by sender, yet the expected output below holds
		// a single credit line, so an observer matched twice is notified once.
		bus.addObserverBySender("facade", credit);

		bus.sendEvent("credit", "update", "facade", "5");
		assertEquals("[all:credit/update/facade/5, credit:credit/update/facade/5, facade:credit/update/facade/5, update:credit/update/facade/5]",
				sorted());
		received.clear();
		bus.sendEvent("alert", "new", "server", null);
		assertEquals("[all:alert/new/server/null]", sorted());
		received.clear();
		// Although fromFacade and credit are registered for sender "facade", an event with a null
		// type is expected to reach nobody, not even the "*" observer.
		bus.sendEvent(null, "new", "facade", null);
		assertEquals(0, received.size());
	}

	@Test
	public void removedObserversGetNoMoreEvents() {
		NotificationManager bus = new NotificationManager();
		NotificationObserver credit = observer("credit");
		NotificationObserver update = observer("update");
		bus.addObserverByType("credit", credit);
		bus.addObserverByName("credit", "update", update);
		// credit now has two registrations, one by type and one by type and subtype, while update
		// has only the one removed next.
		bus.addObserverByName("credit", "update", credit);

		bus.removeObserverByEvent("credit", "update", update);
		bus.sendEvent("credit", "update", "x", null);
		assertEquals("[credit:credit/update/x/null]", sorted());
		received.clear();
		// After this removal with subtype "*", no line is expected, so both of credit's
		// registrations, by type and by type and subtype, are gone.
		bus.removeObserverByEvent("credit", "*", credit);
		bus.sendEvent("credit", "update", "x", null);
		assertEquals(0, received.size());
		bus.addObserverByType("credit", credit);
		// A null subtype is expected to remove the registration made by type alone.
		bus.removeObserverByEvent("credit", null, credit);
		bus.sendEvent("credit", "update", "x", null);
		assertEquals(0, received.size());

		NotificationObserver shop = observer("shop");
		bus.addObserverBySender("shop", shop);
		bus.removeObserverBySender(shop);
		bus.sendEvent("credit", "update", "shop", null);
		assertEquals(0, received.size());
	}

	@Test
	public void eventsAreDeliveredWhileAnotherThreadRegisters() throws Exception {
		final NotificationManager bus = new NotificationManager();
		bus.addObserverByType("credit", observer("credit"));
		Thread registering = new Thread() {
			public void run() {
				for (int i = 0; i < 20000; i++)
					bus.addObserverByType("type" + i, observer("other"));
			}
		};
		registering.start();
		int sent = 0;
		// Each send matches only the "credit" observer, because the registering thread's observers
		// are all for other types. Each send therefore adds exactly one line, and sent must equal
		// the size of received once the thread ends.
		while (registering.isAlive()) {
			bus.sendEvent("credit", "update", "x", null);
			sent++;
		}
		registering.join();
		assertEquals(sent, received.size());
	}

	/**
	 * Sorts a copy, so received keeps its delivery order and the assertions do not depend on it.
	 */
	String sorted() {
		List<String> copy = new ArrayList<String>(received);
		Collections.sort(copy);
		return copy.toString();
	}
}
