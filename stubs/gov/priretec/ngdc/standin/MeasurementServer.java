package gov.priretec.ngdc.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the measurement server www.ngdc.priretec.gov, which cannot be had here. An HTTPS
 * server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1:
 * - POST /crowdmag/measurements and /crowdmag/flight_measurements take a JSON body. It must carry
 *   a device and the app_id this server accepts, and a non-empty data array whose entries carry
 *   obsTime, elem_X, elem_Y and elem_Z as numbers; the flight path also needs start, end and
 *   flight. An accepted body is kept (posts, entries) and answered 201; any other body gets 400.
 * - GET /geomag/crowdmag/mobilemessage.json serves the message file it is given (404 without one).
 * The key and its self-signed certificate for www.ngdc.priretec.gov are made with keytool by the
 * build (target/standin/server.p12, trusted through target/standin/truststore.p12); no key is
 * committed. By hand, as root after `mvn test-compile`:
 *   java -cp target/classes gov.priretec.ngdc.standin.MeasurementServer [port] [message file]
 */
public class MeasurementServer {

	public static final String HOST = "www.ngdc.priretec.gov";
	public static final String PASSWORD = "changeit";

	/** Accepted bodies, in order, with the path they came to. */
	public final List<Map<String, Object>> posts = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
	/** Every accepted data entry. */
	public final List<Map<String, Object>> entries = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	public volatile String appId = "gov.priretec.ngdc.wmm";
	public volatile File messageFile;

	private final HttpsServer server;

	public MeasurementServer(int port, File keyStore, File messageFile) throws Exception {
		this.messageFile = messageFile;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, PASSWORD.toCharArray());
		// In a Robolectric JVM, Conscrypt is the first provider and the JDK's own TLS engine cannot
		// start there (its EC groups fail under Conscrypt), so the server uses Conscrypt's.
		SSLContext ssl = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/crowdmag/measurements", ex -> post(ex, false));
		server.createContext("/crowdmag/flight_measurements", ex -> post(ex, true));
		server.createContext("/geomag/crowdmag/mobilemessage.json", this::message);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void post(HttpExchange ex, boolean flight) throws IOException {
		int code = 400;
		if ("POST".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().equals(ex.getHttpContext().getPath())) {
			try {
				Object body = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).parse();
				if (accept(body, flight)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> json = (Map<String, Object>)body;
					for (Object entry : (List<?>)json.get("data")) {
						@SuppressWarnings("unchecked")
						Map<String, Object> e = (Map<String, Object>)entry;
						entries.add(e);
					}
					posts.add(json);
					paths.add(ex.getRequestURI().getPath());
					code = 201;
				}
			} catch (RuntimeException e) {
				// Not JSON: 400
			}
		}
		reply(ex, code, new byte[0]);
	}

	private boolean accept(Object body, boolean flight) {
		if (!(body instanceof Map)) return false;
		Map<?, ?> json = (Map<?, ?>)body;
		if (!(json.get("device") instanceof String) || !appId.equals(json.get("app_id"))) return false;
		if (flight && !(json.get("start") instanceof String && json.get("end") instanceof String && json.get("flight") instanceof String)) return false;
		if (!(json.get("data") instanceof List) || ((List<?>)json.get("data")).isEmpty()) return false;
		for (Object entry : (List<?>)json.get("data")) {
			if (!(entry instanceof Map)) return false;
			for (String key : new String[] {"obsTime", "elem_X", "elem_Y", "elem_Z"}) {
				if (!(((Map<?, ?>)entry).get(key) instanceof Number)) return false;
			}
		}
		return true;
	}

	private void message(HttpExchange ex) throws IOException {
		File file = messageFile;
		if (!"GET".equals(ex.getRequestMethod()) || file == null || !file.isFile()) {
			reply(ex, 404, new byte[0]);
		} else {
			reply(ex, 200, Files.readAllBytes(file.toPath()));
		}
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A small JSON reader: objects become maps, arrays lists, numbers Double or Long. */
	private static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object parse() {
			Object value = value();
			space();
			if (i != s.length()) throw new IllegalArgumentException("trailing text");
			return value;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		private boolean next(char c) {
			space();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
		}

		private Object value() {
			space();
			if (next('{')) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				if (next('}')) return map;
				do {
					space();
					String key = string();
					expect(':');
					map.put(key, value());
				} while (next(','));
				expect('}');
				return map;
			}
			if (next('[')) {
				List<Object> list = new ArrayList<Object>();
				if (next(']')) return list;
				do {
					list.add(value());
				} while (next(','));
				expect(']');
				return list;
			}
			if (i < s.length() && s.charAt(i) == '"') return string();
			for (String word : new String[] {"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String num = s.substring(start, i);
			if (num.matches("-?\\d+")) return Long.valueOf(num);
			return Double.valueOf(num);
		}

		private String string() {
			if (i >= s.length() || s.charAt(i) != '"') throw new IllegalArgumentException("expected string at " + i);
			StringBuilder b = new StringBuilder();
			for (i++; s.charAt(i) != '"'; i++) {
				char c = s.charAt(i);
				if (c == '\\') {
					c = s.charAt(++i);
					if (c == 'u') {
						c = (char)Integer.parseInt(s.substring(i + 1, i + 5), 16);
						i += 4;
					} else {
						int k = "bfnrt".indexOf(c);
						if (k >= 0) c = "\b\f\n\r\t".charAt(k);
					}
				}
				b.append(c);
			}
			i++;
			return b.toString();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		File message = args.length > 1 ? new File(args[1]) : null;
		File keyStore = new File(args.length > 2 ? args[2] : "target/standin/server.p12");
		final MeasurementServer server = new MeasurementServer(port, keyStore, message);
		System.out.println("Measurement server stand-in on https://" + HOST + ":" + port + " (127.0.0.1), key " + keyStore);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
	}
}
