/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver, on this machine's loopback address. It does the two things the app asks
 * of it: POST /set_application_info records the device (keyed by device_id, with its push token
 * and details) and answers in the result/data JSON the app reads, naming the ad image when its
 * files folder holds one (a file named ad.*); any other GET serves that file from the folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppServer {
	private final HttpServer server;
	private final File folder;
	private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();

	/** Listens on the loopback address at port, serving files from folder. */
	public AppServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/set_application_info", this::setApplicationInfo);
		server.createContext("/", this::serveFile);
		server.start();
	}

	/** Stops once the exchanges in hand are answered, within a second. */
	public void stop() {
		server.stop(1);
	}

	/** What was recorded: each device_id with the form fields of its last registration. */
	public synchronized Map<String, Map<String, String>> devices() {
		return new LinkedHashMap<>(devices);
	}

	private void setApplicationInfo(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		JSONObject answer = new JSONObject();
		JSONObject result = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			String deviceId = form.get("device_id");
			if (!"POST".equals(exchange.getRequestMethod()) || deviceId == null || deviceId.isEmpty()) {
				result.put("code", 1).put("message", "device_id is required.");
			} else {
				synchronized (this) {
					devices.put(deviceId, form);
				}
				result.put("code", 0).put("message", "OK");
				File[] ads = folder.listFiles((dir, name) -> name.startsWith("ad."));
				if (ads != null && ads.length > 0) {
					data.put("ad_img_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + ads[0].getName());
				}
			}
			answer.put("result", result).put("data", data);
		} catch (Exception e) {
			throw new IOException(e);
		}
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
