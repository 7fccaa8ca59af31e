/*
 * Stand-in for the game's HTTP server (www.game-studio.example), which can't be had. Run from the
 * project folder with: java stubs/GameServer.java
 *
 * It listens on 127.0.0.1 port 80, and stubs/hosts points the game's host name there.
 *   /high_scores.php?page=P                       page P of the score table, ten rows a page
 *   /high_scores.php?score=S&level=L&name=N       adds the row and answers the page that holds it
 *   /weekly/<file>                                a file from stubs/weekly
 * Table rows are "rank,name,score,level", highest score first. The table starts from
 * stubs/high_scores.txt ("name,score,level" lines) and is kept while the server runs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
	private static final int PAGE_SIZE = 10;
	private static final Path STUBS = Paths.get("stubs");

	private final List<String[]> mScores = new ArrayList<String[]>();

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer();
		for (String line : Files.readAllLines(STUBS.resolve("high_scores.txt"))) {
			if (line.length() > 0) {
				server.addScore(line.split(","));
			}
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/high_scores.php", server::scores);
		http.createContext("/weekly/", server::weekly);
		http.start();
		System.out.println("GameServer listening on 127.0.0.1:80");
	}

	/** Inserts name, score, level after every row with a higher or equal score; returns its index. */
	private synchronized int addScore(String[] row) {
		int score = Integer.parseInt(row[1]);
		int i = 0;
		while (i < mScores.size() && Integer.parseInt(mScores.get(i)[1]) >= score) {
			i++;
		}
		mScores.add(i, row);
		return i;
	}

	private synchronized String page(int page) {
		StringBuilder sb = new StringBuilder();
		for (int i = page * PAGE_SIZE; i < mScores.size() && i < (page + 1) * PAGE_SIZE; i++) {
			String[] row = mScores.get(i);
			sb.append(i + 1).append(',').append(row[0]).append(',').append(row[1]).append(',').append(row[2]).append('\n');
		}
		return sb.toString();
	}

	private void scores(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		try {
			int page;
			if (q.containsKey("score")) {
				String[] row = { q.getOrDefault("name", ""), "" + Integer.parseInt(q.get("score")), "" + Integer.parseInt(q.get("level")) };
				page = addScore(row) / PAGE_SIZE;
			} else {
				page = Integer.parseInt(q.getOrDefault("page", "0"));
			}
			send(ex, 200, page(page).getBytes(StandardCharsets.UTF_8));
		} catch (NumberFormatException e) {
			send(ex, 400, new byte[0]);
		}
	}

	private void weekly(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/weekly/".length());
		Path file = STUBS.resolve("weekly").resolve(name);
		if (!Files.isRegularFile(file)) {
			send(ex, 404, new byte[0]);
		} else {
			send(ex, 200, Files.readAllBytes(file));
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
