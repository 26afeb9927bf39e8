/*
 * Scans left to right. At each '&' it tries the text up to the next ';' as an entity and, on
 * success, appends the decoded text and skips past the ';'.
 */
package com.aldemex.communications.util;

/**
 * Turns the HTML entities of an escaped text (&lt; &gt; &amp; &quot; &apos; &#39; &#x27; ...)
 * back into their characters.
 */
public class SimpleHtmlEntitiesDecoder {

	public static String unescapeHTML(String source) {
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < source.length()) {
			char c = source.charAt(i);
			int end = (c == '&') ? source.indexOf(';', i) : -1;
			// "a&lt;b" gives "a<b". For "&foo;", decodeEntity returns null, so the '&' is kept and
			// "foo;" is copied as plain text.
			String value = (end > i) ? decodeEntity(source.substring(i + 1, end)) : null;
			if (value != null) {
				result.append(value);
				i = end + 1;
			} else {
				result.append(c);
				i++;
			}
		}
		return result.toString();
	}

	protected static String decodeEntity(String entity) {
		if ("lt".equals(entity)) return "<";
		if ("gt".equals(entity)) return ">";
		if ("amp".equals(entity)) return "&";
		if ("quot".equals(entity)) return "\"";
		if ("apos".equals(entity)) return "'";
		try {
			if (entity.startsWith("#x") || entity.startsWith("#X"))
				return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
			if (entity.startsWith("#"))
				return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
		} catch (Exception e) {
		}
		return null;
	}
}
