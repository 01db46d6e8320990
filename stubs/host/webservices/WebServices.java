/*
 * Stand-in for the web services that the app calls at fixed addresses: RunKeeper (OAuth 2),
 * Fitbit and MapMyFitness (OAuth 1.0a, HMAC-SHA1), MapMyRun's redirect page and Facebook's
 * picture address. One small server on this machine, HTTPS on 127.0.0.1:443 and HTTP on
 * 127.0.0.1:80; the test JVM resolves the services' names to it (a hosts file) and trusts its
 * certificate. It issues random codes and tokens and keeps them, refuses what does not check out,
 * and keeps what is posted so that a run can read it.
 */
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServices {

	/** Apps registered with RunKeeper: client id to client secret. */
	public final Map<String, String> runKeeperClients = new ConcurrentHashMap<String, String>();
	/** When set, the RunKeeper user declines the app on the authorize page. */
	public volatile boolean runKeeperUserDeclines = false;
	/** Fitness activities posted to RunKeeper, as their JSON bodies. */
	public final List<String> runKeeperActivities = Collections.synchronizedList(new ArrayList<String>());

	public final OAuth1Service fitbit = new OAuth1Service();
	public final OAuth1Service mapMyFitness = new OAuth1Service();
	/** Activities posted to Fitbit, routes and workouts posted to MapMyFitness: their parameters. */
	public final List<Map<String, String>> fitbitActivities = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> mapMyFitnessRoutes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> mapMyFitnessWorkouts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Requests that came over plain HTTP: host and path. */
	public final List<String> plainHttpRequests = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, String[]> runKeeperCodes = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String> runKeeperTokens = new ConcurrentHashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();

	private HttpsServer https;
	private HttpServer http;

	/** Starts the server with the key store named by -Dwebservices.keystore and -Dwebservices.password. */
	public static WebServices start() throws Exception {
		WebServices services = new WebServices();
		char[] password = System.getProperty("webservices.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("webservices.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		services.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		services.https.setHttpsConfigurator(new HttpsConfigurator(context));
		services.https.createContext("/", services::handle);
		services.https.start();
		services.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		services.http.createContext("/", services::handle);
		services.http.start();
		return services;
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
	}

	static String randomToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		return token.toString();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String where = host + path;
			if (!(exchange instanceof HttpsExchange)) {
				plainHttpRequests.add(where);
			}
			if (where.equals("runkeeper.com/apps/authorize")) {
				runKeeperAuthorize(exchange, query);
			} else if (where.equals("runkeeper.com/apps/token")) {
				runKeeperToken(exchange, decodeForm(body));
			} else if (where.equals("api.runkeeper.com/fitnessActivities")) {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				if (authorization != null && runKeeperTokens.containsKey(authorization.replaceFirst("^Bearer ", ""))) {
					runKeeperActivities.add(body);
					send(exchange, 201, "");
				} else {
					send(exchange, 401, "");
				}
			} else if (where.equals("api.fitbit.com/oauth/request_token")
					|| where.equals("api.mapmyfitness.com/3.1/oauth/request_token")) {
				service(host).requestToken(exchange, body);
			} else if (where.equals("www.fitbit.com/oauth/authorize")) {
				fitbit.authorize(exchange, query.get("oauth_token"), null, true);
			} else if (where.equals("api.mapmyfitness.com/3.1/oauth/authorize")) {
				mapMyFitness.authorize(exchange, query.get("oauth_token"), query.get("oauth_callback"), false);
			} else if (where.equals("api.fitbit.com/oauth/access_token")
					|| where.equals("api.mapmyfitness.com/3.1/oauth/access_token")) {
				service(host).accessToken(exchange, body);
			} else if (where.equals("apps.example/applications/mmrredirect.php")) {
				redirect(exchange, "mmr" + query.get("oauth_key") + "://success?oauth_token="
						+ encode(query.get("oauth_token")));
			} else if (where.equals("api.fitbit.com/1/user/-/activities.xml")) {
				post(exchange, fitbit, body, fitbitActivities, 201, "<result/>");
			} else if (where.equals("api.mapmyfitness.com/3.1/routes/create_route")) {
				int routeId = mapMyFitnessRoutes.size() + 1;
				String routeKey = randomToken();
				post(exchange, mapMyFitness, body, mapMyFitnessRoutes, 200, "{\"result\":{\"status\":1,\"output\":"
						+ "{\"route_id\":" + routeId + ",\"route_key\":\"" + routeKey + "\"}}}");
			} else if (where.equals("api.mapmyfitness.com/3.1/workouts/create_workout")) {
				post(exchange, mapMyFitness, body, mapMyFitnessWorkouts, 200, "{\"result\":{\"status\":1}}");
			} else if (host.equals("graph.facebook.com") && path.endsWith("/picture")) {
				// Answers with a one-colour PNG of exactly the requested size. Facebook's picture
				// address redirects to the image unless asked not to, and uses a default size when
				// none is given. Here a missing width or height ends in a 500.
				picture(exchange, Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height")));
			} else {
				send(exchange, 404, "");
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e));
		}
	}

	private OAuth1Service service(String host) {
		return host.equals("api.fitbit.com") ? fitbit : mapMyFitness;
	}

	private void runKeeperAuthorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		String redirectUri = query.get("redirect_uri");
		if (!runKeeperClients.containsKey(String.valueOf(query.get("client_id"))) || redirectUri == null
				|| !"code".equals(query.get("response_type"))) {
			send(exchange, 400, "unknown client");
		} else if (runKeeperUserDeclines) {
			redirect(exchange, redirectUri + "?error=access_denied");
		} else {
			// The code is issued at once, with no sign-in or consent page such as RunKeeper shows.
			String code = randomToken();
			runKeeperCodes.put(code, new String[] { query.get("client_id"), redirectUri });
			redirect(exchange, redirectUri + "?code=" + code);
		}
	}

	private void runKeeperToken(HttpExchange exchange, Map<String, String> form) throws IOException {
		String[] issued = form.get("code") == null ? null : runKeeperCodes.remove(form.get("code"));
		if (issued == null || !"authorization_code".equals(form.get("grant_type"))
				|| !issued[0].equals(form.get("client_id")) || !issued[1].equals(form.get("redirect_uri"))
				|| !form.get("client_secret").equals(runKeeperClients.get(issued[0]))) {
			send(exchange, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		String token = randomToken();
		runKeeperTokens.put(token, issued[0]);
		send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
	}

	private static void post(HttpExchange exchange, OAuth1Service service, String body,
			List<Map<String, String>> store, int status, String answer) throws IOException {
		Map<String, String> form = decodeForm(body);
		if (service.signedWithAccessToken(exchange, form)) {
			store.add(form);
			send(exchange, status, answer);
		} else {
			send(exchange, 401, "");
		}
	}

	private static void picture(HttpExchange exchange, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, 0xff3b5998);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(png.toByteArray());
		}
	}

	static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "");
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	static Map<String, String> decodeForm(String form) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	/** Percent-encoding of RFC 3986, as OAuth 1.0a signs with. */
	static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
				.replace("%7E", "~");
	}

	/**
	 * An OAuth 1.0a provider: consumers registered by key and secret, request tokens that the user
	 * authorizes, and access tokens; every request must carry a valid HMAC-SHA1 signature.
	 */
	public static class OAuth1Service {

		/** Registered consumers: key to secret. */
		public final Map<String, String> consumers = new ConcurrentHashMap<String, String>();
		private final Map<String, Token> requestTokens = new ConcurrentHashMap<String, Token>();
		private final Map<String, Token> accessTokens = new ConcurrentHashMap<String, Token>();

		private static final class Token {
			final String consumerKey;
			final String secret = randomToken();
			String callback;
			String verifier;
			boolean authorized;

			Token(String consumerKey) {
				this.consumerKey = consumerKey;
			}
		}

		void requestToken(HttpExchange exchange, String body) throws IOException {
			Map<String, String> oauth = verify(exchange, decodeForm(body), null);
			if (oauth == null) {
				send(exchange, 401, "oauth_problem=signature_invalid");
				return;
			}
			String key = randomToken();
			Token token = new Token(oauth.get("oauth_consumer_key"));
			// A request without oauth_callback is accepted here, though OAuth 1.0a marks that
			// parameter required.
			token.callback = oauth.get("oauth_callback");
			requestTokens.put(key, token);
			send(exchange, 200, "oauth_token=" + key + "&oauth_token_secret=" + token.secret
					+ "&oauth_callback_confirmed=true");
		}

		/**
		 * The user authorizes the request token; the browser goes to the callback given here, or
		 * else to the one of the request token, with the token and, if asked, a verifier.
		 */
		void authorize(HttpExchange exchange, String key, String callback, boolean withVerifier) throws IOException {
			Token token = key == null ? null : requestTokens.get(key);
			if (token == null) {
				send(exchange, 400, "oauth_problem=token_rejected");
				return;
			}
			// The token counts as approved at once; Fitbit and MapMyFitness show the user a
			// sign-in and consent page first.
			token.authorized = true;
			String location = callback != null ? callback : token.callback;
			location += (location.contains("?") ? "&" : "?") + "oauth_token=" + encode(key);
			if (withVerifier) {
				token.verifier = randomToken();
				location += "&oauth_verifier=" + token.verifier;
			}
			redirect(exchange, location);
		}

		/** Without a verifier of its own, the authorized request token itself is the verifier. */
		void accessToken(HttpExchange exchange, String body) throws IOException {
			Map<String, String> oauth = verify(exchange, decodeForm(body), requestTokens);
			Token token = oauth == null ? null : requestTokens.get(oauth.get("oauth_token"));
			String expected = token == null ? null : token.verifier != null ? token.verifier : oauth.get("oauth_token");
			if (token == null || !token.authorized || !expected.equals(oauth.get("oauth_verifier"))) {
				send(exchange, 401, "oauth_problem=verifier_invalid");
				return;
			}
			requestTokens.remove(oauth.get("oauth_token"));
			String key = randomToken();
			Token access = new Token(token.consumerKey);
			accessTokens.put(key, access);
			send(exchange, 200, "oauth_token=" + key + "&oauth_token_secret=" + access.secret);
		}

		boolean signedWithAccessToken(HttpExchange exchange, Map<String, String> form) {
			Map<String, String> oauth = verify(exchange, form, accessTokens);
			return oauth != null && oauth.get("oauth_token") != null;
		}

		/**
		 * Checks the Authorization header: a registered consumer, a token of the given kind (none
		 * when tokens is null) of that consumer, and the signature. Gives the oauth parameters, or
		 * null when anything does not check out.
		 */
		private Map<String, String> verify(HttpExchange exchange, Map<String, String> form, Map<String, Token> tokens) {
			// Only consumer, token and signature are checked. The timestamp, nonce and signature
			// method are never examined, while an OAuth 1.0a provider must reject a nonce,
			// timestamp and token combination already used and may refuse stale timestamps.
			String header = exchange.getRequestHeaders().getFirst("Authorization");
			if (header == null || !header.startsWith("OAuth ")) {
				return null;
			}
			Map<String, String> oauth = new TreeMap<String, String>();
			for (String part : header.substring(6).split(",")) {
				String[] pair = part.trim().split("=", 2);
				oauth.put(pair[0], URLDecoder.decode(pair[1].replaceAll("^\"|\"$", ""), StandardCharsets.UTF_8));
			}
			String consumerSecret = consumers.get(String.valueOf(oauth.get("oauth_consumer_key")));
			Token token = tokens == null || oauth.get("oauth_token") == null ? null : tokens.get(oauth.get("oauth_token"));
			if (consumerSecret == null || (tokens != null && (token == null
					|| !token.consumerKey.equals(oauth.get("oauth_consumer_key"))))) {
				return null;
			}
			List<String> params = new ArrayList<String>();
			Map<String, String> all = new TreeMap<String, String>(form);
			all.putAll(decodeForm(exchange.getRequestURI().getRawQuery()));
			all.putAll(oauth);
			all.remove("oauth_signature");
			all.remove("realm");
			for (Map.Entry<String, String> param : all.entrySet()) {
				params.add(encode(param.getKey()) + "=" + encode(param.getValue()));
			}
			Collections.sort(params);
			boolean secure = exchange instanceof HttpsExchange;
			String url = (secure ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host")
					+ URI.create(exchange.getRequestURI().getRawPath()).getRawPath();
			String baseString = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(String.join("&", params));
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				String key = encode(consumerSecret) + "&" + (token == null ? "" : encode(token.secret));
				mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
				String signature = Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
				return signature.equals(oauth.get("oauth_signature")) ? oauth : null;
			} catch (Exception e) {
				return null;
			}
		}
	}
}
