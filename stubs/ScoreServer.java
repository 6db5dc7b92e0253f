import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, which is not rebuilt. Bound to 127.0.0.1 only, it serves
 * what ScoreScreen asks through the phone's WAP proxy (the SMS info and download.aspx) and the SMS
 * gateway that the SMS stand-in posts to. Every answer is computed from the uploads it got.
 */
public final class ScoreServer {
	// The service code and the number that FreeSMSInfo.txt gives.
	private static final String SMS_INFO = "8|10669588";

	// Each upload: mc, game id, score, name.
	private final List<String[]> uploads = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/scorewithprize/FreeSMSInfo.txt", exchange -> answer(exchange, SMS_INFO));
		server.createContext("/sms", exchange -> answer(exchange, scores.receiveSms(body(exchange))));
		server.createContext("/scorewithprize/download.aspx",
				exchange -> answer(exchange, scores.table(form(body(exchange)))));
		server.start();
		return server;
	}

	/**
	 * Keeps an upload from "<code> 0*SCO_<mc>_<game id>_<product>_<score>_<name>_<passcode>", the
	 * name %-encoded as UTF-8.
	 */
	synchronized String receiveSms(String text) throws IOException {
		String[] parts = text.substring(text.indexOf("0*SCO_") + 6).split("_");
		String name = String.join("_", Arrays.asList(parts).subList(4, parts.length - 1));
		name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
		uploads.add(new String[] { parts[0], parts[1], parts[3], name });
		return "OK";
	}

	/**
	 * The table of the posted game id, best first, at most 5 rows, after this phone's (mc) best
	 * score with its rank and the rank of the posted score: "S:|best:bestRank|rank:\n" then
	 * "rank|name|score|" for each row.
	 */
	synchronized String table(Map<String, String> query) {
		List<String[]> game = new ArrayList<>();
		for (String[] upload : uploads) {
			if (upload[1].equals(query.get("gameid"))) {
				game.add(upload);
			}
		}
		game.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
		int best = 0;
		for (String[] upload : game) {
			if (upload[0].equals(query.get("mc"))) {
				best = Math.max(best, Integer.parseInt(upload[2]));
			}
		}
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < game.size() && i < 5; i++) {
			rows.append(i + 1).append('|').append(game.get(i)[3]).append('|').append(game.get(i)[2]).append('|');
		}
		return "S:|" + best + ":" + (best > 0 ? rank(game, best) : 0) + "|"
				+ rank(game, Integer.parseInt(query.get("score"))) + ":\n" + rows;
	}

	// One more than the uploads that beat the score.
	private static int rank(List<String[]> game, int score) {
		int rank = 1;
		for (String[] upload : game) {
			if (Integer.parseInt(upload[2]) > score) {
				rank++;
			}
		}
		return rank;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			fields.put(pair.substring(0, Math.max(eq, 0)), pair.substring(eq + 1));
		}
		return fields;
	}

	private static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			bytes.write(b);
		}
		return bytes.toString("UTF-8");
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
