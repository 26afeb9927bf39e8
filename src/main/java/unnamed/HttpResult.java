/*
 * Holds an HTTP reply as a status code and a body text, both public and mutable.
 */
package unnamed;

public class HttpResult {
	public int statusCode;
	public String body;
}
