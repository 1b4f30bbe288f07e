// Stand-in for a ClickHouse / ByteHouse CE server (test and demo use only); see the class comment below.
package stubs.clickhouse;

import com.clickhouse.data.stream.Lz4OutputStream;
import com.github.luben.zstd.Zstd;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for a ClickHouse / ByteHouse CE server, which can't be had here: it speaks the ClickHouse HTTP
 * interface as far as clickhouse-jdbc 0.6.5 and the ClickHouseClient HTTP client use it, hands the SQL to an
 * embedded H2 database ({@link Engine}), answers in RowBinary / TabSeparated formats ({@link Codec}), compressed
 * as asked, and serves what the connector asks of the ByteHouse side: system.clusters from its shard list, the
 * shard-info API {@code /openapi/v1/clusters/{cluster}/nodes} and the gateway setting
 * {@code custom_gw_force_ck_node}. Several instances on loopback addresses or ports make a multi-shard cluster.
 */
public final class StandInServer implements AutoCloseable {
  /** -Dstubs.clickhouse.log=true prints each query to stderr. */
  private static final boolean LOG = Boolean.getBoolean("stubs.clickhouse.log");
  private static final Pattern NODES = Pattern.compile("/openapi/v1/clusters/([^/]+)/nodes/?");

  /** An error as ClickHouse reports it: {@code Code: N. DB::Exception: message. (NAME)}. */
  static final class Failure extends RuntimeException {
    final int code;

    Failure(int code, String message, String name) {
      super("Code: " + code + ". DB::Exception: " + message + (name == null ? "" : ". (" + name + ")") + " (version " + Engine.VERSION + " (official build))");
      this.code = code;
    }

    /**
     * Errors here come from H2 rather than from a ClickHouse engine: a handful of H2 error codes
     * map onto ClickHouse codes, and every other H2 error becomes 1002 UNKNOWN_EXCEPTION.
     */
    static Failure of(SQLException e) {
      int c = e.getErrorCode();
      String m = e.getMessage().split("\n")[0].replaceAll(";? SQL statement:?$", "");
      if (c == 42102 || c == 42103 || c == 42104) return new Failure(60, m, "UNKNOWN_TABLE");
      if (c == 42122) return new Failure(47, m, "UNKNOWN_IDENTIFIER");
      if (c == 42000 || c == 42001) return new Failure(62, m, "SYNTAX_ERROR");
      if (c == 90079) return new Failure(81, m, "UNKNOWN_DATABASE");
      if (c == 90022) return new Failure(46, m, "UNKNOWN_FUNCTION");
      if (c / 1000 == 22) return new Failure(53, m, "TYPE_MISMATCH");
      return new Failure(1002, m, "UNKNOWN_EXCEPTION");
    }
  }

  final String host, cluster, user, password;
  private final int port;
  volatile List<String> shards;
  /** --access-token: a query whose Authorization header equals it is taken as the configured user; null = none. */
  volatile String accessToken;
  private final HttpServer http;
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
  private final HttpClient client = HttpClient.newBuilder().executor(pool).build();
  private final Engine engine;

  private StandInServer(String host, int port, String cluster, String user, String password) throws Exception {
    this.host = host;
    this.cluster = cluster;
    this.user = user;
    this.password = password == null ? "" : password;
    http = HttpServer.create(new InetSocketAddress(host, port), 64);
    this.port = http.getAddress().getPort();
    engine = new Engine(this);
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    http.start();
  }

