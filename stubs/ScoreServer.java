// Stand-in for the online score server (scores.example/scoreservice.php), which cannot be had.
// Not the real service: a small HTTP server on 127.0.0.1 that keeps users and scores in memory.
// Start: java stubs/ScoreServer.java PORT; the game reaches it through the JVM settings
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT (see README.md).
//
// A request is GET ...?a=0x<hex>: one byte a char, each char XORed with the preceding original
// char, the first with the request's length. Requests and replies:
//   valid,<user>,<password>                         ss:OK, or ss:ER when the password is wrong;
//                                                    a user's first request registers the password
//   add,<name>,<password>,<game id>,<points>        ss:OK<place among that game id's scores>, or
//                                                    ss:ER when the password is wrong
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
   private static final Map<String, String> passwords = new HashMap<>();
   private static final Map<String, List<Integer>> scores = new HashMap<>();

   public static void main(String[] args) throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
      server.createContext("/", ScoreServer::handle);
      server.start();
      System.out.println("score server on 127.0.0.1:" + args[0]);
   }

   static String decode(String hex) {
      int length = hex.length() / 2;
      StringBuilder text = new StringBuilder();
      int previous = length & 0xFF;
      for (int i = 0; i < length; i++) {
         int original = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ previous;
         text.append((char) original);
         previous = original;
      }
      return text.toString();
   }

   static synchronized String answer(String request) {
      String[] fields = request.split(",", -1);
      if (fields.length < 3 || !(fields[0].equals("valid") || fields[0].equals("add") && fields.length == 5)) {
         return "ss:ER bad request";
      }
      String known = passwords.putIfAbsent(fields[1], fields[2]);
      if (known != null && !known.equals(fields[2])) {
         return "ss:ER wrong password";
      }
      if (fields[0].equals("valid")) {
         return "ss:OK";
      }
      int points;
      try {
         points = Integer.parseInt(fields[4]);
      } catch (NumberFormatException e) {
         return "ss:ER bad points";
      }
      List<Integer> game = scores.computeIfAbsent(fields[3], id -> new ArrayList<>());
      game.add(points);
      int place = 1;
      for (int other : game) {
         if (other > points) {
            place++;
         }
      }
      return "ss:OK" + place;
   }

   static void handle(HttpExchange exchange) throws java.io.IOException {
      String query = exchange.getRequestURI().getRawQuery();
      String reply;
      if (query == null || !query.startsWith("a=0x")) {
         reply = "ss:ER bad request";
      } else {
         String request = decode(query.substring(4));
         reply = answer(request);
         System.out.println(request + " -> " + reply);
      }
      byte[] body = reply.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }
}
