/*
 * Replaces the messenger's relay server, which can't be had: a small relay that keeps everything
 * in memory. It gives out user ids, queues each recipient's messages oldest first, hands their
 * headers and bodies back, and keeps the users' push ids, by the paths that WebClient posts to.
 * Start it with `java stubs/relay/RelayServer.java [port]` (port 8080 by default).
 */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelayServer implements HttpHandler {
	
	public static class Queued {
		public final long id, from;
		public final int type;
		public final byte[] body;
		
		Queued(long id, long from, int type, byte[] body) {
			this.id = id;
			this.from = from;
			this.type = type;
			this.body = body;
		}
	}
	
	private HttpServer server;
	private long lastUserId, lastMessageId;
	private final Map<Long, List<Queued>> queues = new HashMap<>();
	private final Map<Long, Set<String>> pushIds = new HashMap<>();
	
	public RelayServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}
	
	public static void main(String[] args) throws IOException {
		RelayServer relay = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("relay listening on http://localhost:" + relay.getPort() + "/");
	}
	
	public int getPort() { return server.getAddress().getPort(); }
	
	public void stop() { server.stop(0); }
	
	public synchronized List<Queued> queue(long userId) {
		return queues.computeIfAbsent(userId, id -> new ArrayList<>());
	}
	
	public synchronized Set<String> pushIds(long userId) {
		return pushIds.computeIfAbsent(userId, id -> new HashSet<>());
	}
	
	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer = answer(path, body);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (answer != null)
				out.write(answer);
		}
	}
	
	private byte[] answer(String[] path, byte[] body) {
		long userId = path.length > 1 && !path[0].equals("register") ? Long.parseLong(path[1]) : 0;
		switch (path[0] + "/" + path.length) {
			case "register/2":
				return ("{\"uid\":" + ++lastUserId + "}").getBytes();
			case "send/4":
				queue(Long.parseLong(path[2])).add(new Queued(++lastMessageId, userId, Integer.parseInt(path[3]), body));
				return new byte[0];
			case "receive/2":
				if (queue(userId).isEmpty())
					return "{\"result\":0}".getBytes();
				Queued oldest = queue(userId).get(0);
				return String.format("{\"result\":1,\"from\":%d,\"messageid\":%d,\"type\":%d}", oldest.from, oldest.id, oldest.type).getBytes();
			case "content/3":
				for (Queued queued : queue(userId))
					if (queued.id == Long.parseLong(path[2]))
						return queued.body;
				return null;
			case "remove/3":
				queue(userId).removeIf(queued -> queued.id == Long.parseLong(path[2]));
				return new byte[0];
			case "register_push/3":
				pushIds(userId).add(path[2]);
				return new byte[0];
			case "unregister_push/3":
				pushIds(userId).remove(path[2]);
				return new byte[0];
			default:
				return null;
		}
	}
}
