/*
 * Drives SNOWITOMIntegrator against two StandInServer instances, each keeping the event records it
 * accepts. The Basic settings reach the one on port 80, and oauthSettings() reaches the one on a
 * free port. Tests build settings from settings() or oauthSettings() and send Alerts.alert arrays.
 * Then they check the records, or each request's path and auth label through auths(). Logs and
 * records of both servers are cleared before each test. The token lifetime that one test shortens
 * is restored in finally, so the other tests get 1800 seconds.
 */
package obdaBex;

import static obdaBex.Alerts.alert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Basic credentials are scoped to the port setting and url's host, so the Basic instance listens on port 80. */
class SNOWITOMIntegratorTest {

	static StandInServer instance;
	static StandInServer oauthInstance;

	@BeforeAll
	static void start() throws Exception {
		instance = StandInServer.start(80, null, null);
		oauthInstance = StandInServer.start(0, null, null);
	}

	@AfterAll
	static void stop() {
		instance.stop();
		oauthInstance.stop();
	}

	@BeforeEach
	void clear() {
		for (StandInServer stub : new StandInServer[] { instance, oauthInstance }) {
			stub.received.clear();
			stub.records.clear();
		}
	}

	/**
	 * The impactValueFor keys map priorities to severities, which the tests read back as severity
	 * "1" for Critical, "2" for Major and "0" for Normal.
	 */
	static Hashtable settings() {
		Hashtable settings = new Hashtable();
		settings.put("url", "http://127.0.0.1");
		settings.put("port", "80");
		settings.put("user", "admin");
		settings.put("password", "admin123");
		settings.put("ServiceURL", "/api/global/em/jsonv2");
		settings.put("eventSource", "monitor");
		settings.put("eventClass", "webapp");
		settings.put("impactValueForCritical", "1");
		settings.put("impactValueForMajor", "2");
		settings.put("impactValueForMinor", "3");
		settings.put("impactValueForNormal", "0");
		return settings;
	}

	/**
	 * Keeps every Basic key, so user and password also serve as the username and password that the
	 * server checks on the password grant; only the url gains the second server's port.
	 */
	static Hashtable oauthSettings() {
		Hashtable settings = settings();
		settings.put("url", "http://127.0.0.1:" + oauthInstance.port());
		settings.put("authType", "oauth2.0");
		settings.put("client_id", "client1");
		settings.put("client_secret", "secret1");
		settings.put("grant_type", "password");
		return settings;
	}

	/**
	 * Each entry is the path plus the server's auth label, which is null where the server refused
	 * the request.
	 */
	static List<String> auths(StandInServer stub) {
		List<String> auths = new ArrayList<String>();
		for (StandInServer.Received request : stub.received)
			auths.add(request.path + " " + request.auth);
		return auths;
	}

	@Test
	void sendsAndUpdatesEventsOnlyWhenTheBulkEndpointTakesThem() throws Exception {
		SNOWITOMIntegrator snow = new SNOWITOMIntegrator(settings());
		assertEquals("web_42", snow.createTicket(alert("Critical", 20)));
		assertTrue(snow.updateTicket("web_42", alert("Major", 20)));
		// One record per call: the create and the update each send a single event.
		assertEquals(2, instance.records.size());
		Hashtable settings = settings();
		// /hook answers 200 with "{}", which lacks the bulk endpoint's result. So the integrator
		// must treat the call as failed even though the status is 200.
		settings.put("ServiceURL", "/hook");
		snow.updateInitParams(settings);
		assertEquals("", snow.createTicket(alert("Critical", 20)));
		assertFalse(snow.updateTicket("web_42", alert("Major", 20)));
		settings = settings();
		// A wrong password draws 401, so no record is added and the count stays at 2.
		settings.put("password", "wrong");
		snow.updateInitParams(settings);
		assertFalse(snow.updateTicket("web_42", alert("Major", 20)));
		assertEquals(2, instance.records.size());
	}

	@Test
	void answersTheBasicChallenge() throws Exception {
		assertEquals("web_42", new SNOWITOMIntegrator(settings()).createTicket(alert("Critical", 20)));
		Hashtable settings = settings();
		settings.put("user", "someone");
		assertEquals("", new SNOWITOMIntegrator(settings).createTicket(alert("Critical", 20)));
		// Each create goes out first without credentials and is refused. It is sent again with
		// Basic credentials after the 401 challenge. With user someone the second try is refused
		// too, which gives the two trailing nulls.
		assertEquals(Arrays.asList("/api/global/em/jsonv2 null", "/api/global/em/jsonv2 basic admin", "/api/global/em/jsonv2 null",
				"/api/global/em/jsonv2 null"), auths(instance));
	}

