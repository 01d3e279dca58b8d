/*
 * Stand-in for the program's gateway, http://m.smsapp.example/a.php, which logs in to the chosen
 * operator's site and sends the SMS there. That server can't be had here: this small server
 * answers as the client code (SendForm, SmsResponse, ImageCodeForm) expects, computing each answer
 * from the request, and writes each message that goes out to its outbox, its standard output.
 * It sends nothing.
 *
 * Start:   java stubs/GatewayStandIn.java PORT [SETTINGS]   (SETTINGS: stubs/gateway.properties)
 * The program reaches it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GatewayStandIn {
  /** The services that the client lists (MessageStore.operators) and their text limits; Tin.it's is computed. */
  static final Map<Integer, Integer> LIMITS = Map.of(3, 627, 9, 590, 4, 360, 7, 132, 8, 600, 6, -1);
  /** The operators' sites that ask for an image code, and the code's length (the service's type). */
  static final Set<Integer> IMAGE_CODE = Set.of(3, 9, 4);
  static final int CODE_LENGTH = 5;
  static final int MAX_WRONG_CODES = 3;
  static final Set<String> MOBILE_PREFIXES = Set.of("320", "328", "329", "330", "333", "334", "335", "336", "337",
      "338", "339", "340", "343", "346", "347", "348", "349", "360", "368", "380", "388", "389", "391", "392", "393");
  /** Segments a to g of each digit drawn in the image, one bit each. */
  static final int[] DIGIT_SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

  /** A message held until its image code is answered. */
  static final class Pending {
    String key;
    String code;
    String account;
    Map<String, String> request;
    int wrong;
  }

  final Map<String, String> passwords = new HashMap<>();
  final Map<String, Integer> allowances = new HashMap<>();
  final Map<String, Integer> sentToday = new HashMap<>();
  final Map<Long, Pending> pending = new HashMap<>();
  final SecureRandom random = new SecureRandom();
  LocalDate today = LocalDate.now();
  long lastId = 0;

  public static void main(String[] args) throws IOException {
    GatewayStandIn gateway = new GatewayStandIn();
    Properties settings = new Properties();
    try (Reader in = new FileReader(args.length > 1 ? args[1] : "stubs/gateway.properties", StandardCharsets.UTF_8)) {
      settings.load(in);
    }
    for (String user : settings.stringPropertyNames()) {
      String value = settings.getProperty(user);
      int comma = value.lastIndexOf(',');
      gateway.passwords.put(user, value.substring(0, comma).trim());
      gateway.allowances.put(user, Integer.parseInt(value.substring(comma + 1).trim()));
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/a.php", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
      String host = exchange.getRequestHeaders().getFirst("Host");
      reply(exchange, 200, gateway.answer(form(body), host).getBytes(StandardCharsets.ISO_8859_1));
    });
    server.createContext("/i.php", exchange -> {
      byte[] png = gateway.image(form(exchange.getRequestURI().getRawQuery()).get("w"));
      reply(exchange, png == null ? 404 : 200, png == null ? new byte[0] : png);
    });
    server.start();
    System.out.println("gateway stand-in listening on " + server.getAddress().getPort());
  }

  static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /** Decodes form fields: '+' for space, %XX for one byte. */
  static Map<String, String> form(String encoded) {
    Map<String, String> fields = new HashMap<>();
    if (encoded != null) {
      for (String pair : encoded.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
        }
      }
    }
    return fields;
  }

  /** The status, '_', then each argument followed by '_'. */
  synchronized String answer(Map<String, String> request, String host) {
    if ("1".equals(request.get("a"))) {
      return answerImageCode(request);
    }
    String account = request.getOrDefault("e", "");
    if (!passwords.containsKey(account) || !passwords.get(account).equals(request.get("d"))) {
      return "66_";
    }
    if (remaining(account) <= 0) {
      return "61_";
    }
    int service;
    try {
      service = Integer.parseInt(request.getOrDefault("s", ""));
    } catch (NumberFormatException e) {
      service = -1;
    }
    if (!LIMITS.containsKey(service)) {
      return "41_";
    }
    String username = request.getOrDefault("u", "");
    if (username.isEmpty() || request.getOrDefault("p", "").isEmpty()) {
      return "60_";
    }
    if (!isItalianMobile(request.getOrDefault("n", ""))) {
      return "64_";
    }
    String text = request.getOrDefault("t", "");
    if (text.isEmpty()) {
      return "40_";
    }
    int limit = LIMITS.get(service) == -1 ? 157 - username.length() : LIMITS.get(service);
    if (text.length() > limit) {
      return "67_";
    }
    if (service == 7) {
      if (!username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
        return "69_";
      }
      send(account, request, "mail from " + username);
      return "21_";
    }
    if (IMAGE_CODE.contains(service)) {
      Pending held = new Pending();
      held.key = randomText("abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8);
      held.code = randomText("0123456789", CODE_LENGTH);
      held.account = account;
      held.request = request;
      long id = ++lastId;
      pending.put(id, held);
      System.out.println("image code " + held.code + " for id " + id);
      return "100_" + id + "_" + held.key + "_http://" + host + "/i.php?w=" + id + "_";
    }
    return send(account, request, "sms");
  }

  String answerImageCode(Map<String, String> request) {
    Pending held = held(request.get("w"));
    if (held == null || !held.key.equals(request.get("z"))) {
      return "104_";
    }
    if (!held.code.equals(request.get("c"))) {
      if (++held.wrong >= MAX_WRONG_CODES) {
        pending.values().remove(held);
        return "103_";
      }
      return "101_";
    }
    pending.values().remove(held);
    if (remaining(held.account) <= 0) {
      return "61_";
    }
    return send(held.account, held.request, "sms");
  }

  /** The message held under the id, or null for an unknown or malformed id. */
  Pending held(String id) {
    try {
      return pending.get(Long.parseLong(id));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  String send(String account, Map<String, String> request, String kind) {
    sentToday.merge(account, 1, Integer::sum);
    System.out.println("outbox: " + kind + " service=" + request.get("s") + " to=" + request.get("n") + " text=" + request.get("t"));
    return "20_" + remaining(account) + "_0_";
  }

  int remaining(String account) {
    if (!today.equals(LocalDate.now())) {
      today = LocalDate.now();
      sentToday.clear();
    }
    return allowances.get(account) - sentToday.getOrDefault(account, 0);
  }

  static boolean isItalianMobile(String number) {
    if (number.startsWith("+39")) {
      number = number.substring(3);
    }
    return number.matches("[0-9]{9,10}") && MOBILE_PREFIXES.contains(number.substring(0, 3));
  }

  String randomText(String alphabet, int length) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < length; i++) {
      text.append(alphabet.charAt(random.nextInt(alphabet.length())));
    }
    return text.toString();
  }

  /** Draws the held code's digits as seven segments on a PNG; null for an unknown id. */
  synchronized byte[] image(String id) throws IOException {
    Pending held = held(id);
    if (held == null) {
      return null;
    }
    BufferedImage image = new BufferedImage(8 + 22 * CODE_LENGTH, 44, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.setColor(Color.BLACK);
    for (int i = 0; i < held.code.length(); i++) {
      int segments = DIGIT_SEGMENTS[held.code.charAt(i) - '0'];
      int x = 8 + 22 * i;
      int y = 6 + random.nextInt(4);
      int[][] bars = {{x, y, 14, 3}, {x + 12, y, 3, 16}, {x + 12, y + 15, 3, 16}, {x, y + 29, 14, 3},
          {x - 1, y + 15, 3, 16}, {x - 1, y, 3, 16}, {x, y + 14, 14, 3}};
      for (int s = 0; s < bars.length; s++) {
        if ((segments & (1 << s)) != 0) {
          g.fillRect(bars[s][0], bars[s][1], bars[s][2], bars[s][3]);
        }
      }
    }
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }
}
