/*
 * Stand-in for the local proxy app that a VPN user runs (an HTTP and SOCKS5 proxy on a loopback
 * port). On its port it answers HTTP CONNECT with "200 Connection established" and speaks SOCKS5
 * (no-auth greeting, CONNECT reply), telling the two apart by the first byte. It tunnels bytes for
 * real, but only to this machine: a target elsewhere gets its reply and is then closed, never
 * looked up or connected.
 * Run by itself: java stubs/com/ixratra/stubs/LocalProxy.java 10808 [port ...]
 */
package com.ixratra.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class LocalProxy implements AutoCloseable {
  private final ServerSocket server;

  private LocalProxy(ServerSocket server) {
    this.server = server;
  }

  public static LocalProxy start(int port) throws IOException {
    LocalProxy proxy = new LocalProxy(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    Thread acceptor = new Thread(proxy::accept, "LocalProxy-" + port);
    acceptor.setDaemon(true);
    acceptor.start();
    return proxy;
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Socket client = server.accept();
        Thread handler = new Thread(() -> handle(client), "LocalProxy-client");
        handler.setDaemon(true);
        handler.start();
      } catch (IOException closed) {
        return;
      }
    }
  }

  private static void handle(Socket client) {
    try (Socket socket = client) {
      DataInputStream input = new DataInputStream(socket.getInputStream());
      OutputStream output = socket.getOutputStream();
      int first = input.read();
      String host;
      int port;
      if (first == 5) {
        input.readFully(new byte[input.readUnsignedByte()]);
        output.write(new byte[] {5, 0});
        byte[] request = new byte[4];
        input.readFully(request);
        if (request[0] != 5 || request[1] != 1) return;
        if (request[3] == 1 || request[3] == 4) {
          byte[] address = new byte[request[3] == 1 ? 4 : 16];
          input.readFully(address);
          host = InetAddress.getByAddress(address).getHostAddress();
        } else {
          byte[] name = new byte[input.readUnsignedByte()];
          input.readFully(name);
          host = new String(name, StandardCharsets.US_ASCII);
        }
        port = input.readUnsignedShort();
        output.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
      } else {
        String head = (char) first + readHead(input);
        String[] requestLine = head.split("\r\n", 2)[0].split(" ");
        if (requestLine.length < 3 || !"CONNECT".equals(requestLine[0])) {
          output.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          return;
        }
        int colon = requestLine[1].lastIndexOf(':');
        host = requestLine[1].substring(0, colon).replaceAll("^\\[|\\]$", "");
        port = Integer.parseInt(requestLine[1].substring(colon + 1));
        output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      }
      output.flush();
      if (!isThisMachine(host)) return;
      try (Socket upstream = new Socket(host, port)) {
        Thread upload = new Thread(() -> pipe(input, upstream), "LocalProxy-upload");
        upload.setDaemon(true);
        upload.start();
        pipe(upstream.getInputStream(), socket);
      }
    } catch (IOException | RuntimeException ignored) {
      // The client went away or spoke neither protocol.
    }
  }

  /** Reads the rest of an HTTP request head, byte by byte so that no tunnelled byte is taken. */
  private static String readHead(InputStream input) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int read;
    while ((read = input.read()) != -1) {
      head.write(read);
      String text = head.toString(StandardCharsets.US_ASCII);
      if (text.endsWith("\r\n\r\n")) return text;
    }
    throw new IOException("request head ended early");
  }

  private static boolean isThisMachine(String host) {
    return "localhost".equalsIgnoreCase(host) || host.startsWith("127.") || "::1".equals(host)
      || "0:0:0:0:0:0:0:1".equals(host);
  }

  /** Copies until either side closes, then closes the receiving side's output. */
  private static void pipe(InputStream from, Socket to) {
    try {
      from.transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException ignored) {
      // The other side closed.
    }
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  public static void main(String[] args) throws Exception {
    String[] ports = args.length > 0 ? args : new String[] {"10808"};
    for (String port : ports) start(Integer.parseInt(port));
    System.out.println("Local proxy stand-in listening on loopback ports " + String.join(", ", ports));
    Thread.currentThread().join();
  }
}
