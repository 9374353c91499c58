// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api;

import java.util.Map;

public interface IConnection {
	IClient getClient();

	String getRemoteAddress();

	Map<String, Object> getConnectParams();

	/** Closes the connection; the application's disconnect runs for it. */
	void close();
}
