// Stand-in for the media server that hosts the application (the real one is not to be had).
package org.renraren.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.adapter.ApplicationAdapter.ClientRejectedException;
import org.renraren.server.api.Red5;
import org.renraren.server.api.stream.IStreamAwareScopeHandler;

/**
 * Loads the application class named by the first argument, starts it with the web-app folder
 * named by the second, then reads one client action a line from standard input (see the README).
 */
public class ConsoleHost {
	/** The actions that name their client second; any other line starts with the client's name. */
	private static final List<String> ACTIONS = Arrays.asList("close", "open", "publish", "unpublish");
	public final ApplicationAdapter app;
	public final Scope scope;
	private final Map<String, Connection> clients = new HashMap<String, Connection>();
	private int nextId = 1;

	public ConsoleHost(String appClass, File webapp, PrintStream out) throws ReflectiveOperationException {
		app = (ApplicationAdapter) Class.forName(appClass).getConstructor().newInstance();
		scope = new Scope(webapp, out);
		scope.app = app;
		app.appStart(scope);
	}

	public static void main(String[] args) throws Exception {
		ConsoleHost host = new ConsoleHost(args[0], new File(args[1]), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			host.run(line);
		}
		System.exit(0);
	}

	/** Runs one client action. */
	public void run(String line) {
		List<String> words = split(line);
		if (words.size() < 2) {
			return;
		}
		String first = words.get(0);
		String name = words.get(1);
		if (first.equals("connect")) {
			connect(name, words.subList(2, words.size()).toArray());
			return;
		}
		Connection conn = clients.get(ACTIONS.contains(first) ? name : first);
		if (conn == null || conn.closed) {
			scope.print(conn == null ? "no client " + line : "closed " + line);
			return;
		}
		Red5.setConnectionLocal(conn);
		try {
			if (first.equals("close")) {
				conn.close();
			} else if (first.equals("open")) {
				SharedObject so = (SharedObject) scope.getSharedObject(scope, words.get(2), false);
				so.opened = true;
				scope.print(name + " open " + words.get(2) + " -> " + Scope.show(so.getData()));
			} else if (first.equals("publish")) {
				BroadcastStream stream = new BroadcastStream(words.get(2), scope);
				scope.streams.put(words.get(2), stream);
				((IStreamAwareScopeHandler) app).streamPublishStart(stream);
				((IStreamAwareScopeHandler) app).streamBroadcastStart(stream);
			} else if (first.equals("unpublish")) {
				scope.streams.get(words.get(2)).stop();
			} else {
				call(conn, name, words.subList(2, words.size()));
			}
		} catch (InvocationTargetException e) {
			fail(first, name, e.getCause());
		} catch (Exception e) {
			fail(first, name, e);
		}
	}

	private void connect(String name, Object[] params) {
		Connection conn = new Connection(name, String.valueOf(nextId++), scope);
		Red5.setConnectionLocal(conn);
		try {
			if (app.connect(conn, scope, params)) {
				clients.put(name, conn);
				scope.print(name + " connected");
			} else {
				scope.print(name + " rejected");
			}
		} catch (ClientRejectedException e) {
			scope.print(name + " rejected " + e.reason);
		} catch (RuntimeException e) {
			fail(name, "connect", e);
		}
	}

	private void call(Connection conn, String method, List<String> args) throws ReflectiveOperationException {
		for (Method m : app.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.size()) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = convert(args.get(i), m.getParameterTypes()[i]);
				}
				scope.print(conn.name + " " + method + " -> " + Scope.show(m.invoke(app, values)));
				return;
			}
		}
		throw new NoSuchMethodException(method + " with " + args.size() + " arguments");
	}

	private void fail(String name, String method, Throwable e) {
		scope.print(name + " " + method + " !! " + e.getClass().getSimpleName() + ": " + e.getMessage());
	}

	/** A word as the parameter's type: k=v,k=v for a Map, true/false, digits, null, text otherwise. */
	private static Object convert(String word, Class<?> type) {
		if (word.equals("null")) {
			return null;
		}
		if (Map.class.isAssignableFrom(type)) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (String pair : word.isEmpty() ? new String[0] : word.split(",")) {
				String[] kv = pair.split("=", 2);
				map.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			return map;
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(word);
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(word);
		}
		return word;
	}

	/** Words split at spaces; double quotes keep spaces. */
	private static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				word = word == null ? new StringBuilder() : word;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (word != null) {
					words.add(word.toString());
				}
				word = null;
			} else {
				word = (word == null ? new StringBuilder() : word).append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}
}
