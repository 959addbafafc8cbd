// Stand-in for the game's server: plain HTTP on 127.0.0.1 at the port that AndroidManifest.xml
// and strings.xml name. Run alone: java -cp target/classes com.drarorix.server.GameServer
package com.drarorix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
	public final static int PORT = 18080;
	private final HttpServer mServer;

	public GameServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		// the launcher tells of a pay: action=A1014&strUsername=..&iPrice=..&sSerialNum=..
		mServer.createContext("/tell", exchange -> {
			Map<String, String> query = query(exchange);
			boolean given = true;
			for (String key : new String[] {"strUsername", "iPrice", "sSerialNum"}) {
				given &= query.get(key) != null && !query.get(key).isEmpty();
			}
			send(exchange, 200, ("{\"iRet\":\"" + (given ? "0" : "1") + "\"}").getBytes("UTF-8"));
		});
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		new GameServer().start();
	}
}
