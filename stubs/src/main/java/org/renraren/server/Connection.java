// Stand-in for the media server that hosts the application (the real one is not to be had).
package org.renraren.server;

import java.util.HashMap;
import java.util.Map;

import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.Red5;
import org.renraren.server.api.service.IServiceCapableConnection;

/** A client's connection, which is also its client; calls made on it are printed under its name. */
public class Connection implements IServiceCapableConnection, IClient {
	public final String name;
	private final String id;
	private final Scope scope;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, Object> params = new HashMap<String, Object>();
	public boolean closed;

	public Connection(String name, String id, Scope scope) {
		this.name = name;
		this.id = id;
		this.scope = scope;
		params.put("swfUrl", "console");
	}

	public IClient getClient() {
		return this;
	}

	public String getRemoteAddress() {
		return "127.0.0.1";
	}

	public Map<String, Object> getConnectParams() {
		return params;
	}

	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		scope.print(name + " closed");
		Red5.setConnectionLocal(this);
		scope.app.disconnect(this, scope);
	}

	public void invoke(String method, Object[] args) {
		scope.print(name + " <- " + method + " " + Scope.show(args));
	}

	public String getId() {
		return id;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public boolean setAttribute(String key, Object value) {
		attributes.put(key, value);
		return true;
	}
}
