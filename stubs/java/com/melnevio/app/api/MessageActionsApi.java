/*
 * Stand-in for the app's API, which can't be had here: it serves POST /api/collaboration/push/message-actions
 * over HTTPS as the app's fixed host. The JVM that runs the app reaches it through its https.proxyHost and
 * https.proxyPort settings, which point at this machine: the stand-in takes the CONNECT tunnel for the app's
 * hosts on that port and answers inside it with the certificate that scripts/api-certificate.sh makes, which
 * the JVM's trust store holds. It accepts the action tokens that it issued, answers each action from what it
 * was sent, and gives an error status for bad input.
 */
package com.melnevio.app.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageActionsApi {
  private static final Set<String> HOSTS = Set.of("api.service.example:443", "api.service-es.example:443");
  private static final DateTimeFormatter ISO =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final ExecutorService threads = Executors.newCachedThreadPool();
  private final HttpsServer server;
  private final ServerSocket tunnel;

  /** Starts it alone: the port that https.proxyPort names, then the action tokens that it accepts. */
  public static void main(String[] args) throws Exception {
    MessageActionsApi api = new MessageActionsApi(Integer.parseInt(args[0]));
    api.tokens.addAll(Arrays.asList(args).subList(1, args.length));
    System.out.println("Message actions API on port " + args[0]);
  }

  /** Listens on the given port of this machine; the keystore is melnevio.api.keystore or target's. */
  public MessageActionsApi(int port) throws Exception {
    char[] password = "melnevio".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream stream = new FileInputStream(System.getProperty("melnevio.api.keystore", "target/api-keystore.p12"))) {
      keys.load(stream, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/collaboration/push/message-actions", this::handle);
    server.setExecutor(threads);
    server.start();
    tunnel = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    threads.execute(() -> {
      while (!tunnel.isClosed()) {
        try {
          Socket client = tunnel.accept();
          threads.execute(() -> connect(client));
        } catch (IOException closed) {
          return;
        }
      }
    });
  }

  /** A new action token that the API accepts, as a push would carry it. */
  public String issue() {
    String token = "action-" + UUID.randomUUID();
    tokens.add(token);
    return token;
  }

  public void stop() throws IOException {
    tunnel.close();
    server.stop(0);
    threads.shutdownNow();
  }

  private void connect(Socket client) {
    try (client; Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
      InputStream in = client.getInputStream();
      String[] request = line(in).split(" ");
      while (!line(in).isEmpty()) continue;
      OutputStream out = client.getOutputStream();
      if (request.length < 2 || !"CONNECT".equals(request[0]) || !HOSTS.contains(request[1])) {
        out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      out.flush();
      threads.execute(() -> {
        try {
          https.getInputStream().transferTo(out);
          client.shutdownOutput();
        } catch (IOException ignored) { }
      });
      in.transferTo(https.getOutputStream());
    } catch (IOException ignored) { }
  }

  private static String line(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int next = in.read(); next != -1 && next != '\n'; next = in.read()) if (next != '\r') line.append((char) next);
    return line.toString();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    int status = 400;
    String answer = "{\"success\":false,\"error\":\"INVALID_ACTION\"}";
    if (!"POST".equals(exchange.getRequestMethod())) {
      status = 405;
      answer = "{\"success\":false,\"error\":\"METHOD_NOT_ALLOWED\"}";
    } else if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
      status = 401;
      answer = "{\"success\":false,\"error\":\"UNAUTHORIZED\"}";
    } else {
      try {
        JSONObject data = data(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        if (data != null) {
          status = 200;
          answer = new JSONObject().put("success", true).put("data", data).toString();
        }
      } catch (JSONException malformed) { }
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  /** The confirmation of one action, from what it was sent; null for an invalid action. */
  private static JSONObject data(JSONObject action) throws JSONException {
    String type = action.optString("type");
    String reply = action.optString("body").trim();
    if ("reply".equals(type) && !action.optString("clientMessageId").isEmpty() && !reply.isEmpty() && reply.length() <= 2000) {
      return new JSONObject().put("replied", true).put("messageId", "message-" + UUID.randomUUID())
          .put("createdAt", ISO.format(Instant.now()));
    }
    if ("read".equals(type)) return new JSONObject().put("read", true).put("lastReadAt", ISO.format(Instant.now()));
    return "received".equals(type) ? new JSONObject().put("received", true) : null;
  }
}
