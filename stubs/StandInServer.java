/*
 * A stand-in for the deployment-orchestration server's REST API, for tests and tries only: the
 * real server deploys to other machines and is not rebuilt here. It is an HTTP server on the JDK's
 * com.sun.net.httpserver that keeps everything in memory, starts empty and answers JSON on any
 * path: POST adds to the collection at the path, GET reads, PUT merges, DELETE removes. A commit
 * adds a release, and a deployment must name the latest one.
 *
 * Start it after the build: java -cp target/oneopsplus.jar stubs/StandInServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	/** Every object under each path it is found at: PATH/<name> and PATH/<id>. */
	private static final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
	/** The objects of each collection path, in the order they were added. */
	private static final Map<String, List<JSONObject>> collections = new HashMap<String, List<JSONObject>>();
	private static long lastId = 0;

	/** A JSONObject that writes its keys in the order they were first set. */
	private static class Ordered extends JSONObject {
		private final Set<String> order = new LinkedHashSet<String>();

		@Override
		public JSONObject put(String key, Object value) throws JSONException {
			order.add(key);
			return super.put(key, value);
		}

		@Override
		public Iterator keys() {
			return order.iterator();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		System.out.println("Stand-in API server listening on port " + port);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		String parent = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		try {
			if (auth == null || !auth.startsWith("Basic ")) {
				respond(exchange, 401, error("Basic authorization is needed"));
				return;
			}
			JSONObject body = null;
			if ("POST".equals(method) || "PUT".equals(method)) {
				try {
					body = unwrap(new JSONObject(read(exchange.getRequestBody())));
				} catch (JSONException e) {
					respond(exchange, 400, error("The body is not JSON: " + e.getMessage()));
					return;
				}
			}
			JSONObject found = objects.get(path);
			if ("GET".equals(method)) {
				respond(exchange, 200, found != null ? found : new JSONArray(collections.getOrDefault(path, new ArrayList<JSONObject>())));
			} else if ("DELETE".equals(method)) {
				if (found == null) {
					respond(exchange, 404, error("Nothing at " + path));
					return;
				}
				objects.values().removeIf(o -> o == found);
				collections.values().forEach(list -> list.remove(found));
				respond(exchange, 200, found);
			} else if ("PUT".equals(method)) {
				JSONObject target = found != null ? found : objects.get(parent);
				if (target == null) {
					respond(exchange, 200, add(parent, body, path));
					return;
				}
				copy(body, target);
				respond(exchange, 200, target.put("updated", System.currentTimeMillis()));
			} else if (path.endsWith("/commit")) {
				// /ORG/assemblies/ASSEMBLY/transition/environments/ENV/commit
				String[] parts = path.split("/");
				JSONObject release = new JSONObject().put("releaseId", lastId + 1)
						.put("nsPath", "/" + parts[1] + "/" + parts[3] + "/" + parts[6] + "/bom");
				release = add(parent + "/releases", release, null);
				objects.put(parent + "/releases/bom", release);
				respond(exchange, 200, release);
			} else if (path.endsWith("/deployments")) {
				JSONObject latest = objects.get(parent + "/releases/bom");
				if (latest == null || !String.valueOf(latest.opt("releaseId")).equals(String.valueOf(body.opt("releaseId")))) {
					respond(exchange, 422, error("releaseId is not the latest release of " + parent));
					return;
				}
				respond(exchange, 200, add(path, body, null));
			} else {
				String name = nameOf(body, null);
				if (name != null && objects.containsKey(path + "/" + name)) {
					respond(exchange, 422, error("The name " + name + " is taken in " + path));
					return;
				}
				respond(exchange, 200, add(path, body, null));
			}
		} catch (JSONException e) {
			respond(exchange, 500, error(e.getMessage()));
		}
	}

	/**
	 * Adds an object to the collection: "id" and "ciId", the body's fields, then "created" and
	 * "updated". It is found at collection/id and at path, or else at collection/<its ciName, else
	 * its name, else its id>.
	 */
	private static JSONObject add(String collection, JSONObject body, String path) throws JSONException {
		long id = ++lastId;
		JSONObject object = new Ordered().put("id", id).put("ciId", id);
		copy(body, object);
		long now = System.currentTimeMillis();
		object.put("created", now).put("updated", now);
		collections.computeIfAbsent(collection, key -> new ArrayList<JSONObject>()).add(object);
		objects.put(collection + "/" + id, object);
		if (path == null) {
			path = collection + "/" + nameOf(object, String.valueOf(id));
		}
		objects.put(path, object);
		return object;
	}

	private static String nameOf(JSONObject object, String otherwise) {
		return object.optString("ciName", object.optString("name", otherwise));
	}

	private static void copy(JSONObject from, JSONObject to) throws JSONException {
		Iterator keys = from.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			to.put(key, from.get(key));
		}
	}

	/** A body that is one key around an object, such as {"cms_ci":{...}}, gives that object. */
	private static JSONObject unwrap(JSONObject body) throws JSONException {
		if (body.length() == 1) {
			Object only = body.get((String) body.keys().next());
			if (only instanceof JSONObject) {
				return (JSONObject) only;
			}
		}
		return body;
	}

	private static String error(String message) {
		return "{\"error\":" + JSONObject.quote(message) + "}";
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static void respond(HttpExchange exchange, int status, Object answer) throws IOException {
		byte[] bytes = String.valueOf(answer).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
