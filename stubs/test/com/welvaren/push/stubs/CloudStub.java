// Stand-in for the HTTP endpoint http://push.example/cloud.php, which can't be had here:
// it answers getDid with a new appuid, store and log with code 0, and keeps every request.
package com.welvaren.push.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudStub implements Closeable {

	/** Each request's decoded parameters, act among them, in order. */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

	private final AtomicInteger lastAppuid = new AtomicInteger(700000);
	private final HttpServer server;

	public CloudStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/cloud.php", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		requests.add(params);
		String body = "getDid".equals(params.get("act"))
				? "{\"code\":0,\"appuid\":\"" + lastAppuid.incrementAndGet() + "\"}"
				: "{\"code\":0}";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The requests received with this act. */
	public List<Map<String, String>> withAct(String act) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> params : requests) {
			if (act.equals(params.get("act"))) {
				found.add(params);
			}
		}
		return found;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
