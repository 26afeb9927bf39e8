/*
 * Builds a bundle of three items with SimpleMessageBuilder and parses it back with
 * SimpleMessageParser. Items are joined with '>', and within an item the command, sequence id and
 * fields are joined with '|'; separators inside a field are escaped on build and restored on
 * parse.
 */
package com.aldemex.communications.message;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class SimpleMessageTest {

	@Test
	public void bundleWithSeparatorsInFieldsParsesBack() {
		ProtocolMessageItem first = new ProtocolMessageItem("EV", "1");
		first.appendField("a>b|c");
		first.appendField(-5);
		ProtocolMessageItem second = new ProtocolMessageItem("EC", "2");
		ProtocolMessageItem third = new ProtocolMessageItem("ASD", "3");
		third.appendField(7);
		third.appendField("");

		String wire = new SimpleMessageBuilder().buildMessage(new ProtocolMessageItem[] { first, second, third });
		// In "a>b|c", '>' becomes @L1@ and '|' becomes @L2@; an item without fields has no
		// trailing '|', and the empty last field leaves a final '|'.
		assertEquals("EV|1|a@L1@b@L2@c|-5>EC|2>ASD|3|7|", wire);

		Vector<ProtocolMessageItem> items = new SimpleMessageParser().parseBundle(wire);
		assertEquals(3, items.size());
		assertEquals("EV", items.get(0).command);
		assertEquals("1", items.get(0).seqId);
		assertEquals("a>b|c", items.get(0).payload.get(0));
		// The numeric field comes back as the string "-5".
		assertEquals("-5", items.get(0).payload.get(1));
		assertEquals("EC", items.get(1).command);
		assertEquals(0, items.get(1).payload.size());
		// a trailing empty field stays
		assertEquals(2, items.get(2).payload.size());
		assertEquals("", items.get(2).payload.get(1));
	}
}
