// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.api.service;

import org.renraren.server.api.IConnection;

public final class ServiceUtils {
	public static boolean invokeOnConnection(IConnection conn, String method, Object[] params) {
		if (!(conn instanceof IServiceCapableConnection)) {
			return false;
		}
		((IServiceCapableConnection) conn).invoke(method, params);
		return true;
	}
}
