/*
 * Stand-in for the JSON-RPC client library's exception (not served by the package registries):
 * any failure of a call, whether of the connection, of HTTP, or an error answered by the server.
 */
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

	public JSONRPCException(String message) {
		super(message);
	}

	public JSONRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
