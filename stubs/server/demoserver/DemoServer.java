/*
 * Replacement for the app's server, which is not to be had: plain HTTP on this machine at the port
 * of the app's base url, serving the app definition and images of the data folder beside it, and
 * device registration, login, logout, promo, Facebook token and mailing-list calls from its state.
 */
package demoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DemoServer {

	public static final File DATA = new File("stubs/server/data");

	public final JSONObject definition;
	private final JSONObject users;
	public final Map<String, String> devices = new HashMap<>();
	public final Map<String, String> signedIn = new HashMap<>();
	public final List<String> mailingList = new ArrayList<>();
	private final Map<String, JSONObject> facebookProfiles = new HashMap<>();
	private final HttpServer server;

	public DemoServer(String baseUrl) throws Exception {
		definition = new JSONObject(read("app.json"));
		users = new JSONObject(read("users.json"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
	}

	private synchronized void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<>();
		for(String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			if(pair.length == 2) form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
		}
		
		JSONObject answer = new JSONObject();
		if(path.startsWith("/images/") && !path.contains("..") && new File(DATA, path).isFile()) {
			reply(exchange, 200, "image/png", Files.readAllBytes(new File(DATA, path).toPath()));
			return;
		} else if(path.startsWith("/api/app/")) {
			answer = definition;
		} else if(path.startsWith("/api/device/")) {
			devices.putIfAbsent(form.get("device"), String.valueOf(devices.size() + 1));
			answer.put("id", devices.get(form.get("device")));
		} else if(path.startsWith("/api/login/")) {
			JSONObject user = users.optJSONObject(String.valueOf(form.get("username")));
			if(user == null || !user.getString("password").equals(form.get("password"))) {
				reply(exchange, 401, "application/json", "{\"error\":\"wrong username or password\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			signedIn.put(form.get("id"), form.get("username"));
			answer.put("user_profile", user.getJSONObject("profile"));
		} else if(path.startsWith("/api/logout/")) {
			answer.put("logged_out", signedIn.remove(form.get("id")) != null);
		} else if(path.startsWith("/api/promo/")) {
			answer.put("message", definition.optString("promo"));
		} else if(path.startsWith("/api/facebook/") && form.containsKey("token")) {
			if(!facebookProfiles.containsKey(form.get("token"))) {
				facebookProfiles.put(form.get("token"), new JSONObject().put("name", "Facebook user " + (facebookProfiles.size() + 1)));
			}
			answer.put("user_profile", facebookProfiles.get(form.get("token")));
		} else if(path.equals("/api/mailing_list") && form.containsKey("email")) {
			mailingList.add(form.get("email"));
			answer.put("registered", form.get("email"));
		} else {
			reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
