/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1 that
 * answers each call the app makes from its own in-memory state, in the shapes the app parses.
 * Port: system property "stub.port" (default 8089). Start: StubServer.main or new StubServer(port).start().
 * Each group of endpoints registers its routes in a class beside this one (see register()).
 */
package com.zenromex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

	/** One incoming call: the path segments after the route's own path, and the body. */
	public static class Request {
		public final List<String> args;
		public final String body;

		Request(List<String> args, String body) {
			this.args = args;
			this.body = body;
		}

		public String arg(int i) {
			return i < args.size() ? args.get(i) : null;
		}

		/** The body as JSON; an empty body gives an empty object. */
		public JSONObject json() {
			try {
				return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
			} catch (Exception e) {
				throw new IllegalArgumentException("body is not JSON: " + body);
			}
		}
	}

	public interface Route {
		/** Returns the reply body: a String as is, anything else through toString(). */
		Object answer(Request request) throws Exception;
	}

	private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	private final HttpServer http;
	public final Store store = new Store();

	public StubServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		store.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		register();
	}

	/** Every endpoint group adds its routes here. */
	private void register() {
		StartApi.register(this);
		LoginApi.register(this);
		CityApi.register(this);
		AddressApi.register(this);
		CatalogueApi.register(this);
		OrderCreateApi.register(this);
		CommonApi.register(this);
		OrderApi.register(this);
		MonthApi.register(this);
		CouponApi.register(this);
		PayApi.register(this);
	}

	/** Adds a route under its path, with no leading or trailing slash. */
	public void route(String path, Route route) {
		routes.put(path, route);
	}

	/** The path each interface key answers at, relative to the base address. */
	public static String pathOf(String interfaceKey) {
		return "api/" + interfaceKey;
	}

	public String base() {
		return store.base;
	}

	public StubServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) {
		String reply;
		int status = 200;
		try {
			String raw = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
			String path = URLDecoder.decode(raw, "UTF-8").replaceAll("^/|/$", "");
			String body = read(ex.getRequestBody());
			Route route = null;
			String matched = null;
			for (String p : routes.keySet()) {
				if ((path.equals(p) || path.startsWith(p + "/")) && (matched == null || p.length() > matched.length())) {
					matched = p;
					route = routes.get(p);
				}
			}
			if (route == null) {
				status = 404;
				reply = "no such path: " + path;
			} else {
				List<String> args = new ArrayList<String>();
				for (String s : path.substring(matched.length()).split("/")) {
					if (!s.isEmpty())
						args.add(s);
				}
				Object out;
				synchronized (store) {
					out = route.answer(new Request(args, body));
				}
				if (out instanceof byte[]) {
					send(ex, 200, (byte[]) out, "application/octet-stream");
					return;
				}
				reply = String.valueOf(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = String.valueOf(e);
		}
		String type = reply.startsWith("<") ? "text/html" : "text/plain";
		send(ex, status, reply.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
	}

	private static void send(HttpExchange ex, int status, byte[] bytes, String type) {
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, bytes.length);
			OutputStream os = ex.getResponseBody();
			os.write(bytes);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The reply envelope every screen parses. */
	public static String envelope(boolean ok, Object returnObject, String returnString) {
		JSONObject o = new JSONObject();
		try {
			o.put("IsSuccess", ok ? "true" : "false");
			o.put("ReturnObject", returnObject == null ? JSONObject.NULL : returnObject);
			o.put("ReturnString", returnString == null ? "" : returnString);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	public static String ok(Object returnObject) {
		return envelope(true, returnObject, "");
	}

	public static String fail(String why) {
		return envelope(false, null, why);
	}

	public static JSONArray array(List<?> items) {
		JSONArray a = new JSONArray();
		for (Object o : items)
			a.put(o);
		return a;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("stub.port", "8089"));
		StubServer s = new StubServer(port).start();
		System.out.println("stub server at " + s.base());
	}
}
