// Stand-in for the servers that the integrators post to, which cannot be reached here: a ServiceNow
// instance's event API (/api/global/em/jsonv2) and OAuth token endpoint (/oauth_token.do), and
// webhooks (/hook, /hook/basic, /hook/key). It checks credentials, keeps what it is sent, prints each
// request and answers as those servers do. It is not ServiceNow.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class StandInServer implements HttpHandler {

	/** One request as it arrived, with the status it was answered with. */
	public static class Received {
		public String method, path, query, auth, body;
		public int status;

		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + " [" + (auth == null ? "refused" : auth) + "] -> " + status + " " + body;
		}
	}

	public String user = System.getProperty("stub.user", "admin");
	public String password = System.getProperty("stub.password", "admin123");
	public String clientId = System.getProperty("stub.clientId", "client1");
	public String clientSecret = System.getProperty("stub.clientSecret", "secret1");
	public String keyName = System.getProperty("stub.keyName", "X-API-Key");
	public String keyValue = System.getProperty("stub.keyValue", "key123");
	public int tokenSeconds = Integer.getInteger("stub.tokenSeconds", 1800);
	public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	public final List<JSONObject> records = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
	private HttpServer server;

	/** Starts on the port (0 for a free one); with a keystore it serves HTTPS. */
	public static StandInServer start(int port, String keystore, String storePassword) throws Exception {
		StandInServer stub = new StandInServer();
		InetSocketAddress address = new InetSocketAddress(port);
		if (keystore == null) {
			stub.server = HttpServer.create(address, 0);
		} else {
			char[] secret = storePassword.toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File(keystore), secret), secret);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			stub.server = https;
		}
		stub.server.createContext("/", stub);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Arguments: port [keystore storePassword]. Settings: -Dstub.user, stub.password, stub.clientId, ... */
	public static void main(String[] args) throws Exception {
		StandInServer stub = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("stand-in on " + (args.length > 2 ? "https" : "http") + " port " + stub.port()
				+ ": stub.user=" + stub.user + " stub.password=" + stub.password + " stub.clientId=" + stub.clientId
				+ " stub.clientSecret=" + stub.clientSecret + " stub.keyName=" + stub.keyName + " stub.keyValue="
				+ stub.keyValue + " stub.tokenSeconds=" + stub.tokenSeconds);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Received request = new Received();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getPath();
		request.query = exchange.getRequestURI().getRawQuery();
		request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String answer = "{}";
		request.status = 401;
		if (request.path.equals("/api/global/em/jsonv2")) {
			request.auth = basicUser(authorization);
			if (request.auth == null && authorization != null && authorization.startsWith("Bearer ")) {
				Long expiry = tokens.get(authorization.substring(7));
				request.auth = expiry != null && expiry > System.currentTimeMillis() ? authorization : null;
			}
			if (request.auth != null) {
				JSONArray taken = JSONObject.fromObject(request.body).getJSONArray("records");
				records.addAll(taken);
				answer = "{\"result\":{\"Default Bulk Endpoint\":\"" + taken.size() + " events were inserted\"}}";
			}
		} else if (request.path.equals("/oauth_token.do")) {
			Map<String, String> form = parse(request.body);
			// Only the password grant with matching client and user credentials gets a token here,
			// and the answer holds just access_token, token_type and expires_in. A ServiceNow
			// instance also grants refresh_token requests and returns a refresh_token and scope
			// with the access token.
			if ("password".equals(form.get("grant_type")) && clientId.equals(form.get("client_id"))
					&& clientSecret.equals(form.get("client_secret")) && user.equals(form.get("username"))
					&& password.equals(form.get("password"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
				request.auth = "client " + clientId;
				answer = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":" + tokenSeconds + "}";
			}
		} else if (request.path.equals("/hook")) {
			request.auth = "none";
		} else if (request.path.equals("/hook/basic")) {
			request.auth = basicUser(authorization);
		} else if (request.path.equals("/hook/key")) {
			if (keyValue.equals(exchange.getRequestHeaders().getFirst(keyName))) {
				request.auth = "key in header " + keyName;
			} else if (keyValue.equals(parse(request.query).get(keyName))) {
				request.auth = "key in query " + keyName;
			}
		} else {
			request.status = 404;
			answer = "{\"error\":\"no such path\"}";
		}
		if (request.auth != null) {
			request.status = 200;
		} else if (request.status == 401) {
			answer = "{\"error\":\"not authorized\"}";
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
		}
		received.add(request);
		System.out.println("stand-in: " + request);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(request.status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String basicUser(String authorization) {
		String expected = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		return ("Basic " + expected).equals(authorization) ? "basic " + user : null;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int at = pair.indexOf('=');
			if (at > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
