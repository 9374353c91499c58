// Stand-in for the media server's API (the real one is not to be had): only what the chat server calls.
package org.renraren.server.adapter;

import org.renraren.server.Scope;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.IScope;
import org.renraren.server.api.stream.IBroadcastStream;

public class ApplicationAdapter {
	/** Thrown by rejectClient; the host reports the reason to the client. */
	public static class ClientRejectedException extends RuntimeException {
		public final Object reason;

		public ClientRejectedException(Object reason) {
			super(String.valueOf(reason));
			this.reason = reason;
		}
	}

	public boolean appStart(IScope app) {
		return true;
	}

	public boolean connect(IConnection conn, IScope scope, Object[] params) {
		return true;
	}

	public void disconnect(IConnection conn, IScope scope) {
	}

	public void rejectClient(Object reason) {
		throw new ClientRejectedException(reason);
	}

	/** The host keeps no idle connections, so these periods change nothing here. */
	public void setGhostConnsCleanupPeriod(int seconds) {
	}

	public void setClientTTL(int seconds) {
	}

	/** The stream published under that name, or null. */
	public IBroadcastStream getBroadcastStream(IScope scope, String name) {
		return ((Scope) scope).streams.get(name);
	}
}
