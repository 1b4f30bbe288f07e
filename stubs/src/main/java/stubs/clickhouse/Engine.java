// Stand-in for a ClickHouse / ByteHouse CE server (test and demo use only); see the class comment below.
package stubs.clickhouse;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.clickhouse.StandInServer.Failure;

/**
 * Part of the stand-in for a ClickHouse / ByteHouse CE server (see {@link StandInServer}): the SQL side. It keeps
 * a catalog of ClickHouse tables (columns with their ClickHouse types, the DDL as created, engine, unique key)
 * and their rows in an embedded H2 database, one schema per ClickHouse database, and translates the ClickHouse
 * SQL that the connector and clickhouse-jdbc send into H2's.
 */
final class Engine {
  /**
   * version() and timezone() always report these fixed values to clients, whatever the host runs,
   * where a real server reports its own build and time zone.
   */
  static final String FLAG = "_delete_flag_", VERSION = "24.3.1.1", TIME_ZONE = "UTC";
  private static final AtomicInteger IDS = new AtomicInteger();
  private static final Pattern INSERT_DATA = Pattern.compile("(?is)\\s*INSERT\\s+INTO\\s+(.*?)\\bFORMAT\\s+(\\w+)[ \\t]*\\r?\\n?");
  private static final Pattern HS_FN = Pattern.compile("(currentUser|timezone|version)\\(\\) (?:as )?(\\w+)");
  private static final Pattern HS_SET = Pattern.compile(
      "(?:to(U?Int\\d+))?\\(ifnull\\(\\(select value from system\\.settings where name = '(\\w+)'\\), '([^']*)'\\)\\) as (\\w+)");
  /**
   * Only these two settings have values here. The handshake answers every other setting with the
   * fallback written in the query, and no setting changes how statements run.
   */
  private static final Map<String, String> SETTINGS = Map.of("readonly", "0", "max_insert_block_size", "1048449");
  private static final String[] CLAUSES = {"ORDER", "PARTITION", "PRIMARY", "SAMPLE", "SETTINGS", "TTL", "CLUSTER", "COMMENT", "ENGINE", "UNIQUE"};

  /** A ClickHouse table: its columns and ClickHouse types, DDL, engine, engine parameters and unique key. */
  static final class Table {
    final String db, name;
    final List<String> cols = new ArrayList<>(), types = new ArrayList<>();
    String ddl = "", clauses = "", engine = "";
    List<String> params = List.of(), key = List.of();

    Table(String db, String name) { this.db = db; this.name = name; }

    /** The type of a column; a unique-key table also takes the delete flag. */
    String type(String c) { int i = cols.indexOf(c); return i >= 0 ? types.get(i) : c.equals(FLAG) && !key.isEmpty() ? "UInt8" : null; }

    String h2() { return q(db) + "." + q(name); }
  }

  /** What a statement gives back: columns and rows of a query (none for other statements), rows written. */
  static final class Result {
    final List<String> names = new ArrayList<>(), types = new ArrayList<>();
    final List<Object[]> rows = new ArrayList<>();
    String format;
    long written;

    Result col(String name, String type) { names.add(name); types.add(type); return this; }
  }

  /** A token: k = 'w' word, 'q' quoted identifier, 's' string, 'n' number, 'p' punctuation; s..e in the SQL. */
  record Tok(char k, int s, int e, String v) {}

  private final StandInServer server;
  private final Connection h2;
  private final Map<String, Table> tables = new LinkedHashMap<>();
  private final Set<String> dbs = new TreeSet<>();

  Engine(StandInServer server) throws SQLException {
    this.server = server;
    h2 = DriverManager.getConnection("jdbc:h2:mem:standin" + IDS.incrementAndGet()
        + ";DATABASE_TO_UPPER=FALSE;DB_CLOSE_DELAY=0;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,USER");
    for (String db : List.of("system", "default")) { update("CREATE SCHEMA " + q(db)); dbs.add(db); }
    // These system tables hold only these few columns and are filled only by sync, syncDb and
    // clusters. ClickHouse's have many more columns, and system.settings exists here only as far
    // as the handshake pattern matches it.
    for (String ddl : List.of(
        "CREATE TABLE system.databases (name String, engine String) ENGINE = SystemDatabases",
        "CREATE TABLE system.tables (database String, name String, engine String, create_table_query String) ENGINE = SystemTables",
        "CREATE TABLE system.columns (database String, table String, name String, type String, position UInt64) ENGINE = SystemColumns",
        "CREATE TABLE system.clusters (cluster String, shard_num UInt32, shard_weight UInt32, replica_num UInt32, host_name String,"
            + " host_address String, port UInt16, is_local UInt8, user String, default_database String) ENGINE = SystemClusters")) {
      Cursor p = new Cursor(ddl); p.i = 2; createTable(p, "system", false);
    }
    for (String db : dbs) syncDb(db);
    for (Table t : tables.values()) sync(t);
  }

