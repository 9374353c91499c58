// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api;

public final class Red5 {
	private static final ThreadLocal<IConnection> local = new ThreadLocal<IConnection>();

	/** The connection of the call in progress. */
	public static IConnection getConnectionLocal() {
		return local.get();
	}

	public static void setConnectionLocal(IConnection conn) {
		local.set(conn);
	}
}
