// Stand-in for the media server that hosts the application (the real one is not to be had).
package org.renraren.server;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.api.IScope;
import org.renraren.server.api.so.ISharedObject;
import org.renraren.server.api.so.ISharedObjectService;
import org.renraren.server.api.stream.IBroadcastStream;

/** The application's scope: its web-app folder, its shared objects and its published streams. */
public class Scope implements IScope, ISharedObjectService {
	public final File webapp;
	public final PrintStream out;
	public ApplicationAdapter app;
	public final Map<String, SharedObject> sharedObjects = new HashMap<String, SharedObject>();
	public final Map<String, IBroadcastStream> streams = new HashMap<String, IBroadcastStream>();

	public Scope(File webapp, PrintStream out) {
		webapp.mkdirs();
		this.webapp = webapp;
		this.out = out;
	}

	public org.springframework.core.io.Resource getResource(String path) {
		return new org.springframework.core.io.FileSystemResource(new File(webapp, path));
	}

	public synchronized ISharedObject getSharedObject(IScope scope, String name, boolean persistent) {
		SharedObject so = sharedObjects.get(name);
		if (so == null) {
			so = new SharedObject(name, this);
			sharedObjects.put(name, so);
		}
		return so;
	}

	public synchronized boolean hasSharedObject(IScope scope, String name) {
		return sharedObjects.containsKey(name);
	}

	/** One line of what the server sends, as the console shows it. */
	public void print(String line) {
		out.println(line);
	}

	/** A value as the console shows it: objects without their own toString show their public fields. */
	public static String show(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Map) {
			StringBuilder text = new StringBuilder("{");
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> entry = it.next();
				text.append(entry.getKey()).append('=').append(show(entry.getValue())).append(it.hasNext() ? ", " : "");
			}
			return text.append('}').toString();
		}
		if (value instanceof Collection) {
			value = ((Collection<?>) value).toArray();
		}
		if (value.getClass().isArray()) {
			StringBuilder text = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(value); i++) {
				text.append(i > 0 ? ", " : "").append(show(Array.get(value, i)));
			}
			return text.append(']').toString();
		}
		try {
			if (value.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
				return value.toString();
			}
			Map<String, Object> fields = new java.util.LinkedHashMap<String, Object>();
			for (Field field : value.getClass().getFields()) {
				fields.put(field.getName(), field.get(value));
			}
			return show(fields);
		} catch (ReflectiveOperationException e) {
			return value.toString();
		}
	}
}
