/*
 * Drives CustomWebhookIntegrator against one HTTP StandInServer that is started on a free port for
 * the whole class. Its request log is emptied before each test, so every test can read bodies()
 * from index 0. Each test builds settings with settings(), which points the webhook at a path on
 * that server. It then calls createTicket or updateTicket with Alerts.alert arrays and compares
 * the bodies or auth labels the server recorded. The path decides the answer: /hook takes
 * anything, /hook/basic and /hook/key want credentials, and any other path gets 404.
 */
package obdaBex;

import static obdaBex.Alerts.alert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class CustomWebhookIntegratorTest {

	static StandInServer stub;

	@BeforeAll
	static void start() throws Exception {
		stub = StandInServer.start(0, null, null);
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	@BeforeEach
	void clear() {
		stub.received.clear();
	}

	/**
	 * Returns a new table on each call, so a test can change keys freely; with authType "No Auth",
	 * /hook/basic answers 401, which the first test relies on.
	 */
	static Hashtable settings(String path, String payload) {
		Hashtable settings = new Hashtable();
		settings.put("webhookURL", "http://127.0.0.1:" + stub.port() + path);
		settings.put("httpMethod", "POST");
		settings.put("contentType", "application/json");
		settings.put("payload", payload);
		settings.put("authType", "No Auth");
		return settings;
	}

	/**
	 * Bodies in the order the server received them; index n is the n-th request since clear().
	 */
	static List<String> bodies() {
		List<String> bodies = new ArrayList<String>();
		for (StandInServer.Received request : stub.received)
			bodies.add(request.body);
		return bodies;
	}

	@Test
	void opensAndUpdatesTicketsOnlyWhenTheHookTakesThem() throws Exception {
		// $prior takes element 0 of the alert. $ticketID takes the key passed to updateTicket, or
		// on create the alert's element 9, "web_42", which createTicket must also return.
		CustomWebhookIntegrator hook = new CustomWebhookIntegrator(settings("/hook", "{\"text\": \"$prior $ticketID\"}"));
		assertEquals("web_42", hook.createTicket(alert("Critical", 20)));
		assertTrue(hook.updateTicket("web_43", alert("Major", 20)));
		assertEquals(Arrays.asList("{\"text\": \"Critical web_42\"}", "{\"text\": \"Major web_43\"}"), bodies());
		// /hook/basic without credentials answers 401 and /elsewhere answers 404; either way
		// createTicket must give "" and updateTicket false. Counting from 0, request 5 is the
		// update sent to /elsewhere.
		for (String refusing : new String[] { "/hook/basic", "/elsewhere" }) {
			hook.updateInitParams(settings(refusing, "{}"));
			assertEquals("", hook.createTicket(alert("Critical", 20)));
			assertFalse(hook.updateTicket("web_42", alert("Major", 20)));
		}
		assertEquals(404, stub.received.get(5).status);
	}

	@Test
	void authenticatesWithBasicOrAnApiKey() throws Exception {
		Hashtable basic = settings("/hook/basic", "{}");
		basic.put("authType", "Basic Auth");
		basic.put("user", "admin");
		basic.put("password", "admin123");
		Hashtable header = settings("/hook/key", "{}");
		header.put("authType", "API Key");
		header.put("addTo", "Header");
		header.put("key", "X-API-Key");
		header.put("apiKey", "key123");
		// The clone differs only in addTo, so the same key must now reach the server as a query
		// parameter instead of a header.
		Hashtable query = (Hashtable) header.clone();
		query.put("addTo", "Query Params");
		for (Hashtable settings : new Hashtable[] { basic, header, query })
			assertEquals("web_42", new CustomWebhookIntegrator(settings).createTicket(alert("Critical", 20)));
		// With the wrong key the fourth request matches neither the header nor the query, so the
		// server records a null auth and answers 401, and updateTicket must report false.
		query.put("apiKey", "wrong");
		assertFalse(new CustomWebhookIntegrator(query).updateTicket("web_42", alert("Major", 20)));
		List<String> auths = new ArrayList<String>();
		for (StandInServer.Received request : stub.received)
			auths.add(request.auth);
		assertEquals(Arrays.asList("basic admin", "key in header X-API-Key", "key in query X-API-Key", null), auths);
	}

	@Test
	void fillsEveryPlaceholderOfAnEventBasedAlert() throws Exception {
		Hashtable settings = settings("/hook", "{\"a\": \"$prior $ctype / $cname\", \"b\": \"$test $measure $info $pdesc $LastMeasure\", "
				+ "\"c\": \"$service $Service $zone $layer $starttime $ticketID $alertID\", \"d\": \"$DD|$hostname|$Hostname|$hostIP|$HostIP|$HostIp\"}");
		// With both flags on, the payload may use every placeholder below, including $LastMeasure,
		// which takes element 19 (2.5).
		settings.put("isEventBasedTroubleTicketingEnabled", Boolean.TRUE);
		settings.put("isShowLastMeasureInTTWebServiceIntegration", Boolean.TRUE);
		CustomWebhookIntegrator hook = new CustomWebhookIntegrator(settings);
		// These are the expected d fields for alert sizes 20 to 23. Each extra element fills one
		// more group: element 20 the DD text, 21 both hostname spellings, 22 all three IP
		// spellings. A missing element shows as "-", and each value is followed by a space.
		String[] hosts = { "- |- |- |- |- |- ", "dd text |- |- |- |- |- ", "dd text |host1 |host1 |- |- |- ",
				"dd text |host1 |host1 |192.0.2.10 |192.0.2.10 |192.0.2.10 " };
		for (int size = 20; size <= 23; size++)
			assertEquals("web_42", hook.createTicket(alert("Critical", size)));
		// Size 19 drops element 19, the value $LastMeasure needs; create and update must still
		// succeed, as requests 4 and 5.
		assertEquals("web_42", hook.createTicket(alert("Critical", 19)));
		assertTrue(hook.updateTicket("web_42", alert("Major", 19)));
		// With this flag off, request 6 must leave $LastMeasure in the text unreplaced, even
		// though the alert carries element 19.
		settings.put("isShowLastMeasureInTTWebServiceIntegration", Boolean.FALSE);
		hook.updateInitParams(settings);
		assertTrue(hook.updateTicket("web_42", alert("Major", 23)));
		// $service and $Service must give the same value, as must the three host IP spellings;
		// $measure takes element 16 and $info element 17, url+/home.
		for (int size = 20; size <= 23; size++)
			assertEquals("{\"a\": \"Critical Apache Web \\/ web:80\", \"b\": \"HTTP ResponseTime url+/home HTTP slow 2.5\", "
					+ "\"c\": \"Shop Shop Zone1 Web Server 12/04/2014 17:03 web_42 42\", \"d\": \"" + hosts[size - 20] + "\"}", bodies().get(size - 20));
		assertTrue(bodies().get(6).contains("HTTP slow $LastMeasure"));
	}

	@Test
	void listsTheTestsAndMessagesOfAPlainAlert() throws Exception {
		CustomWebhookIntegrator hook = new CustomWebhookIntegrator(settings("/hook", "{\"tests\": \"$test\", \"layer\": \"$layer\", \"text\": \"$pdesc\"}"));
		Object[] alert = alert("Critical", 20);
		// Element 11 holds two comma-separated entries, each priority|+info|test|measure|number.
		// The expected text numbers one message per entry. The +HomePage info is added in braces,
		// and the bare + adds nothing.
		alert[11] = "Critical|+HomePage|HttpTest|ResponseTime|101,Major|+|DiskSpaceTest|PercentUsed|102";
		hook.createTicket(alert);
		assertEquals("{\"tests\": \"HTTP,Disk Space\", \"layer\": \"Web Server\", \"text\": \" 1. HTTP/Response time of web:80 on port 80 is high"
				+ " {HomePage} 2. Disk Space/Disk space of Apache Web Server web:80 is running out\"}", bodies().get(0));
		// The placeholders are reordered and $layer sits under a different key, yet the three
		// values must come out as before.
		new CustomWebhookIntegrator(settings("/hook", "{\"text\": \"$pdesc\", \"at\": \"$layer\", \"tests\": \"$test\"}")).createTicket(alert);
		assertEquals("{\"text\": \" 1. HTTP/Response time of web:80 on port 80 is high {HomePage} 2. Disk Space/Disk space of Apache Web Server"
				+ " web:80 is running out\", \"at\": \"Web Server\", \"tests\": \"HTTP,Disk Space\"}", bodies().get(1));
		// With $pdesc and $test in one value, each numbered message loses its "Test/" prefix. The
		// text after $pdesc is repeated per entry with that entry's test, so it gives "...
		// {HomePage} on HTTP 2. ... on Disk Space".
		new CustomWebhookIntegrator(settings("/hook", "{\"text\": \"$pdesc on $test\", \"who\": \"$cname\"}")).createTicket(alert);
		assertEquals("{\"text\": \" 1. Response time of web:80 on port 80 is high {HomePage} on HTTP 2. Disk space of Apache Web Server"
				+ " web:80 is running out on Disk Space\", \"who\": \"web:80\"}", bodies().get(2));
	}

	@Test
	void formatsTheTitleAndCutsLongText() throws Exception {
		Hashtable settings = settings("/hook", "{\"title\": \"$title\", \"text\": \"$pdesc\"}");
		// titleFormat fills $title with its own placeholders, here giving "Critical on web:80 at
		// 12/04/2014 17:03" with no length limit.
		settings.put("titleFormat", "$prior on $cname at $starttime");
		CustomWebhookIntegrator hook = new CustomWebhookIntegrator(settings);
		hook.createTicket(alert("Critical", 20));
		// A blank titleFormat gives a default title starting "Major - Apache W". Both limits cut
		// the same way: the first max - 4 characters stay and "..." follows. So "HTTP access is
		// very slow" with limit 12 becomes "HTTP acc..." (8 + 3), and the title with limit 20
		// keeps 16 characters.
		settings.put("titleFormat", " ");
		settings.put("maxTitleLength", "20");
		settings.put("maxDescriptionLength", "12");
		hook.updateInitParams(settings);
		Object[] alert = alert("Major", 20);
		alert[6] = "HTTP access is very slow";
		hook.updateTicket("web_42", alert);
		assertEquals(Arrays.asList("{\"title\": \"Critical on web:80 at 12/04/2014 17:03\", \"text\": \"HTTP slow\"}",
				"{\"title\": \"Major - Apache W...\", \"text\": \"HTTP acc...\"}"), bodies());
	}

	@Test
	void trustsAnUnsignedCertificate(@TempDir Path dir) throws Exception {
		// The JDK's keytool makes a self-signed RSA key for CN=localhost in a PKCS12 file under
		// the temporary directory; the HTTPS server below serves it.
		String keystore = dir.resolve("stand-in.p12").toString();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
				"-keystore", keystore, "-storepass", "changeit", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		StandInServer https = StandInServer.start(0, keystore, "changeit");
		try {
			Hashtable settings = settings("/hook", "{}");
			settings.put("webhookURL", "https://127.0.0.1:" + https.port() + "/hook");
			CustomWebhookIntegrator hook = new CustomWebhookIntegrator(settings);
			assertEquals("web_42", hook.createTicket(alert("Critical", 20)));
			hook.doTheSSL();
			HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + https.port() + "/hook").openConnection();
			assertEquals(200, connection.getResponseCode());
			// Two requests: the ticket POST and the direct connection's request, both to /hook.
			assertEquals(2, https.received.size());
		} finally {
			https.stop();
		}
	}

	@Test
	void mainSendsAnAlertAndItsUpdates() throws Exception {
		// main reads the webhook address from the webhookURL system property, which is cleared
		// afterwards so that later tests do not see it.
		System.setProperty("webhookURL", "http://127.0.0.1:" + stub.port() + "/hook");
		try {
			CustomWebhookIntegrator.main(new String[0]);
		} finally {
			System.clearProperty("webhookURL");
		}
		// main must send four alerts in this priority order, all with the same fixed text; the /
		// after External Web arrives escaped as \/.
		List<String> expected = new ArrayList<String>();
		for (String priority : new String[] { "Critical", "Major", "Minor", "Normal" })
			expected.add("{\t\"text\": \"" + priority + " - External Web \\/ google2:80  - HTTP access is slow{HomePage},"
					+ "Server response time is high{HomePage} - Testing teams init param no auth\"}");
		assertEquals(expected, bodies());
	}
}
