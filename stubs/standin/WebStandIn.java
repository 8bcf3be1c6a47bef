/*
 * Stand-in for the web hosts that the app fetches from, which this machine cannot reach: the Bing
 * web search endpoint, lyric and chord pages, the MusicBrainz track lookup, the licence server
 * and the update server. It answers from the files beside it in stubs/ and listens on 127.0.0.1,
 * http on port 80 and https on 443; stubs/hosts points the host names here (README).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn implements HttpHandler {
	static final File DIR = new File("stubs");
	static final File PAGES = new File(DIR, "pages");
	/** The update server's newest version code of each build type */
	public static File versions = new File(DIR, "versions.txt");
	// Made at build time by keytool (pom.xml), with the host names as subject alternative names
	static final String KEY_STORE = "target/stubs/standin.p12";
	static final char[] PASSWORD = "changeit".toCharArray();

	private static boolean started = false;

	/** Starts both servers once for this JVM. */
	public static synchronized void start() throws Exception {
		if (started) return;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", new WebStandIn());
		http.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(KEY_STORE), PASSWORD);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", new WebStandIn());
		https.start();
		started = true;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String query = exchange.getRequestURI().getRawQuery();
		if (host.equals("api.cognitive.microsoft.com")) {
			String key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
			if (key == null || !key.matches("[0-9A-Za-z]{32}")) {
				answer(exchange, 401, "application/json", "{\"error\":\"Access denied due to invalid subscription key\"}");
			} else {
				answer(exchange, 200, "application/json", search(param(query, "q"), Integer.parseInt(param(query, "count"))));
			}
		} else if (host.equals("musicbrainz.org")) {
			answer(exchange, 200, "text/xml", track(param(query, "title"), param(query, "artist")));
		} else if (host.equals("www.licence-server.example")) {
			answer(exchange, 200, "text/plain", "LICENCE_INVALID");
		} else if (host.equals("updates.example")) {
			answer(exchange, 200, "text/plain", version(param(query, "build"), Integer.parseInt(param(query, "version"))));
		} else {
			File page = new File(new File(PAGES, host), exchange.getRequestURI().getPath());
			if (page.isFile()) {
				answer(exchange, 200, "text/html; charset=utf-8", read(page));
			} else {
				answer(exchange, 404, "text/plain", "not found");
			}
		}
	}

	/**
	 * q is "(site:A OR site:B) words": the pages of those hosts whose text holds every word, at
	 * most count of them. Without the clause every host is searched.
	 */
	static String search(String q, int count) throws IOException {
		List<String> sites = null;
		if (q.startsWith("(")) {
			sites = new ArrayList<String>();
			for (String site : q.substring(1, q.indexOf(')')).split(" OR ")) sites.add(site.trim().replaceFirst("^site:", ""));
			q = q.substring(q.indexOf(')') + 1);
		}
		List<String> words = Arrays.asList(q.trim().toLowerCase().split("\\s+"));
		StringBuilder json = new StringBuilder("{\"webPages\":{\"value\":[");
		int found = 0;
		for (File hostDir : PAGES.listFiles()) {
			if (sites != null && !sites.contains(hostDir.getName())) continue;
			for (File page : pagesUnder(hostDir)) {
				String html = read(page);
				String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
				boolean all = true;
				for (String word : words) all &= text.toLowerCase().contains(word);
				if (!all || found == count) continue;
				Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
				String url = "http://" + hostDir.getName() + page.getPath().substring(hostDir.getPath().length());
				json.append(found++ > 0 ? "," : "").append("{\"name\":").append(quote(title.find() ? title.group(1) : ""))
						.append(",\"snippet\":").append(quote(text.substring(0, Math.min(150, text.length()))))
						.append(",\"url\":").append(quote(url)).append("}");
			}
		}
		return json.append("]}}").toString();
	}

	/** The first track of tracks.txt with this title and artist, its duration in ms. */
	static String track(String title, String artist) throws IOException {
		for (String line : read(new File(DIR, "tracks.txt")).split("\n")) {
			String[] field = line.split("\\|");
			if (field.length == 3 && field[0].equalsIgnoreCase(title) && field[1].equalsIgnoreCase(artist)) {
				return "<metadata><track-list count=\"1\"><track><title>" + field[0] + "</title><duration>" + field[2].trim()
						+ "</duration></track></track-list></metadata>";
			}
		}
		return "<metadata><track-list count=\"0\"/></metadata>";
	}

	/** VERSION_AVAILABLE when versions holds a newer code for this build type than the one asked about. */
	static String version(String build, int code) throws IOException {
		for (String line : read(versions).split("\n")) {
			String[] field = line.split("\\|");
			if (field.length == 2 && field[0].equals(build) && Integer.parseInt(field[1].trim()) > code) return "VERSION_AVAILABLE";
		}
		return "VERSION_OK";
	}

	static List<File> pagesUnder(File dir) {
		List<File> pages = new ArrayList<File>();
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) pages.addAll(pagesUnder(file));
			else pages.add(file);
		}
		return pages;
	}

	static String param(String query, String name) throws IOException {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		}
		return "";
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