	@Test
	void reusesTheOAuthTokenUntilItExpires() throws Exception {
		// A 2-second token expires during the 2.1-second sleep, so the third event needs a new
		// one.
		oauthInstance.tokenSeconds = 2;
		try {
			SNOWITOMIntegrator snow = new SNOWITOMIntegrator(oauthSettings());
			assertEquals("web_42", snow.createTicket(alert("Critical", 20)));
			assertTrue(snow.updateTicket("web_42", alert("Major", 20)));
			Thread.sleep(2100);
			assertTrue(snow.updateTicket("web_42", alert("Minor", 20)));
		} finally {
			oauthInstance.tokenSeconds = 1800;
		}
		List<String> auths = auths(oauthInstance);
		assertEquals("/oauth_token.do client client1", auths.get(0));
		assertEquals(auths.get(1), auths.get(2));
		assertTrue(auths.get(1).startsWith("/api/global/em/jsonv2 Bearer "));
		assertEquals("/oauth_token.do client client1", auths.get(3));
		assertNotEquals(auths.get(1), auths.get(4));
		// The requests are a token, two events with the same Bearer, a new token, then an event
		// with a different Bearer. Exactly five requests means the expired token is never sent:
		// the integrator fetches a new token before the request instead of waiting for a 401.
		assertEquals(5, auths.size());
	}

