/*
 * VK stand-in: a small working replacement for VK's API and sign-in page, which can't be had
 * here. Not part of the app. A com.sun.net.httpserver.HttpsServer on 127.0.0.1:443, started
 * in-process; the JVM's hosts file and trust store (see pom.xml) point the app's VK hosts at it.
 * The sign-in page is not rebuilt: the authorize URL issues a token at once.
 */
package vkstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class VkStandIn {

	private static final String UPLOAD_URL = "https://api.vkontakte.ru/upload";
	private static final String SECRET = UUID.randomUUID().toString();
	private static VkStandIn running;

	private final HttpsServer server;
	private final JSONObject account;
	private final long userId;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** Saved wall photos by their attachment id ("photo<owner>_<pid>"): the picture's size and colour. */
	private final Map<String, String> photos = new ConcurrentHashMap<String, String>();
	private final List<String> accepted = new ArrayList<String>();
	private final AtomicInteger nextId = new AtomicInteger(1);

	/** Starts the stand-in, or returns the one that runs already. */
	public static synchronized VkStandIn start() throws Exception {
		if (running == null)
			running = new VkStandIn();
		return running;
	}

	/** Stops the stand-in: requests fail as with no network, until start() is called again. */
	public static synchronized void stop() {
		if (running != null)
			running.server.stop(0);
		running = null;
	}

	private VkStandIn() throws Exception {
		account = new JSONObject(new String(Files.readAllBytes(Paths.get(
				System.getProperty("vk.stub.friends", "stubs/friends.json"))), StandardCharsets.UTF_8));
		userId = account.getLong("user_id");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("vk.stub.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	/** What the stand-in accepted, in order: each wall post and private message, as printed. */
	public synchronized List<String> accepted() {
		return new ArrayList<String>(accepted);
	}

	private synchronized void accept(String line) {
		accepted.add(line);
		System.out.println("[VK stand-in] " + line);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		Object reply;
		try {
			if (path.equals("/authorize")) {
				authorize(exchange, query);
				return;
			} else if (path.equals("/upload")) {
				reply = upload(exchange);
			} else if (!path.startsWith("/method/")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			} else if (!tokens.contains(String.valueOf(query.get("access_token")))) {
				reply = error(5, "User authorization failed: invalid access_token.");
			} else {
				reply = method(path.substring("/method/".length()), query);
			}
		} catch (Exception e) {
			reply = error(100, "One of the parameters specified was missing or invalid: " + e.getMessage());
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Issues a token and sends the browser to redirect_uri with it, as VK's implicit flow does. */
	private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		// client_id, scope and the other sign-in parameters are never read, and any redirect_uri
		// is accepted, whereas VK's authorize checks the application id first.
		exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "#access_token=" + token
				+ "&expires_in=86400&user_id=" + userId);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private Object method(String name, Map<String, String> query) throws Exception {
		switch (name) {
		case "friends.get":
			return new JSONObject().put("response", friends(query.get("fields")));
		case "photos.getWallUploadServer":
			return new JSONObject().put("response", new JSONObject().put("upload_url", UPLOAD_URL
					+ "?uid=" + required(query, "uid")));
		case "photos.saveWallPhoto":
			return new JSONObject().put("response", new JSONArray().put(saveWallPhoto(query)));
		case "wall.post":
			return wallPost(query);
		case "messages.send":
			String message = required(query, "message");
			int id = nextId.getAndIncrement();
			accept("messages.send #" + id + " to " + required(query, "uid") + ", title \""
					+ query.get("title") + "\": " + message);
			return new JSONObject().put("response", id);
		default:
			return error(3, "Unknown method passed");
		}
	}

	/** The account's friends with uid, names and the fields asked for ("contacts" gives the phones). */
	private JSONArray friends(String fields) throws Exception {
		List<String> asked = Arrays.asList(String.valueOf(fields).split(","));
		JSONArray all = account.getJSONArray("friends"), reply = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject friend = all.getJSONObject(i), out = new JSONObject();
			for (Iterator<String> keys = friend.keys(); keys.hasNext();) {
				String key = keys.next();
				boolean contact = key.endsWith("_phone");
				if (key.equals("uid") || key.endsWith("_name") || asked.contains(contact ? "contacts" : key))
					out.put(key, friend.get(key));
			}
			reply.put(out);
		}
		return reply;
	}

	/** Takes the multipart "photo" and answers server, photo and hash for photos.saveWallPhoto. */
	private Object upload(HttpExchange exchange) throws Exception {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		for (String part : body.split(boundary)) {
			int start = part.indexOf("\r\n\r\n");
			if (start > 0 && part.substring(0, start).contains("name=\"photo\"")) {
				byte[] image = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				if (image.length == 0)
					break;
				BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
				if (picture == null)
					return error(100, "photo is not an image");
				// What VK would show of the picture: its size and the colour at its centre.
				String photo = new JSONArray().put(new JSONObject().put("photo", digest("SHA-1", image).substring(0, 20))
						.put("size", picture.getWidth() + "x" + picture.getHeight()).put("colour", String.format("#%06x",
								picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2) & 0xffffff))).toString();
				return new JSONObject().put("server", "1").put("photo", photo).put("hash", hash("1", photo));
			}
		}
		return error(100, "photo is undefined");
	}

	private JSONObject saveWallPhoto(Map<String, String> query) throws Exception {
		String server = required(query, "server"), photo = required(query, "photo");
		if (!hash(server, photo).equals(query.get("hash")))
			throw new IllegalArgumentException("hash");
		int pid = nextId.getAndIncrement();
		JSONObject uploaded = new JSONArray(photo).getJSONObject(0);
		String src = "https://api.vkontakte.ru/photos/" + uploaded.getString("photo");
		JSONObject saved = new JSONObject().put("id", "photo" + userId + "_" + pid).put("pid", pid)
				.put("aid", -14).put("owner_id", userId).put("src", src + "_s.jpg").put("src_big", src + "_x.jpg")
				.put("src_small", src + "_m.jpg").put("created", System.currentTimeMillis() / 1000);
		photos.put(saved.getString("id"), uploaded.getString("size") + " " + uploaded.getString("colour"));
		return saved;
	}

	private Object wallPost(Map<String, String> query) throws Exception {
		// With no owner_id the post goes on the signed-in user's own wall.
		String owner = query.containsKey("owner_id") ? required(query, "owner_id") : String.valueOf(userId);
		String message = query.containsKey("message") ? query.get("message") : "";
		String attachments = query.get("attachments");
		if (attachments != null && !photos.containsKey(attachments))
			return error(100, "attachments are invalid");
		if (message.isEmpty() && attachments == null)
			return error(100, "message is empty or invalid");
		int id = nextId.getAndIncrement();
		accept("wall.post #" + id + " on " + owner + "'s wall: " + message
				+ (attachments == null ? "" : " [" + attachments + " " + photos.get(attachments) + "]"));
		return new JSONObject().put("response", new JSONObject().put("post_id", id));
	}

	private static String required(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null || value.isEmpty())
			throw new IllegalArgumentException(name);
		return value;
	}

	private static String error(int code, String message) {
		return "{\"error\":{\"error_code\":" + code + ",\"error_msg\":" + JSONObject.quote(message) + "}}";
	}

	/** The upload's signature: only this stand-in can make it, as only VK can make VK's. */
	private static String hash(String server, String photo) throws Exception {
		return digest("SHA-256", (server + photo + SECRET).getBytes(StandardCharsets.UTF_8)).substring(0, 32);
	}

	private static String digest(String algorithm, byte[] data) throws Exception {
		StringBuilder out = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(data))
			out.append(String.format("%02x", b));
		return out.toString();
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return query;
	}
}
