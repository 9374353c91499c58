// Stand-in for the media server that hosts the application (the real one is not to be had).
package org.renraren.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renraren.server.api.so.ISharedObject;

/** A shared object: messages on it are printed, and attribute changes once a client has opened it. */
public class SharedObject implements ISharedObject {
	private final String name;
	private final Scope scope;
	private final Map<String, Object> data = new LinkedHashMap<String, Object>();
	public boolean opened;

	public SharedObject(String name, Scope scope) {
		this.name = name;
		this.scope = scope;
	}

	public synchronized boolean setAttribute(String key, Object value) {
		data.put(key, value);
		changed(key, value);
		return true;
	}

	public synchronized boolean hasAttribute(String key) {
		return data.containsKey(key);
	}

	public synchronized boolean removeAttribute(String key) {
		if (!data.containsKey(key)) {
			return false;
		}
		data.remove(key);
		changed(key, null);
		return true;
	}

	public synchronized void removeAttributes() {
		data.clear();
	}

	public synchronized boolean clear() {
		removeAttributes();
		return true;
	}

	public synchronized Map<String, Object> getData() {
		return new HashMap<String, Object>(data);
	}

	public void sendMessage(String handler, List<?> arguments) {
		scope.print("so " + name + " <- " + handler + " " + Scope.show(arguments));
	}

	private void changed(String key, Object value) {
		if (opened) {
			scope.print("so " + name + " " + key + "=" + Scope.show(value));
		}
	}
}