	@Test
	void fillsTheEventFromTheAlertAndTheSettings() throws Exception {
		TimeZone managerZone = TimeZone.getDefault();
		// The manager zone is set to UTC and the Timezone setting to Asia/Kolkata. So the alert
		// time 12/04/2014 17:03 must come out as 2014-12-04 22:33:00, which is 5:30 later.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Hashtable settings = settings();
			settings.put("Timezone", "Asia/Kolkata");
			// Here $info gives /home rather than the url+/home that the webhook payload gets;
			// $Hostname and $hostname, and $HostIP and $hostIP, must match.
			settings.put("typeParamVal", "$test on $cname ($ctype) in $service/$Service at $Hostname $hostname $HostIP $hostIP: $prior $layer $info $measure $pdesc");
			settings.put("sendDD", "yes");
			settings.put("sendAlertID", "yes");
			settings.put("node", "hostname");
			SNOWITOMIntegrator snow = new SNOWITOMIntegrator(settings);
			snow.createTicket(alert("Critical", 23));
			settings.put("node", "hostIP");
			snow.updateInitParams(settings);
			snow.updateTicket("web_42", alert("Normal", 23));
			settings.remove("node");
			// With no node setting and the nickname option on, node must be "web". Component_Name
			// then joins additional_info, DD leaves it because sendDD is no, and the size-20 alert
			// gives "-" for both host fields.
			settings.put("showComponentNickNameInNodeField", "yes");
			settings.put("sendDD", "no");
			snow.updateInitParams(settings);
			snow.updateTicket("web_42", alert("Major", 20));
		} finally {
			TimeZone.setDefault(managerZone);
		}
		JSONObject critical = instance.records.get(0);
		assertEquals("1", critical.get("severity"));
		// Critical opens with resolution_state New, while Normal below must send severity 0 and
		// Closing.
		assertEquals("New", critical.get("resolution_state"));
		assertEquals("host1", critical.get("node"));
		assertEquals("HTTP on web:80 (Apache Web) in Shop/Shop at host1 host1 192.0.2.10 192.0.2.10: Critical Web Server /home ResponseTime HTTP slow",
				critical.get("type"));
		assertEquals("2014-12-04 22:33:00", critical.get("time_of_event"));
		assertEquals("/home", critical.get("resource"));
		// The expected key joins the eventSource setting, component name, test, resource, measure
		// and element 18 with colons.
		assertEquals("monitor:web:80:HTTP:/home:ResponseTime:msg7", critical.get("message_key"));
		assertEquals("{\"Zone\":\"Zone1\",\"Service\":\"Shop\",\"Component_Type\":\"Apache Web\",\"Layer\":\"Web Server\",\"Last_Measure\":\"2.5\","
				+ "\"Hostname\":\"host1\",\"HostIP\":\"192.0.2.10\",\"DD\":\"dd text\",\"AlertID\":\"42\"}", critical.get("additional_info").toString());
		JSONObject normal = instance.records.get(1);
		assertEquals("0", normal.get("severity"));
		assertEquals("Closing", normal.get("resolution_state"));
		assertEquals("192.0.2.10", normal.get("node"));
		JSONObject nickname = instance.records.get(2);
		assertEquals("web", nickname.get("node"));
		assertEquals("{\"Zone\":\"Zone1\",\"Service\":\"Shop\",\"Component_Type\":\"Apache Web\",\"Component_Name\":\"web:80\",\"Layer\":\"Web Server\","
				+ "\"Last_Measure\":\"2.5\",\"Hostname\":\"-\",\"HostIP\":\"-\",\"AlertID\":\"42\"}", nickname.get("additional_info").toString());
	}

	/** tinyproxy closes the connection after relaying a 401 challenge without saying so, so this runs with OAuth. */
	@Test
	void goesThroughAProxy(@TempDir Path dir) throws Exception {
		for (boolean authenticated : new boolean[] { false, true }) {
			int port;
			// Asks the system for a free port and closes the socket so that tinyproxy can bind it.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			Path log = dir.resolve("tinyproxy" + authenticated + ".log");
			Files.writeString(dir.resolve("tinyproxy.conf"), "Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nLogFile \"" + log
					+ "\"\nLogLevel Info\n" + (authenticated ? "BasicAuth proxyuser proxypass\n" : ""));
			Process tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", dir.resolve("tinyproxy.conf").toString()).inheritIO().start();
			try {
				// Waits up to about five seconds for the proxy to accept connections.
				for (int tries = 0; tries < 50 && !listening(port); tries++)
					Thread.sleep(100);
				Hashtable settings = oauthSettings();
				settings.put("isProxyEnabled", "yes");
				settings.put("proxyHostName", "http://127.0.0.1");
				settings.put("proxyPort", String.valueOf(port));
				settings.put("isProxyAuthenticated", authenticated ? "yes" : "no");
				settings.put("proxyUserName", "proxyuser");
				settings.put("proxyPassword", "proxypass");
				SNOWITOMIntegrator snow = new SNOWITOMIntegrator(settings);
				assertEquals("web_42", snow.createTicket(alert("Critical", 20)));
				assertTrue(snow.updateTicket("web_42", alert("Major", 20)));
				settings.put("proxyPassword", "wrong");
				snow.updateInitParams(settings);
				// A wrong proxy password must fail the update only when the proxy wants
				// credentials; without BasicAuth the password is never used, so the update still
				// succeeds.
				assertEquals(!authenticated, snow.updateTicket("web_42", alert("Minor", 20)));
			} finally {
				tinyproxy.destroy();
				tinyproxy.waitFor();
			}
			// The proxy's log must show the absolute-URI POST to the event path, which shows that
			// the events went through the proxy.
			assertTrue(Files.readString(log).contains("POST http://127.0.0.1:" + oauthInstance.port() + "/api/global/em/jsonv2"));
		}
	}

	/**
	 * True once a TCP connect succeeds; any exception counts as not listening yet.
	 */
	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void takesNewSettingsFromTheNextCall() throws Exception {
		SNOWITOMIntegrator snow = new SNOWITOMIntegrator(settings());
		assertEquals("web_42", snow.createTicket(alert("Critical", 20)));
		Hashtable settings = oauthSettings();
		// A blank ServiceURL must fall back to the event path, because the server stores records
		// only from /api/global/em/jsonv2.
		settings.put("ServiceURL", " ");
		snow.updateInitParams(settings);
		// The new url and OAuth apply from this call on, so the Basic server keeps its 1 record
		// and the OAuth server gets the update with severity 2.
		assertTrue(snow.updateTicket("web_42", alert("Major", 20)));
		assertEquals(1, instance.records.size());
		assertEquals(1, oauthInstance.records.size());
		assertEquals("2", oauthInstance.records.get(0).get("severity"));
		settings.remove("ServiceURL");
		settings.put("url", "http://127.0.0.1");
		// Back on the port-80 server, still with OAuth. This works there because both servers
		// check the same default client and user.
		snow.updateInitParams(settings);
		assertTrue(snow.updateTicket("web_42", alert("Major", 20)));
		assertEquals(2, instance.records.size());
	}

	@Test
	void mainSendsAnEventAndThreeUpdates() throws Exception {
		Hashtable settings = settings();
		// main reads its settings from the system properties, so they are copied in and their keys
		// are removed afterwards.
		System.getProperties().putAll(settings);
		try {
			SNOWITOMIntegrator.main(new String[0]);
		} finally {
			System.getProperties().keySet().removeAll(settings.keySet());
		}
		List<String> events = new ArrayList<String>();
		for (JSONObject record : instance.records)
			events.add(record.get("severity") + " " + record.get("time_of_event"));
		// Four events ten minutes apart with severities 2, 1, 3 and 3. There is no Timezone
		// setting and the default zone is left as it is, so the times are not shifted.
		assertEquals(Arrays.asList("2 2014-12-04 17:03:00", "1 2014-12-04 17:13:00", "3 2014-12-04 17:23:00", "3 2014-12-04 17:33:00"), events);
	}
}
