/*
 * Stand-in for the game server. It answers POST /api/getStatus3.php and /api/syncSave2.php on this
 * machine's loopback address, over HTTPS with the key pair that the build makes for 127.0.0.1 (the
 * keystore that javax.net.ssl.keyStore names), as the client's request classes expect, keeps users,
 * sessions and uploaded saves in memory, and adds the fields that its operator sets (force update,
 * notices, GM prize, loadSave, ...) to every status answer. A request whose sig does not match is
 * refused with 403.
 */
package gameserver;

import com.evsara.snsutils.MD5Util;
import com.evsara.snsutils.SNSJNIHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
	/** The port that kGameServerGlobal of snssystemconfig names. */
	public static final int PORT = 18931;

	private static GameServer running = null;

	private static final class Save {
		final int id;
		final String info;

		Save(int id, String info) {
			this.id = id;
			this.info = info;
		}
	}

	private final Map<String, List<Save>> savesByUser = new HashMap<String, List<Save>>();
	private final Map<String, String> userBySession = new HashMap<String, String>();
	private JSONObject operatorFields = new JSONObject();
	private int lastUserID = 10000;

	/** Starts the server once for this process and hands it back. */
	public static synchronized GameServer start() throws IOException {
		if (running == null) {
			GameServer game = new GameServer();
			HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			try {
				// the JDK's default TLS context serves the key pair of the keystore that javax.net.ssl.keyStore names
				http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			http.createContext("/api/", game::handle);
			http.start();
			running = game;
		}
		return running;
	}

	/** Forgets every user, save and operator field. */
	public synchronized void reset() {
		savesByUser.clear();
		userBySession.clear();
		operatorFields = new JSONObject();
		lastUserID = 10000;
	}

	/** An operator's field, sent in every status answer from now on. */
	public synchronized void setStatusField(String key, Object value) throws JSONException {
		operatorFields.put(key, value);
	}

	/** An operator's upload of a save for a user, as the newest. */
	public synchronized void addSave(String userID, int saveID, String saveInfo) {
		saves(userID).add(new Save(saveID, saveInfo));
	}

	/** The save ids uploaded for a user, oldest first. */
	public synchronized List<Integer> getSaveIDs(String userID) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Save save : saves(userID)) {
			ids.add(save.id);
		}
		return ids;
	}

	private List<Save> saves(String userID) {
		List<Save> list = savesByUser.get(userID);
		if (list == null) {
			list = new ArrayList<Save>();
			savesByUser.put(userID, list);
		}
		return list;
	}

	private static String hash(String text) {
		return SNSJNIHelper.getHelper().getHashOfString(MD5Util.getMD5String(text));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		JSONObject answer;
		try {
			synchronized (this) {
				if (path.endsWith("/getStatus3.php")) {
					answer = status(form);
				} else if (path.endsWith("/syncSave2.php") && "save".equals(form.get("action"))) {
					answer = save(form);
				} else if (path.endsWith("/syncSave2.php") && "load".equals(form.get("action"))) {
					answer = load(form);
				} else {
					send(exchange, 404, "{\"success\":0}");
					return;
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (answer == null) {
			send(exchange, 403, "{\"success\":0}");
		} else {
			String text = answer.toString();
			exchange.getResponseHeaders().add("Sg-Hash-Info", hash(text));
			send(exchange, 200, text);
		}
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject status(Map<String, String> form) throws JSONException {
		String sig = hash(form.get("hmac") + "-" + form.get("time") + "-" + form.get("userID") + "-" + form.get("clientVer"));
		if (!sig.equals(form.get("sig"))) {
			return null;
		}
		String userID = form.get("userID");
		if (!savesByUser.containsKey(userID)) {
			userID = String.valueOf(++lastUserID);
			saves(userID);
		}
		String sessionKey = UUID.randomUUID().toString().replace("-", "");
		userBySession.put(sessionKey, userID);
		List<Save> list = saves(userID);
		JSONObject answer = new JSONObject();
		answer.put("userID", userID);
		answer.put("sessionKey", sessionKey);
		answer.put("serverTime", System.currentTimeMillis() / 1000);
		answer.put("saveID", list.isEmpty() ? 0 : list.get(list.size() - 1).id);
		for (Iterator<String> keys = operatorFields.keys(); keys.hasNext();) {
			String key = keys.next();
			answer.put(key, operatorFields.get(key));
		}
		return answer;
	}

	private JSONObject save(Map<String, String> form) throws JSONException {
		String sessionKey = form.get("sessionKey");
		String userID = userBySession.get(sessionKey);
		String saveInfo = form.get("saveInfo");
		if (userID == null || !hash("save-" + form.get("time") + "-" + sessionKey + "-" + saveInfo).equals(form.get("sig"))) {
			return null;
		}
		int saveID = Integer.parseInt(form.get("saveID"));
		saves(userID).add(new Save(saveID, saveInfo));
		return new JSONObject().put("success", 1).put("saveID", saveID);
	}

	private JSONObject load(Map<String, String> form) throws JSONException {
		String sessionKey = form.get("sessionKey");
		String userID = userBySession.get(sessionKey);
		if (userID == null || !hash("load-" + form.get("time") + "-" + sessionKey).equals(form.get("sig"))) {
			return null;
		}
		List<Save> list = saves(userID);
		int index = list.size() - Integer.parseInt(form.get("loadOldSave"));
		if (index < 0 || index >= list.size()) {
			return new JSONObject().put("userID", userID).put("success", 0);
		}
		Save save = list.get(index);
		return new JSONObject().put("userID", userID).put("success", 1).put("save", save.info)
				.put("saveID", save.id).put("userKey", hash(save.info + "-" + save.id));
	}
}
