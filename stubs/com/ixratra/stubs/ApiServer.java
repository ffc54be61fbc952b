/*
 * Stand-in for the app's API server, which is not reachable here; it serves only this machine.
 * Over https (key and certificate for localhost in stubs/api-server.p12), on each port it is given:
 *   GET /rst/app/home      answers the port's status (200 unless told) after the port's delay;
 *   GET /api-domains.json  answers {"domains": [...]}, every domain this stand-in serves, in order.
 * Run by itself: java stubs/com/ixratra/stubs/ApiServer.java 8443 8444:800 [port[:delayMs[:status]] ...]
 * The app trusts the certificate only in runs whose JVM takes stubs/api-server.p12 as trust store.
 */
package com.ixratra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer implements AutoCloseable {
  public static final String KEY_STORE = "stubs/api-server.p12";
  public static final String KEY_STORE_PASSWORD = "ixratra-stub";

  private final List<HttpsServer> servers = new ArrayList<>();
  private final List<String> domains = new ArrayList<>();

  /** Starts one https server per spec, each spec being port[:delayMs[:status]]. */
  public static ApiServer start(String... specs) throws Exception {
    ApiServer apiServer = new ApiServer();
    SSLContext ssl = sslContext();
    for (String spec : specs) {
      String[] parts = spec.split(":");
      int port = Integer.parseInt(parts[0]);
      long delayMs = parts.length > 1 ? Long.parseLong(parts[1]) : 0;
      int status = parts.length > 2 ? Integer.parseInt(parts[2]) : 200;
      HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/rst/app/home", exchange -> {
        try {
          Thread.sleep(delayMs);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
        }
        send(exchange, status, "{\"code\":" + (status / 100 == 2 ? 0 : status) + "}");
      });
      server.createContext("/api-domains.json", exchange ->
        send(exchange, 200, "{\"domains\":[\"" + String.join("\",\"", apiServer.domains) + "\"]}"));
      server.start();
      apiServer.servers.add(server);
      apiServer.domains.add("https://localhost:" + port);
    }
    return apiServer;
  }

  public List<String> domains() {
    return domains;
  }

  @Override
  public void close() {
    for (HttpsServer server : servers) server.stop(0);
  }

  private static SSLContext sslContext() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(KEY_STORE)) {
      keyStore.load(input, KEY_STORE_PASSWORD.toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    return ssl;
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  public static void main(String[] args) throws Exception {
    ApiServer apiServer = start(args.length > 0 ? args : new String[] {"8443", "8444:800"});
    System.out.println("API server stand-in serving " + apiServer.domains());
  }
}
