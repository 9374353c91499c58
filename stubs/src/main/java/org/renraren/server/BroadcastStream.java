// Stand-in for the media server that hosts the application (the real one is not to be had).
package org.renraren.server;

import org.renraren.server.api.stream.IBroadcastStream;
import org.renraren.server.api.stream.IStreamAwareScopeHandler;

/** A stream a client publishes; stopping it ends the broadcast. */
public class BroadcastStream implements IBroadcastStream {
	private final String name;
	private final Scope scope;

	public BroadcastStream(String name, Scope scope) {
		this.name = name;
		this.scope = scope;
	}

	public String getPublishedName() {
		return name;
	}

	public void stop() {
		if (scope.streams.remove(name) == this && scope.app instanceof IStreamAwareScopeHandler) {
			((IStreamAwareScopeHandler) scope.app).streamBroadcastClose(this);
		}
	}
}
