/*
 * Stand-in for the ad server, which is an outside service and is not rebuilt here. It serves, on
 * 127.0.0.1 only:
 *   /network/v2/banner/list?start=S&size=N  the apps S to S+N-1 of the data file, as
 *                                           {"apps": [...]}, each with its iconUrl and downloadUrl
 *   /icon/<packageName>.png                 a small PNG in the app's "color"
 *   /download/<packageName>.apk             a small placeholder file for that app
 * The data file (apps.json beside this file) is JSON with one app object on each line; this
 * stand-in reads it line by line and needs nothing outside the JDK.
 *
 * Start: java stubs/AdServer.java PORT DATAFILE   (PORT 0 picks a free one; tests call start())
 */
package com.brarofen.ads.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class AdServer {

  public static final String LIST_PATH = "/network/v2/banner/list";
  private static final Pattern PACKAGE = Pattern.compile("\"packageName\"\\s*:\\s*\"([^\"]+)\"");
  private static final Pattern COLOR = Pattern.compile("\"color\"\\s*:\\s*\"#([0-9a-fA-F]{6})\"");

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("Stand-in ad server: http://127.0.0.1:" + server.getAddress().getPort()
        + LIST_PATH);
  }

  /** Starts the server on 127.0.0.1; port 0 picks a free one. */
  public static HttpServer start(int port, Path dataFile) throws IOException {
    final List<String> apps = new ArrayList<String>();
    for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.startsWith("{\"packageName\""))
        apps.add(line.replaceAll("\\s*}\\s*,?$", ""));
    }
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      try {
        answer(exchange, apps);
      } finally {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, List<String> apps) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
    if (path.equals(LIST_PATH)) {
      String query = exchange.getRequestURI().getQuery();
      int start = Math.min(parameter(query, "start", 0), apps.size());
      int end = Math.min(start + parameter(query, "size", 10), apps.size());
      StringBuilder body = new StringBuilder("{\"apps\": [");
      for (int i = start; i < end; i++) {
        String app = apps.get(i);
        String packageName = find(PACKAGE, app);
        body.append(i > start ? ",\n" : "\n").append(app)
            .append(", \"iconUrl\": \"").append(base).append("/icon/").append(packageName)
            .append(".png\", \"downloadUrl\": \"").append(base).append("/download/")
            .append(packageName).append(".apk\"}");
      }
      send(exchange, "application/json; charset=utf-8",
          body.append("\n]}\n").toString().getBytes(StandardCharsets.UTF_8));
      return;
    }
    String app = path.startsWith("/icon/") ? appOf(apps, path, "/icon/", ".png")
        : path.startsWith("/download/") ? appOf(apps, path, "/download/", ".apk") : null;
    if (app == null) {
      exchange.sendResponseHeaders(404, -1);
    } else if (path.startsWith("/icon/")) {
      send(exchange, "image/png", icon(Integer.parseInt(find(COLOR, app), 16)));
    } else {
      send(exchange, "application/vnd.android.package-archive",
          ("placeholder package for " + find(PACKAGE, app) + "\n").getBytes(StandardCharsets.UTF_8));
    }
  }

  private static String appOf(List<String> apps, String path, String prefix, String suffix) {
    if (!path.endsWith(suffix))
      return null;
    String packageName = path.substring(prefix.length(), path.length() - suffix.length());
    for (String app : apps)
      if (packageName.equals(find(PACKAGE, app)))
        return app;
    return null;
  }

  private static byte[] icon(int rgb) throws IOException {
    BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(new Color(rgb));
    graphics.fillRect(0, 0, 48, 48);
    graphics.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }

  private static int parameter(String query, String name, int unset) {
    if (query != null)
      for (String pair : query.split("&"))
        if (pair.startsWith(name + "="))
          return Integer.parseInt(pair.substring(name.length() + 1));
    return unset;
  }

  private static String find(Pattern pattern, String app) {
    Matcher matcher = pattern.matcher(app);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
  }
}
