// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api.service;

import org.renraren.server.api.IConnection;

public interface IServiceCapableConnection extends IConnection {
	/** Calls a method on the client. */
	void invoke(String method, Object[] params);
}
