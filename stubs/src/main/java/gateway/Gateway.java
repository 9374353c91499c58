// Stand-in for the operator's remote user database (the real gateway is not to be had).
package gateway;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server that answers RemotingClient's calls for any class path: doLogin,
 * modifyPassword and saveChatLog. Users live in memory, seeded as user:password:level.
 */
public class Gateway {
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	private final PrintStream out;
	private final HttpServer server;

	public Gateway(int port, PrintStream out, String... seeds) throws IOException {
		for (String seed : seeds) {
			String[] user = seed.split(":", 3);
			users.put(user[0], new String[] { user[1], user[2] });
		}
		this.out = out;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		Gateway gateway = new Gateway(Integer.parseInt(args[0]), System.out, Arrays.copyOfRange(args, 1, args.length));
		System.out.println("gateway on http://127.0.0.1:" + gateway.port() + "/");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Object answer;
		try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
			String method = (String) in.readObject();
			answer = call(method.substring(method.lastIndexOf('.') + 1), (Object[]) in.readObject());
		} catch (ClassNotFoundException e) {
			answer = null;
		}
		exchange.sendResponseHeaders(200, 0);
		try (ObjectOutputStream response = new ObjectOutputStream(exchange.getResponseBody())) {
			response.writeObject(answer);
		}
	}

	private synchronized Object call(String method, Object[] args) {
		if (method.equals("doLogin")) {
			String[] user = users.get((String) args[0]);
			if (Boolean.TRUE.equals(args[2])) {
				if (user != null) {
					return null;
				}
				users.put((String) args[0], new String[] { (String) args[1], "member" });
				return "member";
			}
			if (args[1] == null) {
				return user == null ? "guest" : null;
			}
			return user != null && user[0].equals(args[1]) ? user[1] : null;
		}
		if (method.equals("modifyPassword")) {
			String[] user = users.get((String) args[0]);
			if (user == null || !user[0].equals(args[1])) {
				return false;
			}
			user[0] = (String) args[2];
			return true;
		}
		if (method.equals("saveChatLog")) {
			out.println("saveChatLog " + Arrays.toString(args));
			return true;
		}
		return null;
	}
}
