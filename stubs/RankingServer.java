import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's ranking server, which is not part of this project. It answers the
 * requests of the game's Server class on this machine (loopback only), holding everything in memory.
 *
 * Protocol: POST <Ranking-URL>/register, /login or /score with a form-encoded body of name,
 * password and score. The answer is one line of numbers separated by spaces:
 * register and login: 0 = ok, or an error code; score: "0 players global month week", or an error
 * code. A rank is 1 + the number of other players whose best score sent in that period (ever;
 * the calendar month, and the week from Monday, in which this score arrives) is higher.
 * Error codes (the game shows them as SRVRET<n>): 1 = name or password empty, 2 = name already
 * registered, 3 = unknown name, 4 = wrong password, 5 = score not a number. Other paths answer 404.
 *
 * Run: java stubs/RankingServer.java [port]  or  java -cp target/classes RankingServer [port]
 * (port 8099 by default), then start the game with Ranking-URL: http://localhost:<port>/ranking.
 * Tests: RankingServer.start(port) / stop() in the same JVM.
 */
public final class RankingServer {
   /** One score as it was sent. */
   private static final class Entry {
      final String name;
      final int score;
      final long time;

      Entry(String name, int score, long time) {
         this.name = name;
         this.score = score;
         this.time = time;
      }
   }

   private static HttpServer server;
   /** Registered names and their passwords. */
   private static final Map<String, String> passwords = new HashMap<>();
   /** Every score sent, in order. */
   private static final List<Entry> scores = new ArrayList<>();

   /** Starts the server with no accounts and no scores on localhost:port. */
   public static synchronized void start(int port) throws Exception {
      stop();
      passwords.clear();
      scores.clear();
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", RankingServer::handle);
      server.start();
   }

   /** Stops the server if it runs. */
   public static synchronized void stop() {
      if (server != null) {
         server.stop(0);
         server = null;
      }
   }

   public static void main(String[] args) throws Exception {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
      start(port);
      System.out.println("Ranking stand-in: Ranking-URL http://localhost:" + port + "/ranking (Ctrl-C stops it)");
   }

   /** Registers a name: 0, 1 (empty field) or 2 (name taken). */
   public static synchronized int register(String name, String password) {
      if (name.isEmpty() || password.isEmpty()) {
         return 1;
      }
      if (passwords.containsKey(name)) {
         return 2;
      }
      passwords.put(name, password);
      return 0;
   }

   /** Checks a login: 0, 1 (empty field), 3 (unknown name) or 4 (wrong password). */
   public static synchronized int login(String name, String password) {
      if (name.isEmpty() || password.isEmpty()) {
         return 1;
      }
      if (!passwords.containsKey(name)) {
         return 3;
      }
      return passwords.get(name).equals(password) ? 0 : 4;
   }

   /**
    * Keeps a score sent at time (ms) by a logged-in player and returns {0, players, global rank,
    * month rank, week rank}, the month and week being those of time, or {code} when the login fails.
    */
   public static synchronized int[] submit(String name, String password, int score, long time) {
      int status = login(name, password);
      if (status != 0) {
         return new int[]{status};
      }
      scores.add(new Entry(name, score, time));
      LocalDate day = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
      long month = day.withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
      long week = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
      Set<String> players = new HashSet<>();
      for (Entry entry : scores) {
         players.add(entry.name);
      }
      return new int[]{0, players.size(), rank(name, score, Long.MIN_VALUE), rank(name, score, month), rank(name, score, week)};
   }

   /** 1 + the number of other players with a higher score sent at or after since. */
   private static int rank(String name, int score, long since) {
      Set<String> better = new HashSet<>();
      for (Entry entry : scores) {
         if (entry.time >= since && entry.score > score && !entry.name.equals(name)) {
            better.add(entry.name);
         }
      }
      return better.size() + 1;
   }

   /** Answers one request of the protocol above. */
   private static void handle(HttpExchange exchange) throws java.io.IOException {
      String path = exchange.getRequestURI().getPath();
      String action = path.substring(path.lastIndexOf('/') + 1);
      Map<String, String> form = new HashMap<>();
      InputStream in = exchange.getRequestBody();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) > 0; ) {
         body.write(buffer, 0, n);
      }
      for (String pair : body.toString("UTF-8").split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) {
            form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
         }
      }
      String name = form.getOrDefault("name", "");
      String password = form.getOrDefault("password", "");
      String answer;
      if (!"POST".equals(exchange.getRequestMethod())) {
         answer = null;
      } else if (action.equals("register")) {
         answer = String.valueOf(register(name, password));
      } else if (action.equals("login")) {
         answer = String.valueOf(login(name, password));
      } else if (action.equals("score")) {
         int[] result;
         try {
            result = submit(name, password, Integer.parseInt(form.getOrDefault("score", "")), System.currentTimeMillis());
         } catch (NumberFormatException e) {
            result = new int[]{5};
         }
         StringBuilder line = new StringBuilder();
         for (int value : result) {
            line.append(line.length() > 0 ? " " : "").append(value);
         }
         answer = line.toString();
      } else {
         answer = null;
      }
      byte[] bytes = (answer == null ? "not found\n" : answer + "\n").getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
   }
}