  void close() throws SQLException { h2.close(); }

  static String q(String id) { return "\"" + id.replace("\"", "\"\"") + "\""; }

  private int update(String sql, Object... args) throws SQLException {
    try (PreparedStatement st = h2.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
      return st.executeUpdate();
    }
  }

  // ------------------------------------------------------------------------------------------- tokens
  static List<Tok> lex(String s) {
    List<Tok> r = new ArrayList<>();
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      int j = i + 1;
      if (Character.isWhitespace(c)) { i++; continue; }
      if (s.startsWith("--", i)) { j = s.indexOf('\n', i); i = j < 0 ? n : j; continue; }
      if (s.startsWith("/*", i)) { j = s.indexOf("*/", i + 2); i = j < 0 ? n : j + 2; continue; }
      if (c == '\'' || c == '`' || c == '"') {
        StringBuilder v = new StringBuilder();
        while (j < n) {
          char d = s.charAt(j++);
          if (d == '\\' && j < n) { char e = s.charAt(j++); v.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == '0' ? '\0' : e); }
          else if (d == c && j < n && s.charAt(j) == c) { v.append(c); j++; }
          else if (d == c) break;
          else v.append(d);
        }
        r.add(new Tok(c == '\'' ? 's' : 'q', i, j, v.toString()));
      } else if (Character.isDigit(c)) {
        while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.'
            || (s.charAt(j) == '-' || s.charAt(j) == '+') && (s.charAt(j - 1) == 'e' || s.charAt(j - 1) == 'E'))) j++;
        r.add(new Tok('n', i, j, s.substring(i, j)));
      } else if (Character.isLetter(c) || c == '_') {
        while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$')) j++;
        r.add(new Tok('w', i, j, s.substring(i, j)));
      } else {
        if (j < n && List.of("!=", "<>", "<=", ">=", "==", "||", "::", "->").contains(s.substring(i, j + 1))) j++;
        r.add(new Tok('p', i, j, s.substring(i, j)));
      }
      i = j;
    }
    return r;
  }

  /** Index of the first of these words at bracket depth 0 in [a, b), or -1. */
  static int find(List<Tok> t, int a, int b, String... words) {
    int depth = 0;
    for (int i = a; i < b; i++) {
      String v = t.get(i).v();
      if (t.get(i).k() == 'p' && (v.equals("(") || v.equals("["))) depth++;
      else if (t.get(i).k() == 'p' && (v.equals(")") || v.equals("]"))) depth--;
      else if (depth == 0 && t.get(i).k() == 'w') for (String w : words) if (v.equalsIgnoreCase(w)) return i;
    }
    return -1;
  }

  /** Ranges [a, b) between the depth-0 commas of [from, to). */
  static List<int[]> items(List<Tok> t, int from, int to) {
    List<int[]> r = new ArrayList<>();
    int depth = 0, start = from;
    for (int i = from; i < to; i++) {
      String v = t.get(i).k() == 'p' ? t.get(i).v() : "";
      if (v.equals("(") || v.equals("[")) depth++;
      else if (v.equals(")") || v.equals("]")) depth--;
      else if (depth == 0 && v.equals(",")) { r.add(new int[] {start, i}); start = i + 1; }
    }
    if (start < to) r.add(new int[] {start, to});
    return r;
  }

  /** A cursor over the tokens of one statement. */
  static final class Cursor {
    final String sql;
    final List<Tok> t;
    int i;

    Cursor(String sql) { this.sql = sql; t = lex(sql); }

    Tok at(int d) { return i + d < t.size() ? t.get(i + d) : null; }

    boolean is(int d, String w) { Tok x = at(d); return x != null && x.k() != 's' && x.k() != 'q' && x.v().equalsIgnoreCase(w); }

    boolean eat(String... ws) {
      for (int d = 0; d < ws.length; d++) if (!is(d, ws[d])) return false;
      i += ws.length;
      return true;
    }

    String ident() {
      Tok x = at(0);
      if (x == null || x.k() == 'p' || x.k() == 'n') throw syntax();
      i++;
      return x.v();
    }

    String[] qname(String db) { String a = ident(); return eat(".") ? new String[] {a, ident()} : new String[] {db, a}; }

    String raw(int a, int b) { return a >= b ? "" : sql.substring(t.get(a).s(), t.get(b - 1).e()); }

    Failure syntax() {
      String near = i < t.size() ? sql.substring(t.get(i).s(), Math.min(sql.length(), t.get(i).s() + 40)) : "end of query";
      return new Failure(62, "Syntax error: failed at position " + (i < t.size() ? t.get(i).s() + 1 : sql.length()) + " (" + near + ")", "SYNTAX_ERROR");
    }
  }

  // ------------------------------------------------------------------------------------------- statements
  /** Runs one request body: SQL, or an INSERT whose data follows its FORMAT clause. */
  Result execute(byte[] body, String db, String user) throws Exception {
    Matcher m = INSERT_DATA.matcher(new String(body, ISO_8859_1));
    if (m.lookingAt() && !m.group(1).matches("(?is).*\\b(VALUES|SELECT)\\b.*")) {
      Cursor p = new Cursor(new String(body, 0, m.end(1), UTF_8));
      p.i = 2;
      synchronized (this) { return insert(p, db, Arrays.copyOfRange(body, m.end(), body.length), m.group(2)); }
    }
    String sql = new String(body, UTF_8);
    // A query naming currentUser() and system.settings is not run. It is answered only from the
    // regex matches in its text, so any other columns it asks for are not returned.
    if (sql.contains("currentUser()") && sql.contains("system.settings")) return handshake(sql, user);
    Cursor p = new Cursor(sql);
    List<Tok> t = p.t;
    String format = null;
    int f = find(t, 0, t.size(), "FORMAT");
    if (f >= 0 && f + 1 < t.size()) { format = t.get(f + 1).v(); t.subList(f, f + 2).clear(); }
    int s = p.is(0, "CREATE") ? -1 : find(t, 0, t.size(), "SETTINGS");
    // The SETTINGS clause is cut out and its settings are ignored, unlike ClickHouse, which
    // applies them to the query.
    if (s >= 0) { int e = find(t, s, t.size(), "VALUES", "SELECT"); t.subList(s, e < 0 ? t.size() : e).clear(); }
    Result r;
    if (p.is(0, "SELECT") || p.is(0, "WITH")) {
      List<Table> dist;
      synchronized (this) { dist = distributed(t, db); }
      Map<Table, List<Object[]>> remote = new HashMap<>();
      for (Table d : dist) remote.put(d, remoteRows(d));
      synchronized (this) {
        for (Table d : dist) fill(d, remote.get(d));
        r = select(p.sql, t, db);
      }
    } else {
      synchronized (this) { r = statement(p, db); }
    }
    if (r.format == null) r.format = format;
    return r;
  }

  private Result statement(Cursor p, String db) throws Exception {
    if (p.eat("INSERT")) { p.eat("INTO"); return insert(p, db, null, null); }
    if (p.eat("CREATE")) {
      if (p.eat("TABLE")) return createTable(p, db, true);
      if (p.eat("DATABASE")) {
        boolean ifNotExists = p.eat("IF", "NOT", "EXISTS");
        String name = p.ident();
        if (dbs.contains(name) && !ifNotExists) throw new Failure(82, "Database " + name + " already exists", "DATABASE_ALREADY_EXISTS");
        if (dbs.add(name)) { update("CREATE SCHEMA " + q(name)); syncDb(name); }
        return new Result();
      }
    }
    if (p.eat("SHOW", "CREATE")) {
      p.eat("TABLE");
      Result r = new Result().col("statement", "String");
      r.rows.add(new Object[] {table(p.qname(db)).ddl});
      return r;
    }
    if (p.eat("SHOW", "DATABASES")) {
      Result r = new Result().col("name", "String");
      for (String n : dbs) r.rows.add(new Object[] {n});
      return r;
    }
    // Only INSERT, SELECT/WITH, CREATE TABLE, CREATE DATABASE, SHOW CREATE and SHOW DATABASES are
    // handled. Statements ClickHouse also accepts, such as DROP, ALTER, TRUNCATE or USE, fail here
    // with a syntax error.
    throw p.syntax();
  }

  private Table table(String[] qn) {
    Table t = tables.get(qn[0] + "." + qn[1]);
    if (t != null) return t;
    if (!dbs.contains(qn[0])) throw noDb(qn[0]);
    throw new Failure(60, "Table " + qn[0] + "." + qn[1] + " does not exist", "UNKNOWN_TABLE");
  }

  private static Failure noDb(String db) { return new Failure(81, "Database " + db + " does not exist", "UNKNOWN_DATABASE"); }

  /** Index of the bracket closing the one at {@code open}. */
  private static int closing(List<Tok> t, int open) {
    int depth = 0, i = open;
    for (; i < t.size(); i++) {
      String v = t.get(i).k() == 'p' ? t.get(i).v() : "";
      if (v.equals("(")) depth++;
      else if (v.equals(")") && --depth == 0) break;
    }
    return i;
  }

  /** The local table under a Distributed table: Distributed(cluster, db, table[, sharding expression]). */
  private Table underlying(Table d) {
    String db = d.params.size() > 2 && !d.params.get(1).isEmpty() && !d.params.get(1).contains("(") ? d.params.get(1) : d.db;
    if (d.params.size() < 3 || !d.params.get(0).equals(server.cluster))
      throw new Failure(170, "Requested cluster '" + (d.params.isEmpty() ? "" : d.params.get(0)) + "' not found", "BAD_GET");
    Table t = tables.get(db + "." + d.params.get(2));
    return t != null ? t : new Table(db, d.params.get(2));
  }

  /** The handshake query of clickhouse-jdbc: its columns, types and fallbacks are read from the query itself. */
  private static Result handshake(String sql, String user) {
    TreeMap<Integer, Object[]> cols = new TreeMap<>();
    for (Matcher m = HS_FN.matcher(sql); m.find(); ) {
      String v = m.group(1).equals("currentUser") ? user : m.group(1).equals("timezone") ? TIME_ZONE : VERSION;
      cols.put(m.start(), new Object[] {m.group(2), "String", v});
    }
    for (Matcher m = HS_SET.matcher(sql); m.find(); )
      cols.put(m.start(), new Object[] {m.group(4), m.group(1) == null ? "String" : m.group(1), SETTINGS.getOrDefault(m.group(2), m.group(3))});
    Result r = new Result();
    Object[] row = new Object[cols.size()];
    int i = 0;
    for (Object[] c : cols.values()) { r.col((String) c[0], (String) c[1]); row[i++] = c[2]; }
    r.rows.add(row);
    r.format = "RowBinaryWithNamesAndTypes";
    return r;
  }

  // ------------------------------------------------------------------------------------------- DDL
  private Result createTable(Cursor p, String db, boolean syncSystem) throws SQLException {
    boolean ifNotExists = p.eat("IF", "NOT", "EXISTS");
    String[] qn = p.qname(db);
    if (tables.containsKey(qn[0] + "." + qn[1])) {
      if (ifNotExists) return new Result();
      throw new Failure(57, "Table " + qn[0] + "." + qn[1] + " already exists", "TABLE_ALREADY_EXISTS");
    }
    if (!dbs.contains(qn[0])) throw noDb(qn[0]);
    Table t = new Table(qn[0], qn[1]), src = null;
    List<Tok> tk = p.t;
    String defs;
    if (p.eat("(")) {
      int open = p.i - 1, close = closing(tk, open);
      for (int[] it : items(tk, open + 1, close)) {
        Tok first = tk.get(it[0]);
        if (first.k() == 'w' && List.of("INDEX", "CONSTRAINT", "PROJECTION", "PRIMARY").contains(first.v().toUpperCase())) continue;
        // Only each column's name and type are kept. DEFAULT, MATERIALIZED and ALIAS expressions,
        // codecs and comments are dropped, and INDEX, CONSTRAINT and PROJECTION entries are
        // skipped.
        int te = find(tk, it[0] + 1, it[1], "DEFAULT", "MATERIALIZED", "ALIAS", "EPHEMERAL", "CODEC", "COMMENT", "TTL", "NOT", "NULL", "PRIMARY");
        t.cols.add(first.v());
        t.types.add(p.raw(it[0] + 1, te < 0 ? it[1] : te));
      }
      defs = p.raw(open + 1, close).trim();
      p.i = close + 1;
    } else if (p.eat("AS")) {
      src = table(p.qname(db));
      t.cols.addAll(src.cols);
      t.types.addAll(src.types);
      List<String> d = new ArrayList<>();
      for (int i = 0; i < t.cols.size(); i++) d.add("`" + t.cols.get(i) + "` " + t.types.get(i));
      defs = String.join(", ", d);
    } else throw p.syntax();
    if (t.cols.isEmpty()) throw new Failure(20, "Table " + qn[0] + "." + qn[1] + " has no columns", "NUMBER_OF_COLUMNS_DOESNT_MATCH");
    t.clauses = p.raw(p.i, tk.size());
    int e = find(tk, p.i, tk.size(), "ENGINE");
    if (e < 0 && src != null) { t.engine = src.engine; t.params = src.params; t.key = src.key; t.clauses = src.clauses; }
    else if (e < 0) throw new Failure(119, "Table engine is not specified in CREATE query", "ENGINE_REQUIRED");
    else {
      int k = tk.get(e + 1).v().equals("=") ? e + 2 : e + 1;
      // Any engine name is taken as given, whereas ClickHouse rejects an unknown engine. ORDER BY,
      // PARTITION BY, TTL and SETTINGS clauses are kept here only as text and have no effect.
      t.engine = tk.get(k).v();
      if (k + 1 < tk.size() && tk.get(k + 1).v().equals("(")) {
        int close = closing(tk, k + 1);
        List<String> ps = new ArrayList<>();
        for (int[] it : items(tk, k + 2, close)) ps.add(it[1] - it[0] == 1 && tk.get(it[0]).k() != 'n' ? tk.get(it[0]).v() : p.raw(it[0], it[1]));
        t.params = ps;
      }
      int u = find(tk, p.i, tk.size(), "UNIQUE");
      if (u >= 0 && u + 1 < tk.size() && tk.get(u + 1).v().equalsIgnoreCase("KEY")) {
        int end = find(tk, u + 2, tk.size(), CLAUSES);
        List<String> key = new ArrayList<>();
        for (int i = u + 2; i < (end < 0 ? tk.size() : end); i++) if (t.cols.contains(tk.get(i).v()) && tk.get(i).k() != 's') key.add(tk.get(i).v());
        if (key.isEmpty()) throw new Failure(36, "UNIQUE KEY must name columns of the table", "BAD_ARGUMENTS");
        t.key = key;
      }
    }
    // SHOW CREATE returns this text close to the input as written, not the reformatted statement
    // ClickHouse gives back.
    t.ddl = "CREATE TABLE " + t.db + "." + t.name + " (" + defs + ") " + t.clauses;
    StringBuilder h = new StringBuilder("CREATE TABLE " + t.h2() + " (");
    for (int i = 0; i < t.cols.size(); i++) {
      // Columns left out of an insert get the type's zero value, never the DEFAULT expression from
      // the DDL, which ClickHouse would compute.
      String ty = t.types.get(i), def = Codec.h2Default(ty);
      h.append(q(t.cols.get(i))).append(' ').append(Codec.h2(ty)).append(" DEFAULT ").append(def).append(def.equals("NULL") ? "" : " NOT NULL").append(", ");
    }
    if (t.key.isEmpty()) h.setLength(h.length() - 2);
    else h.append(q(FLAG)).append(" SMALLINT INVISIBLE DEFAULT 0 NOT NULL, PRIMARY KEY (")
        .append(t.key.stream().map(Engine::q).collect(Collectors.joining(", "))).append(')');
    update(h.append(')').toString());
    tables.put(t.db + "." + t.name, t);
    if (syncSystem) sync(t);
    return new Result();
  }

  /** Adds a table to system.tables and system.columns. */
  private void sync(Table t) throws SQLException {
    update("INSERT INTO \"system\".\"tables\" VALUES (?, ?, ?, ?)", t.db, t.name, t.engine, t.ddl);
    for (int i = 0; i < t.cols.size(); i++) update("INSERT INTO \"system\".\"columns\" VALUES (?, ?, ?, ?, ?)", t.db, t.name, t.cols.get(i), t.types.get(i), i + 1);
  }

  private void syncDb(String db) throws SQLException {
    update("INSERT INTO \"system\".\"databases\" VALUES (?, ?)", db, "Atomic");
  }

  /** Fills system.clusters from the shard list. */
  synchronized void clusters(String cluster, List<String> shards, String user) throws Exception {
    update("DELETE FROM \"system\".\"clusters\"");
    for (int i = 0; i < shards.size(); i++) {
      String a = shards.get(i), host = a.substring(0, a.lastIndexOf(':'));
      // Each shard is reported as one replica with weight 1 and an empty default database, rather
      // than the values a ClickHouse cluster configuration holds.
      update("INSERT INTO \"system\".\"clusters\" VALUES (?, ?, 1, 1, ?, ?, ?, ?, ?, '')", cluster, i + 1, host,
          InetAddress.getByName(host).getHostAddress(), Integer.parseInt(a.substring(a.lastIndexOf(':') + 1)), server.self(a) ? 1 : 0, user);
    }
  }

  // ------------------------------------------------------------------------------------------- INSERT
  private Result insert(Cursor p, String db, byte[] data, String format) throws Exception {
    p.eat("TABLE");
    Table t = table(p.qname(db));
    List<String> cols = new ArrayList<>();
    if (p.eat("(")) { do cols.add(p.ident()); while (p.eat(",")); if (!p.eat(")")) throw p.syntax(); }
    if (cols.isEmpty()) cols.addAll(t.cols);
    for (String c : cols) if (t.type(c) == null) throw new Failure(16, "No such column " + c + " in table " + t.db + "." + t.name, "NO_SUCH_COLUMN_IN_TABLE");
    List<Object[]> rows = new ArrayList<>();
    if (data != null && format.equals("RowBinary")) {
      ByteBuffer in = Codec.in(data);
      while (in.hasRemaining()) {
        Object[] r = new Object[cols.size()];
        for (int i = 0; i < r.length; i++) r[i] = Codec.read(t.type(cols.get(i)), in);
        rows.add(r);
      }
    } else if (data != null && !format.equals("Values")) {
      throw new Failure(73, "Unknown input format " + format, "UNKNOWN_FORMAT");
    } else if (data != null || p.eat("VALUES")) {
      List<Tok> vt = data != null ? lex(new String(data, UTF_8)) : p.t.subList(p.i, p.t.size());
      rows = query("VALUES " + h2(vt, 0, vt.size(), Map.of()), db).rows;
    } else if (p.is(0, "SELECT") || p.is(0, "WITH")) {
      rows = select(p.sql, p.t.subList(p.i, p.t.size()), db).rows;
    } else throw p.syntax();
    Result r = new Result();
    r.written = write(t, cols, rows);
    return r;
  }

  /** Stores rows; a unique-key table keeps one row per key (merged by the given columns) and drops flagged keys. */
  private long write(Table t, List<String> cols, List<Object[]> rows) throws SQLException {
    // Rows inserted into a Distributed table all go to the local underlying table and the sharding
    // expression is never evaluated, whereas ClickHouse spreads them over the shards.
    if (t.engine.equals("Distributed")) { Table u = underlying(t); t = table(new String[] {u.db, u.name}); }
    int flag = cols.indexOf(FLAG);
    List<String> vc = new ArrayList<>(cols);
    vc.remove(FLAG);
    for (String c : vc) if (t.type(c) == null) throw new Failure(16, "No such column " + c + " in table " + t.db + "." + t.name, "NO_SUCH_COLUMN_IN_TABLE");
    String names = vc.stream().map(Engine::q).collect(Collectors.joining(", ")), marks = String.join(", ", java.util.Collections.nCopies(vc.size(), "?"));
    if (t.key.isEmpty()) {
      try (PreparedStatement st = h2.prepareStatement("INSERT INTO " + t.h2() + " (" + names + ") VALUES (" + marks + ")")) {
        for (Object[] r : rows) { for (int i = 0; i < r.length; i++) st.setObject(i + 1, r[i]); st.addBatch(); }
        st.executeBatch();
      }
      return rows.size();
    }
    for (String k : t.key) if (!vc.contains(k)) throw new Failure(36, "Unique key column " + k + " of " + t.db + "." + t.name + " must be inserted", "BAD_ARGUMENTS");
    String keys = t.key.stream().map(Engine::q).collect(Collectors.joining(", "));
    try (PreparedStatement merge = h2.prepareStatement("MERGE INTO " + t.h2() + " (" + names + ") KEY (" + keys + ") VALUES (" + marks + ")");
         PreparedStatement del = h2.prepareStatement("DELETE FROM " + t.h2() + " WHERE "
             + t.key.stream().map(k -> q(k) + " = ?").collect(Collectors.joining(" AND ")))) {
      for (Object[] r : rows) {
        if (flag >= 0 && r[flag] != null && Codec.num(r[flag]).intValue() != 0) {
          for (int i = 0; i < t.key.size(); i++) del.setObject(i + 1, r[cols.indexOf(t.key.get(i))]);
          del.executeUpdate();
        } else {
          int j = 0;
          for (int i = 0; i < r.length; i++) if (i != flag) merge.setObject(++j, r[i]);
          merge.executeUpdate();
        }
      }
    }
    return rows.size();
  }

  // ------------------------------------------------------------------------------------------- SELECT
  /** Runs a query; columns without an alias are named by their ClickHouse text, as ClickHouse names them. */
  private Result select(String sql, List<Tok> t, String db) throws SQLException {
    Map<Integer, String> alias = new HashMap<>();
    if (t.get(0).v().equalsIgnoreCase("SELECT")) {
      int a = t.size() > 1 && t.get(1).v().equalsIgnoreCase("DISTINCT") ? 2 : 1;
      int end = find(t, a, t.size(), "FROM", "WHERE", "GROUP", "ORDER", "LIMIT", "HAVING", "UNION", "INTO");
      for (int[] it : items(t, a, end < 0 ? t.size() : end)) {
        int x = it[0], y = it[1];
        Tok last = t.get(y - 1), before = y - x > 1 ? t.get(y - 2) : null;
        boolean named = y - x == 1 || last.v().equals("*") || y - x == 3 && t.get(x + 1).v().equals(".") || find(t, x, y, "AS") >= 0
            || (last.k() == 'w' || last.k() == 'q') && !last.v().equalsIgnoreCase("END") && !before.v().equals(".") && (before.k() != 'p' || before.v().equals(")"));
        if (!named) alias.put(y - 1, " AS " + q(sql.substring(t.get(x).s(), last.e())));
      }
    }
    return query(h2(t, 0, t.size(), alias), db);
  }

  /** Runs H2 SQL; result columns of a table keep its ClickHouse types. */
  private Result query(String sql, String db) throws SQLException {
    h2.setSchema(db);
    try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      ResultSetMetaData md = rs.getMetaData();
      Result r = new Result();
      int n = md.getColumnCount();
      for (int i = 1; i <= n; i++) {
        Table tb = tables.get(md.getSchemaName(i) + "." + md.getTableName(i));
        String label = md.getColumnLabel(i), ty = tb == null ? null : tb.type(md.getColumnName(i));
        if (ty == null && label.toLowerCase().startsWith("count(")) ty = "UInt64";
        if (ty == null) {
          // Computed columns are typed from H2's metadata, so SELECT 1 gives Int32 here where
          // ClickHouse gives UInt8. Any such column that H2 does not mark as never null is wrapped
          // in Nullable.
          ty = Codec.fromH2(md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i));
          if (md.isNullable(i) != ResultSetMetaData.columnNoNulls && !ty.startsWith("Array")) ty = "Nullable(" + ty + ")";
        }
        r.col(label, ty);
      }
      while (rs.next()) {
        Object[] row = new Object[n];
        for (int i = 1; i <= n; i++) {
          int type = md.getColumnType(i);
          row[i - 1] = type == java.sql.Types.TIMESTAMP ? rs.getObject(i, LocalDateTime.class) : type == java.sql.Types.DATE ? rs.getObject(i, LocalDate.class)
              : type == java.sql.Types.TIMESTAMP_WITH_TIMEZONE ? rs.getObject(i, OffsetDateTime.class) : rs.getObject(i);
        }
        r.rows.add(row);
      }
      return r;
    }
  }

  /** Translates ClickHouse SQL tokens [a, b) into H2 SQL. */
  private String h2(List<Tok> t, int a, int b, Map<Integer, String> alias) {
    Set<String> known = new HashSet<>(dbs);
    for (Table tb : tables.values()) { known.add(tb.name); known.addAll(tb.cols); }
    StringBuilder o = new StringBuilder();
    for (int i = a; i < b; i++) {
      Tok x = t.get(i), prev = i > a ? t.get(i - 1) : null, next = i + 1 < b ? t.get(i + 1) : null;
      String s = x.v();
      if (x.k() == 's') s = "'" + s.replace("'", "''") + "'";
      else if (x.k() == 'q') s = q(s);
      else if (x.k() == 'w' && next != null && next.v().equals("(")) {
        if (s.equalsIgnoreCase("count") && i + 2 < b && t.get(i + 2).v().equals(")")) { s = "COUNT(*)"; i += 2; }
      } else if (x.k() == 'w' && (prev != null && prev.v().equals(".") || next != null && next.v().equals(".") || known.contains(s))) s = q(s);
      else if (x.k() == 'w' && s.equalsIgnoreCase("FINAL")) s = "";
      else if (s.equals("==")) s = "=";
      else if (s.equals("[") && !(prev != null && (prev.k() == 'q' || prev.v().equals(")") || prev.v().equals("]") || prev.k() == 'w' && known.contains(prev.v())))) s = "ARRAY[";
      o.append(s).append(alias.getOrDefault(i, "")).append(' ');
    }
    return o.toString();
  }

  // ------------------------------------------------------------------------------------------- Distributed
  /** The Distributed tables a query names. */
  private List<Table> distributed(List<Tok> t, String db) {
    List<Table> r = new ArrayList<>();
    if (t.size() > 2 && t.get(t.size() - 2).v().equalsIgnoreCase("WHERE") && t.get(t.size() - 1).v().equals("0")) return r;
    for (Table d : tables.values()) {
      if (!d.engine.equals("Distributed")) continue;
      for (int i = 0; i < t.size(); i++) {
        boolean qualified = i > 1 && t.get(i - 1).v().equals(".");
        if (t.get(i).k() != 's' && t.get(i).v().equals(d.name) && (qualified ? t.get(i - 2).v().equals(d.db) : d.db.equals(db))) { r.add(d); break; }
      }
    }
    return r;
  }

  /** Reads the rows of a Distributed table's underlying table from every other shard of the cluster. */
  private List<Object[]> remoteRows(Table d) throws Exception {
    Table u = underlying(d);
    List<Object[]> rows = new ArrayList<>();
    String sql = "SELECT " + d.cols.stream().map(c -> "`" + c + "`").collect(Collectors.joining(", ")) + " FROM `" + u.db + "`.`" + u.name + "`";
    for (String shard : server.shards) {
      if (server.self(shard)) continue;
      ByteBuffer in = Codec.in(server.post(shard, sql, u.db, "RowBinaryWithNamesAndTypes"));
      int n = (int) Codec.varint(in);
      String[] types = new String[n];
      for (int i = 0; i < 2 * n; i++) { byte[] s = new byte[(int) Codec.varint(in)]; in.get(s); if (i >= n) types[i - n] = new String(s, UTF_8); }
      while (in.hasRemaining()) { Object[] r = new Object[n]; for (int i = 0; i < n; i++) r[i] = Codec.read(types[i], in); rows.add(r); }
    }
    return rows;
  }

  /** Refills the H2 table behind a Distributed table from the local underlying table and the other shards' rows. */
  private void fill(Table d, List<Object[]> remote) throws SQLException {
    Table u = underlying(d), local = table(new String[] {u.db, u.name});
    String cols = d.cols.stream().map(Engine::q).collect(Collectors.joining(", "));
    update("DELETE FROM " + d.h2());
    update("INSERT INTO " + d.h2() + " (" + cols + ") SELECT " + cols + " FROM " + local.h2());
    try (PreparedStatement st = h2.prepareStatement("INSERT INTO " + d.h2() + " (" + cols + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(d.cols.size(), "?")) + ")")) {
      for (Object[] r : remote) { for (int i = 0; i < r.length; i++) st.setObject(i + 1, r[i]); st.addBatch(); }
      st.executeBatch();
    }
  }
}
