/*
 * Stand-in for an OAuth2 token endpoint and Microsoft Graph's sendMail, which this machine lacks,
 * on the JDK's HTTP server. POST /token takes the client credentials grant and answers a fresh
 * access_token for Stubs.CLIENT_ID and Stubs.CLIENT_SECRET, else 401 without one. POST
 * /v1.0/users/{user}/sendMail takes a token issued here (else 401), parses the body as strict JSON
 * (else 400), prints and keeps its message and answers 202.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.Strictness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpStub {

   /**
    * One sendMail call: the mailbox named in the path and the message object of its JSON.
    */
   public record Sent(String mailbox, JsonObject message) {
   }

   public static final Set<String>  tokens   = ConcurrentHashMap.newKeySet();
   public static final List<Sent>   messages = new CopyOnWriteArrayList<Sent>();
   private static final Gson        strict   = new GsonBuilder().setStrictness(Strictness.STRICT).create();

   public static void start(int port) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      server.createContext("/token", exchange -> {
         Map<String, String> form = new HashMap<String, String>();
         for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", UTF_8));
         }
         if (Stubs.CLIENT_ID.equals(form.get("client_id")) && Stubs.CLIENT_SECRET.equals(form.get("client_secret"))
               && "client_credentials".equals(form.get("grant_type"))) {
            String token = UUID.randomUUID().toString();
            // Issued tokens are kept for the whole run and never expire, though the answer says
            // expires_in 3600. The scope sent is not checked, while the Microsoft identity
            // platform requires one for this grant.
            tokens.add(token);
            answer(exchange, 200, "{\"access_token\": \"" + token + "\", \"token_type\": \"Bearer\", \"expires_in\": 3600}");
         } else {
            answer(exchange, 401, "{\"error\": \"invalid_client\"}");
         }
      });
      server.createContext("/v1.0/users/", exchange -> {
         String[] path = exchange.getRequestURI().getPath().split("/");
         String authorization = exchange.getRequestHeaders().getFirst("Authorization");
         if (path.length != 5 || !path[4].equals("sendMail")) {
            answer(exchange, 404, "{\"error\": {\"code\": \"NotFound\"}}");
         } else if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            answer(exchange, 401, "{\"error\": {\"code\": \"InvalidAuthenticationToken\"}}");
         } else {
            try {
               JsonObject message = strict.fromJson(new String(exchange.getRequestBody().readAllBytes(), UTF_8), JsonObject.class)
                     .getAsJsonObject("message");
               System.out.println("Graph stand-in: sendMail for " + path[3] + ":\n" + message);
               messages.add(new Sent(path[3], message));
               answer(exchange, 202, "");
            } catch (RuntimeException e) {
               answer(exchange, 400, "{\"error\": {\"code\": \"ErrorInvalidRequest\", \"message\": \"" + e.getClass().getSimpleName() + "\"}}");
            }
         }
      });
      server.start();
   }

   private static void answer(HttpExchange exchange, int status, String json) throws IOException {
      byte[] bytes = json.getBytes(UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
   }
}
