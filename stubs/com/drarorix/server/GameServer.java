// Stand-in for the game's server and the payment app's update server: plain HTTP on 127.0.0.1
// at the port that AndroidManifest.xml and strings.xml name.
// Run alone: java -cp target/classes com.drarorix.server.GameServer [payment.apk version]
package com.drarorix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
	public final static int PORT = 18080;
	private final HttpServer mServer;
	private File mPayment = null;
	private int mPaymentVersion = 0;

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
		// the payment app asks for an update: ...&version=N
		mServer.createContext("/payment/update", exchange -> {
			String answer = "{\"update\":false}";
			if (mPayment != null && Integer.parseInt(query(exchange).get("version")) < mPaymentVersion) {
				answer = "{\"update\":true,\"url\":\"" + paymentUrl() + "\",\"md5sum\":\"" + md5(mPayment) + "\"}";
			}
			send(exchange, 200, answer.getBytes("UTF-8"));
		});
		mServer.createContext("/payment/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/payment/".length());
			if (mPayment != null && mPayment.getName().equals(name)) {
				send(exchange, 200, Files.readAllBytes(mPayment.toPath()));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
	}

	// serve this file as the payment app at this version
	public void servePayment(File payment, int version) {
		mPayment = payment;
		mPaymentVersion = version;
	}

	public String paymentUrl() {
		return "http://127.0.0.1:" + PORT + "/payment/" + mPayment.getName();
	}

	static String md5(File file) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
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
		GameServer server = new GameServer();
		if (args.length == 2) {
			server.servePayment(new File(args[0]), Integer.parseInt(args[1]));
		}
		server.start();
	}
}
