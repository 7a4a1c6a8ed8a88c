/*
 * No OAuth signature, consumer key or timestamp is checked, unlike Twitter, which rejects badly
 * signed requests; Graph tokens are valid only if the data file lists them, where Facebook checks
 * tokens it issued itself.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in servers on this machine, one port, for what the game talks to and which is not here:
 * the game's server (/game/: CheckNonce, checkFBLogin), Facebook's Graph (/graph/, answering from
 * the data file graph-data.properties beside this file) and Twitter's OAuth and status endpoints
 * (/twitter/). Each records what it receives. Start it on its own with
 * {@code java standin.StandInServer PORT [DATA_FILE]}.
 */
public class StandInServer {
	private final HttpServer mServer;
	private final Properties mGraph = new Properties();
	private final Set<String> mNonces = new HashSet<String>();
	private final Set<String> mRefusedFacebookIds = new HashSet<String>();
	private final List<Map<String, String>> mGraphPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<String> mStatuses = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String[]> mRequestTokens = new HashMap<String, String[]>();
	private int mNext = 1;

	public StandInServer(int port, String graphData) throws IOException {
		InputStream in = new FileInputStream(graphData);
		mGraph.load(in);
		in.close();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				answer(exchange, 500, e.toString());
			}
		});
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new StandInServer(port, args.length > 1 ? args[1] : "stubs/standin/graph-data.properties");
		System.out.println("Stand-in servers on http://127.0.0.1:" + port + "/ (game/, graph/, twitter/)");
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The game server refuses the Facebook logins of this id from now on. */
	public void refuseFacebookLogin(String facebookId) {
		mRefusedFacebookIds.add(facebookId);
	}

	/** What the Graph received as the users' actions: action, from, and the parameters. */
	public List<Map<String, String>> graphPosts() {
		return mGraphPosts;
	}

	/** The statuses posted to Twitter. */
	public List<String> statuses() {
		return mStatuses;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
		if (path.startsWith("/game/")) {
			game(exchange, path.substring(6), params);
		} else if (path.startsWith("/graph/")) {
			graph(exchange, path.substring(7), params);
		} else if (path.startsWith("/twitter/")) {
			twitter(exchange, path.substring(9), params);
		} else {
			answer(exchange, 404, "not found");
		}
	}

	private void game(HttpExchange exchange, String call, Map<String, String> params) throws IOException {
		if (call.equals("CheckNonce")) {
			String nonce = params.get("nonce");
			if ("buy".equals(params.get("action"))) {
				answer(exchange, 200, mNonces.add(nonce) ? "OK" : "ER:nonce already exists");
			} else if ("refund".equals(params.get("action"))) {
				answer(exchange, 200, mNonces.contains(nonce) ? "OK" : "ER:nonce not found");
			} else {
				answer(exchange, 200, "ER:unknown action");
			}
		} else if (call.equals("checkFBLogin")) {
			String id = params.get("facebook_id");
			String token = params.get("facebook_access_token");
			boolean known = id != null && !id.isEmpty() && token != null && !token.isEmpty();
			answer(exchange, 200, known && !mRefusedFacebookIds.contains(id) ? "OK" : "ER:login refused");
		} else {
			answer(exchange, 404, "ER:unknown call");
		}
	}

	private void graph(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		String token = params.get("access_token");
		if (token == null || !mGraph.containsKey(token + ".id")) {
			answer(exchange, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\"}}");
			return;
		}
		String id = mGraph.getProperty(token + ".id");
		if (exchange.getRequestMethod().equals("POST") && path.startsWith("me/")) {
			Map<String, String> post = new HashMap<String, String>(params);
			post.remove("access_token");
			post.put("action", path.substring(3));
			post.put("from", id);
			mGraphPosts.add(post);
			answer(exchange, 200, "{\"id\":" + quote(id + "_" + mNext++) + "}");
		} else if (path.equals("me")) {
			answer(exchange, 200, "{\"id\":" + quote(id) + ",\"name\":" + quote(mGraph.getProperty(token + ".name"))
					+ ",\"email\":" + quote(mGraph.getProperty(token + ".email"))
					+ ",\"gender\":" + quote(mGraph.getProperty(token + ".gender")) + "}");
		} else if (path.equals("me/friends")) {
			StringBuilder data = new StringBuilder();
			for (String friend : list(token + ".friends")) {
				String[] idName = friend.split(":", 2);
				data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(quote(idName[0]))
						.append(",\"name\":").append(quote(idName[1])).append('}');
			}
			answer(exchange, 200, "{\"data\":[" + data + "]}");
		} else if (path.startsWith("me/likes/")) {
			String page = path.substring(9);
			boolean likes = list(token + ".likes").contains(page);
			answer(exchange, 200, "{\"data\":[" + (likes ? "{\"id\":" + quote(page) + "}" : "") + "]}");
		} else {
			answer(exchange, 404, "{\"error\":{\"message\":\"Unknown path\",\"type\":\"GraphMethodException\"}}");
		}
	}

	private void twitter(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Map<String, String> oauth = oauthHeader(exchange);
		for (Map.Entry<String, String> param : params.entrySet()) {
			oauth.putIfAbsent(param.getKey(), param.getValue());
		}
		// Tokens and secrets here are counter values, and the consumer key is not checked, whereas
		// Twitter issues random tokens only to known consumer keys.
		if (path.equals("oauth/request_token")) {
			String token = "request-" + mNext++;
			String secret = "secret-" + mNext++;
			mRequestTokens.put(token, new String[] { oauth.get("oauth_callback"), "verifier-" + mNext++ });
			answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		} else if (path.equals("oauth/authorize")) {
			// The user signs in and allows the app: the browser goes on to the app's callback.
			String token = params.get("oauth_token");
			String[] request = mRequestTokens.get(token);
			if (request == null) {
				answer(exchange, 404, "unknown request token");
				return;
			}
			exchange.getResponseHeaders().add("Location", request[0] + "?oauth_token=" + token + "&oauth_verifier=" + request[1]);
			answer(exchange, 302, "");
		} else if (path.equals("oauth/access_token")) {
			String[] request = mRequestTokens.remove(oauth.get("oauth_token"));
			if (request == null || !request[1].equals(oauth.get("oauth_verifier"))) {
				answer(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				return;
			}
			// Each access-token exchange makes a new user id and screen name, whereas Twitter
			// returns the same account each time the same person signs in.
			int user = mNext++;
			answer(exchange, 200, "oauth_token=" + user + "-access-" + mNext++ + "&oauth_token_secret=access-secret-" + mNext++
					+ "&user_id=" + user + "&screen_name=player" + user);
		} else if (path.equals("1.1/statuses/update.json")) {
			String token = oauth.get("oauth_token");
			String text = params.get("status");
			String status = token + ": " + text;
			if (token == null || text == null) {
				answer(exchange, 401, "{\"errors\":[{\"code\":215,\"message\":\"Bad Authentication data.\"}]}");
			} else if (mStatuses.contains(status)) {
				answer(exchange, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
			} else {
				mStatuses.add(status);
				String date = quote(new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
				String user = token.split("-")[0];
				// The tweet has no id_str and the user id is a quoted string, whereas Twitter
				// gives both ids as numbers, each with an id_str string beside it.
				answer(exchange, 200, "{\"id\":" + mNext++ + ",\"text\":" + quote(text) + ",\"created_at\":" + date
						+ ",\"user\":{\"id\":" + quote(user) + ",\"screen_name\":" + quote("player" + user)
						+ ",\"created_at\":" + date + "}}");
			}
		} else {
			answer(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	private List<String> list(String key) {
		List<String> values = new ArrayList<String>();
		for (String value : mGraph.getProperty(key, "").split(",")) {
			if (!value.trim().isEmpty()) {
				values.add(value.trim());
			}
		}
		return values;
	}

	/** The parameters of an OAuth Authorization header; the request's own parameters may carry more. */
	private static Map<String, String> oauthHeader(HttpExchange exchange) throws UnsupportedEncodingException {
		Map<String, String> values = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] keyValue = pair.trim().split("=", 2);
				if (keyValue.length == 2) {
					values.put(keyValue[0], URLDecoder.decode(keyValue[1].replace("\"", ""), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
		Map<String, String> values = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] keyValue = pair.split("=", 2);
				values.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length == 2 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		}
		return values;
	}

	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : String.valueOf(text).toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c < ' ') {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