  // java -jar ... --host 127.0.0.1 --port 8123 --cluster c1 --shards 127.0.0.1:8123,127.0.0.2:8123 --user default --password secret [--access-token T]
  public static void main(String[] args) throws InterruptedException {
    Map<String, String> a = new LinkedHashMap<>(Map.of("host", "127.0.0.1", "port", "8123", "cluster", "default", "shards", "", "user", "default", "password", "", "access-token", ""));
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (!args[i].startsWith("--") || !a.containsKey(args[i].substring(2))) throw new IllegalArgumentException("Unknown argument: " + args[i]);
      a.put(args[i].substring(2), args[i + 1]);
    }
    List<String> shards = a.get("shards").isBlank() ? List.of() : List.of(a.get("shards").trim().split("\\s*,\\s*"));
    StandInServer s = start(a.get("host"), Integer.parseInt(a.get("port")), a.get("cluster"), shards, a.get("user"), a.get("password"));
    if (!a.get("access-token").isEmpty()) s.accessToken = a.get("access-token");
    System.out.println("ClickHouse stand-in listening on http://" + s.host() + ":" + s.port() + ", cluster " + s.cluster + ", shards " + s.shards);
    Thread.currentThread().join();
  }

  // port 0 = a free port; shards = "host:port" of every shard of the cluster (own address included); empty list = just itself
  public static StandInServer start(String host, int port, String cluster, List<String> shards, String user, String password) {
    try {
      StandInServer s = new StandInServer(host, port, cluster, user, password);
      s.shards(shards.isEmpty() ? List.of(s.host + ":" + s.port) : shards);
      return s;
    } catch (Exception e) {
      throw new IllegalStateException("Cannot start the ClickHouse stand-in on " + host + ":" + port, e);
    }
  }

  // starts n shards on 127.0.0.1 free ports, each knowing the full shard list (shard_num 1..n in this order)
  public static StandInServer[] startCluster(String cluster, int n, String user, String password) {
    StandInServer[] r = new StandInServer[n];
    List<String> all = new ArrayList<>();
    for (int i = 0; i < n; i++) { r[i] = start("127.0.0.1", 0, cluster, List.of(), user, password); all.add("127.0.0.1:" + r[i].port); }
    for (StandInServer s : r) s.shards(all);
    return r;
  }

  private void shards(List<String> list) {
    shards = List.copyOf(list);
    try {
      engine.clusters(cluster, shards, user);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public String host() { return host; }

  public int port() { return port; }

  boolean self(String address) { return address.equals(host + ":" + port); }

  @Override
  public void close() {
    http.stop(0);
    pool.shutdownNow();
    try { engine.close(); } catch (SQLException ignored) { }
  }

  /** Sends a query to another shard and gives the response body; a refusal comes back as a Failure. */
  byte[] post(String address, String sql, String db, String format) throws IOException, InterruptedException {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://" + address + "/")).POST(HttpRequest.BodyPublishers.ofString(sql))
        .header("X-ClickHouse-User", user).header("X-ClickHouse-Database", db).header("X-ClickHouse-Format", format);
    if (!password.isEmpty()) b.header("X-ClickHouse-Key", password);
    HttpResponse<byte[]> res = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    if (res.statusCode() == 200) return res.body();
    int code = Integer.parseInt(res.headers().firstValue("X-ClickHouse-Exception-Code").orElse("1002"));
    throw new Failure(code, "Received from " + address + ". " + new String(res.body(), UTF_8).trim(), null);
  }

  // ------------------------------------------------------------------------------------------- HTTP
  private void handle(HttpExchange x) {
    try (x) {
      Headers h = x.getRequestHeaders();
      Map<String, String> p = new LinkedHashMap<>();
      String query = x.getRequestURI().getRawQuery();
      if (query != null) for (String kv : query.split("&")) {
        int e = kv.indexOf('=');
        if (!kv.isEmpty()) p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
      }
      String path = x.getRequestURI().getPath();
      try {
        if (path.startsWith("/openapi/")) { nodes(x, path); return; }
        // The SQL is taken from the request body alone, used as sent: ClickHouse also reads the
        // query URL parameter and decompresses a body sent with Content-Encoding, but here neither
        // is done.
        byte[] body = x.getRequestBody().readAllBytes();
        // Only one user exists, and credentials are read only from the X-ClickHouse-User/Key
        // headers or the access token; ClickHouse also accepts user and password URL parameters
        // and HTTP Basic authorization.
        boolean token = accessToken != null && accessToken.equals(h.getFirst("Authorization"));
        String u = token ? user : first(h.getFirst("X-ClickHouse-User"), "default");
        if (!token && (!u.equals(user) || !first(h.getFirst("X-ClickHouse-Key"), "").equals(password)))
          throw new Failure(516, u + ": Authentication failed: password is incorrect, or there is no user with such name", "AUTHENTICATION_FAILED");
        String node = p.get("custom_gw_force_ck_node");
        if (node != null) {
          String target = target(node);
          if (!self(target)) { forward(x, target, query, body); return; }
        }
        String db = first(h.getFirst("X-ClickHouse-Database"), "default");
        if (LOG) System.err.println("[" + host + ":" + port + "] " + db + ": " + new String(body, 0, Math.min(body.length, 300), UTF_8));
        Engine.Result r = engine.execute(body, db, u);
        // The format comes only from the result or the X-ClickHouse-Format header; ClickHouse also
        // honours the default_format URL parameter, which is not read here.
        String format = first(r.format, h.getFirst("X-ClickHouse-Format"), "TabSeparated");
        byte[] out = r.names.isEmpty() ? new byte[0] : encode(r, format);
        Headers rh = x.getResponseHeaders();
        rh.set("X-ClickHouse-Query-Id", first(p.get("query_id"), UUID.randomUUID().toString()));
        rh.set("X-ClickHouse-Server-Display-Name", host + ":" + port);
        rh.set("X-ClickHouse-Timezone", Engine.TIME_ZONE);
        // read_bytes, written_bytes and total_rows_to_read are always "0" here, whereas ClickHouse
        // fills them from the query's actual progress.
        rh.set("X-ClickHouse-Summary", "{\"read_rows\":\"" + r.rows.size() + "\",\"read_bytes\":\"0\",\"written_rows\":\"" + r.written
            + "\",\"written_bytes\":\"0\",\"total_rows_to_read\":\"0\",\"result_rows\":\"" + r.rows.size() + "\",\"result_bytes\":\"" + out.length + "\"}");
        if (!r.names.isEmpty()) rh.set("X-ClickHouse-Format", format);
        rh.set("Content-Type", format.equals("TabSeparated") ? "text/tab-separated-values; charset=UTF-8" : "application/octet-stream");
        reply(x, 200, compress(out, p, h, rh));
      } catch (Failure f) {
        error(x, f);
      } catch (SQLException e) {
        error(x, Failure.of(e));
      } catch (Exception e) {
        if (LOG) e.printStackTrace();
        error(x, new Failure(1002, String.valueOf(e), "UNKNOWN_EXCEPTION"));
      }
    } catch (IOException ignored) {
      // the client went away
    }
  }

  private static String first(String... values) { for (String v : values) if (v != null) return v; return null; }

  private static void reply(HttpExchange x, int status, byte[] body) throws IOException {
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream o = x.getResponseBody()) { o.write(body); }
  }

  private void error(HttpExchange x, Failure f) throws IOException {
    x.getResponseHeaders().set("X-ClickHouse-Exception-Code", String.valueOf(f.code));
    x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    int status = f.code == 60 || f.code == 81 ? 404 : f.code == 62 ? 400 : f.code == 516 ? 403 : 500;
    reply(x, status, (f.getMessage() + "\n").getBytes(UTF_8));
  }

  /** The shard that custom_gw_force_ck_node names, by host:port or by host alone. */
  private String target(String node) {
    List<String> hits = new ArrayList<>();
    for (String s : shards) if (s.equals(node) || s.substring(0, s.lastIndexOf(':')).equals(node)) hits.add(s);
    if (hits.size() == 1) return hits.get(0);
    throw new Failure(36, (hits.isEmpty() ? "No shard " : "More than one shard at ") + node + " in cluster " + cluster, "BAD_ARGUMENTS");
  }

  /** The gateway's part: passes the request to the shard and its answer back as it is. */
  private void forward(HttpExchange x, String target, String query, byte[] body) throws IOException, InterruptedException {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://" + target + "/" + (query == null ? "" : "?" + query)))
        .POST(HttpRequest.BodyPublishers.ofByteArray(body));
    x.getRequestHeaders().forEach((k, v) -> {
      if (k.toLowerCase().startsWith("x-clickhouse-") || k.equalsIgnoreCase("authorization") || k.equalsIgnoreCase("accept-encoding")
          || k.equalsIgnoreCase("content-type")) b.header(k, v.get(0));
    });
    HttpResponse<byte[]> res = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    res.headers().map().forEach((k, v) -> {
      if (k.toLowerCase().startsWith("x-clickhouse-") || k.equalsIgnoreCase("content-encoding") || k.equalsIgnoreCase("content-type")) x.getResponseHeaders().set(k, v.get(0));
    });
    reply(x, res.statusCode(), res.body());
  }

  /** The shard-info API: the cluster's shards as {"data":{"node_list":[...]}}, for a caller that authorizes itself. */
  private void nodes(HttpExchange x, String path) throws IOException {
    String auth = x.getRequestHeaders().getFirst("Authorization");
    Matcher m = NODES.matcher(path);
    int status = 200;
    String body;
    if (auth == null || auth.isBlank()) { status = 401; body = "{\"error\":\"missing Authorization header\"}"; }
    else if (auth.startsWith("Basic ") && !new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).equals(user + ":" + password)) {
      status = 401; body = "{\"error\":\"wrong user name or password\"}";
    } else if (!m.matches() || !URLDecoder.decode(m.group(1), UTF_8).equals(cluster)) {
      status = 404; body = "{\"error\":\"no cluster at " + path.replace("\"", "") + "\"}";
    } else {
      StringBuilder b = new StringBuilder("{\"data\":{\"node_list\":[");
      for (int i = 0; i < shards.size(); i++) {
        String s = shards.get(i), h = s.substring(0, s.lastIndexOf(':')), ip = java.net.InetAddress.getByName(h).getHostAddress();
        b.append(i > 0 ? "," : "").append("{\"shard_num\":").append(i + 1).append(",\"host_name\":\"").append(h).append("\",\"host_address\":\"").append(ip)
            .append("\",\"port\":").append(s.substring(s.lastIndexOf(':') + 1)).append(",\"eni_ip\":\"").append(ip).append("\"}");
      }
      body = b.append("]}}").toString();
    }
    x.getResponseHeaders().set("Content-Type", "application/json");
    reply(x, status, body.getBytes(UTF_8));
  }

  // ------------------------------------------------------------------------------------------- formats
  static byte[] encode(Engine.Result r, String format) {
    Codec.Out o = new Codec.Out();
    int n = r.names.size();
    switch (format) {
      case "RowBinaryWithNamesAndTypes":
        o.varint(n);
        r.names.forEach(o::str);
        r.types.forEach(o::str);
        for (Object[] row : r.rows) for (int i = 0; i < n; i++) Codec.write(r.types.get(i), row[i], o);
        return o.toByteArray();
      case "TabSeparated":
        for (Object[] row : r.rows) {
          List<String> l = new ArrayList<>();
          for (int i = 0; i < n; i++) l.add(Codec.text(r.types.get(i), row[i], false));
          o.writeBytes((String.join("\t", l) + "\n").getBytes(UTF_8));
        }
        return o.toByteArray();
      default:
        throw new Failure(73, "Unknown format " + format, "UNKNOWN_FORMAT");
    }
  }

  /** compress=1: ClickHouse's native LZ4 blocks; enable_http_compression=1 with Accept-Encoding zstd: zstd HTTP compression. */
  private static byte[] compress(byte[] out, Map<String, String> p, Headers h, Headers rh) throws IOException {
    if (out.length == 0) return out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    if ("1".equals(p.get("compress"))) {
      try (Lz4OutputStream z = new Lz4OutputStream(b, 1 << 20, null)) { z.write(out); }
      return b.toByteArray();
    }
    // Only zstd is offered for HTTP compression; ClickHouse also answers gzip, deflate, br and
    // other encodings, which here leave the body uncompressed.
    if (!"1".equals(p.get("enable_http_compression")) || !first(h.getFirst("Accept-Encoding"), "").toLowerCase().contains("zstd")) return out;
    rh.set("Content-Encoding", "zstd");
    return Zstd.compress(out);
  }
}
