// Stand-in for a ClickHouse / ByteHouse CE server (test and demo use only); see the class comment below.
package stubs.clickhouse;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Part of the stand-in for a ClickHouse / ByteHouse CE server (see {@link StandInServer}): ClickHouse type
 * names, the H2 column types that hold their values, and the RowBinary and TabSeparated encodings of values.
 */
final class Codec {
  private Codec() {}

  /** A little-endian byte sink for RowBinary. */
  static final class Out extends ByteArrayOutputStream {
    void le(long v, int n) { for (int i = 0; i < n; i++) write((int) (v >>> (8 * i))); }
    void varint(long v) { while ((v & ~0x7FL) != 0) { write((int) ((v & 0x7F) | 0x80)); v >>>= 7; } write((int) v); }
    void str(String s) { bytes(s.getBytes(UTF_8)); }
    void bytes(byte[] b) { varint(b.length); write(b, 0, b.length); }
    void big(BigInteger v, int n) { byte[] be = v.toByteArray(); for (int i = 0; i < n; i++) write(i < be.length ? be[be.length - 1 - i] : v.signum() < 0 ? 0xFF : 0); }
  }

  static ByteBuffer in(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }

  static long varint(ByteBuffer in) {
    long r = 0; for (int s = 0; ; s += 7) { int b = in.get(); r |= (long) (b & 0x7F) << s; if ((b & 0x80) == 0) return r; }
  }

  /** "Nullable(Int32)" gives "Nullable". */
  static String base(String t) { int p = t.indexOf('('); return (p < 0 ? t : t.substring(0, p)).trim(); }

  /** Arguments split at top-level commas: "Map(String, Array(Int32))" gives [String, Array(Int32)]. */
  static List<String> args(String t) {
    List<String> r = new ArrayList<>(); int p = t.indexOf('(');
    if (p < 0) return r;
    String s = t.substring(p + 1, t.lastIndexOf(')'));
    int depth = 0, start = 0; boolean q = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'') q = !q;
      else if (!q && c == '(') depth++;
      else if (!q && c == ')') depth--;
      else if (!q && depth == 0 && c == ',') { r.add(s.substring(start, i).trim()); start = i + 1; }
    }
    r.add(s.substring(start).trim());
    return r;
  }

  private static String arg(String t, int i) { return args(t).get(i); }

  /** {precision, scale} of Decimal(P, S) and DecimalNN(S). */
  static int[] decimal(String t) {
    String b = base(t);
    if (b.equals("Decimal")) return new int[] {Integer.parseInt(arg(t, 0)), Integer.parseInt(arg(t, 1))};
    int p = b.equals("Decimal32") ? 9 : b.equals("Decimal64") ? 18 : b.equals("Decimal128") ? 38 : 76;
    return new int[] {p, Integer.parseInt(arg(t, 0))};
  }

  private static int decWidth(int p) { return p <= 9 ? 4 : p <= 18 ? 8 : p <= 38 ? 16 : 32; }

  private static int bigWidth(String b) { return b.endsWith("64") ? 8 : b.endsWith("128") ? 16 : 32; }

  private static long pow10(int p) { long r = 1; for (int i = 0; i < p; i++) r *= 10; return r; }

  /** The H2 column type holding values of a ClickHouse type. */
  static String h2(String t) {
    String b = base(t);
    switch (b) {
      case "Nullable": case "LowCardinality": return h2(arg(t, 0));
      case "Int8": return "TINYINT";
      case "Int16": case "UInt8": return "SMALLINT";
      case "Int32": case "UInt16": return "INTEGER";
      case "Int64": case "UInt32": return "BIGINT";
      case "UInt64": case "Int128": case "UInt128": case "Int256": case "UInt256": return "NUMERIC(" + (bigWidth(b) * 5 / 2 + 1) + ")";
      case "Float32": return "REAL";
      case "Float64": return "DOUBLE PRECISION";
      case "Bool": case "Boolean": return "BOOLEAN";
      case "String": case "FixedString": return "VARCHAR";
      case "UUID": return "UUID";
      case "Date": case "Date32": return "DATE";
      case "DateTime": return "TIMESTAMP(0)";
      case "DateTime64": return "TIMESTAMP(" + arg(t, 0) + ")";
      case "Decimal": case "Decimal32": case "Decimal64": case "Decimal128": case "Decimal256":
        int[] ps = decimal(t); return "NUMERIC(" + ps[0] + "," + ps[1] + ")";
      case "Array": return h2(arg(t, 0)) + " ARRAY";
      case "Map": return "VARBINARY";
      // Only the type families listed here are handled. Others that ClickHouse has, such as Enum8,
      // Tuple or IPv4, fail with UNKNOWN_TYPE in this stub.
      default: throw new StandInServer.Failure(50, "Unknown data type family: " + b, "UNKNOWN_TYPE");
    }
  }

  /** The value ClickHouse gives a column of this type when an insert leaves it out. */
  static String h2Default(String t) {
    switch (base(t)) {
      case "Nullable": return "NULL";
      case "LowCardinality": return h2Default(arg(t, 0));
      case "String": case "FixedString": return "''";
      case "Bool": case "Boolean": return "FALSE";
      case "UUID": return "'00000000-0000-0000-0000-000000000000'";
      case "Date": case "Date32": return "DATE '1970-01-01'";
      case "DateTime": case "DateTime64": return "TIMESTAMP '1970-01-01 00:00:00'";
      case "Array": return "ARRAY[]";
      case "Map": return "X'00'";
      default: return "0";
    }
  }

  /** The ClickHouse type of a computed H2 result column. */
  static String fromH2(String h2, int precision, int scale) {
    String n = h2.replaceAll("\\(.*?\\)", "").trim().toUpperCase();
    if (n.endsWith(" ARRAY")) return "Array(" + fromH2(n.substring(0, n.length() - 6), 0, 0) + ")";
    switch (n) {
      case "TINYINT": return "Int8";
      case "SMALLINT": return "Int16";
      case "INTEGER": return "Int32";
      case "BIGINT": return "Int64";
      case "BOOLEAN": return "Bool";
      case "REAL": return "Float32";
      case "DOUBLE PRECISION": case "FLOAT": return "Float64";
      case "NUMERIC": case "DECIMAL": case "DECFLOAT":
        return scale == 0 && precision <= 18 ? "Int64" : "Decimal(" + Math.min(Math.max(precision, 1), 76) + ", " + Math.min(scale, 38) + ")";
      case "DATE": return "Date";
      case "TIMESTAMP": case "TIMESTAMP WITH TIME ZONE": return scale == 0 ? "DateTime" : "DateTime64(" + Math.min(scale, 9) + ")";
      case "UUID": return "UUID";
      default: return "String";
    }
  }

  /** Reads one RowBinary value; a Map is kept as its RowBinary bytes. */
  static Object read(String t, ByteBuffer in) {
    String b = base(t);
    switch (b) {
      case "Nullable": return in.get() != 0 ? null : read(arg(t, 0), in);
      case "LowCardinality": return read(arg(t, 0), in);
      case "Int8": return in.get();
      case "UInt8": return (short) (in.get() & 0xFF);
      case "Int16": return in.getShort();
      case "UInt16": return in.getShort() & 0xFFFF;
      case "Int32": return in.getInt();
      case "UInt32": return in.getInt() & 0xFFFFFFFFL;
      case "Int64": return in.getLong();
      case "UInt64": case "Int128": case "UInt128": case "Int256": case "UInt256": {
        byte[] be = new byte[bigWidth(b)];
        for (int i = be.length - 1; i >= 0; i--) be[i] = in.get();
        return new BigDecimal(b.startsWith("U") ? new BigInteger(1, be) : new BigInteger(be));
      }
      case "Float32": return in.getFloat();
      case "Float64": return in.getDouble();
      case "Bool": case "Boolean": return in.get() != 0;
      case "String": case "FixedString": {
        byte[] x = new byte[b.equals("String") ? (int) varint(in) : Integer.parseInt(arg(t, 0))];
        in.get(x); return new String(x, UTF_8);
      }
      case "UUID": { long hi = in.getLong(); return new UUID(hi, in.getLong()); }
      case "Date": return LocalDate.ofEpochDay(in.getShort() & 0xFFFF);
      case "Date32": return LocalDate.ofEpochDay(in.getInt());
      case "DateTime": return LocalDateTime.ofEpochSecond(in.getInt() & 0xFFFFFFFFL, 0, ZoneOffset.UTC);
      case "DateTime64": {
        int p = Integer.parseInt(arg(t, 0)); long ticks = in.getLong(), f = pow10(p);
        return LocalDateTime.ofEpochSecond(Math.floorDiv(ticks, f), (int) (Math.floorMod(ticks, f) * pow10(9 - p)), ZoneOffset.UTC);
      }
      case "Decimal": case "Decimal32": case "Decimal64": case "Decimal128": case "Decimal256": {
        int[] ps = decimal(t); byte[] be = new byte[decWidth(ps[0])];
        for (int i = be.length - 1; i >= 0; i--) be[i] = in.get();
        return new BigDecimal(new BigInteger(be), ps[1]);
      }
      case "Array": {
        Object[] r = new Object[(int) varint(in)];
        for (int i = 0; i < r.length; i++) r[i] = read(arg(t, 0), in);
        return r;
      }
      case "Map": {
        int start = in.position(); long n = varint(in);
        for (long i = 0; i < n; i++) { read(arg(t, 0), in); read(arg(t, 1), in); }
        return Arrays.copyOfRange(in.array(), start, in.position());
      }
      default: throw new StandInServer.Failure(50, "Unknown data type family: " + b, "UNKNOWN_TYPE");
    }
  }

  static Number num(Object v) {
    return v instanceof Number ? (Number) v : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : new BigDecimal(v.toString().trim());
  }

  static BigDecimal bigDec(Object v) { return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(num(v).toString()); }

  static LocalDate date(Object v) {
    if (v instanceof LocalDate) return (LocalDate) v;
    if (v instanceof java.sql.Date) return ((java.sql.Date) v).toLocalDate();
    return v instanceof String ? LocalDate.parse((String) v) : dateTime(v).toLocalDate();
  }

  static LocalDateTime dateTime(Object v) {
    if (v instanceof LocalDateTime) return (LocalDateTime) v;
    if (v instanceof java.sql.Timestamp) return ((java.sql.Timestamp) v).toLocalDateTime();
    if (v instanceof OffsetDateTime) return ((OffsetDateTime) v).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
    if (v instanceof LocalDate || v instanceof java.sql.Date) return date(v).atStartOfDay();
    return LocalDateTime.parse(v.toString().trim().replace(' ', 'T'));
  }

  static Object[] array(Object v) {
    try {
      if (v == null) return new Object[0];
      return v instanceof java.sql.Array ? (Object[]) ((java.sql.Array) v).getArray() : v instanceof List ? ((List<?>) v).toArray() : (Object[]) v;
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Writes one value in RowBinary. */
  static void write(String t, Object v, Out o) {
    String b = base(t);
    switch (b) {
      case "Nullable": if (v == null) { o.write(1); return; } o.write(0); write(arg(t, 0), v, o); return;
      case "LowCardinality": write(arg(t, 0), v, o); return;
      case "Int8": case "UInt8": o.le(num(v).longValue(), 1); return;
      case "Int16": case "UInt16": o.le(num(v).longValue(), 2); return;
      case "Int32": case "UInt32": o.le(num(v).longValue(), 4); return;
      case "Int64": o.le(num(v).longValue(), 8); return;
      case "UInt64": case "Int128": case "UInt128": case "Int256": case "UInt256": o.big(bigDec(v).toBigInteger(), bigWidth(b)); return;
      case "Float32": o.le(Float.floatToIntBits(num(v).floatValue()), 4); return;
      case "Float64": o.le(Double.doubleToLongBits(num(v).doubleValue()), 8); return;
      case "Bool": case "Boolean": o.write(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : num(v).intValue() != 0 ? 1 : 0); return;
      case "String": o.bytes(v instanceof byte[] ? (byte[]) v : v.toString().getBytes(UTF_8)); return;
      case "FixedString": { int n = Integer.parseInt(arg(t, 0)); o.write(Arrays.copyOf(v.toString().getBytes(UTF_8), n), 0, n); return; }
      case "UUID": { UUID u = v instanceof UUID ? (UUID) v : UUID.fromString(v.toString()); o.le(u.getMostSignificantBits(), 8); o.le(u.getLeastSignificantBits(), 8); return; }
      case "Date": o.le(date(v).toEpochDay(), 2); return;
      case "Date32": o.le(date(v).toEpochDay(), 4); return;
      case "DateTime": o.le(dateTime(v).toEpochSecond(ZoneOffset.UTC), 4); return;
      case "DateTime64": {
        int p = Integer.parseInt(arg(t, 0)); LocalDateTime d = dateTime(v);
        o.le(d.toEpochSecond(ZoneOffset.UTC) * pow10(p) + d.getNano() / pow10(9 - p), 8); return;
      }
      case "Decimal": case "Decimal32": case "Decimal64": case "Decimal128": case "Decimal256": {
        int[] ps = decimal(t); o.big(bigDec(v).setScale(ps[1], RoundingMode.HALF_UP).unscaledValue(), decWidth(ps[0])); return;
      }
      case "Array": { Object[] a = array(v); o.varint(a.length); for (Object e : a) write(arg(t, 0), e, o); return; }
      case "Map": { byte[] raw = v == null ? new byte[1] : (byte[]) v; o.write(raw, 0, raw.length); return; }
      default: throw new StandInServer.Failure(50, "Unknown data type family: " + b, "UNKNOWN_TYPE");
    }
  }

  /** A value as TabSeparated text; inside arrays and maps strings are quoted. */
  static String text(String t, Object v, boolean inner) {
    String b = base(t);
    if (v == null) return inner ? "NULL" : "\\N";
    switch (b) {
      case "Nullable": case "LowCardinality": return text(arg(t, 0), v, inner);
      case "Date": case "Date32": return quoted(date(v).toString(), inner);
      case "DateTime": case "DateTime64": {
        // Any time zone argument of DateTime or DateTime64 is ignored and values always print as
        // UTC, whereas ClickHouse prints them in the column's time zone.
        LocalDateTime d = dateTime(v); int p = b.equals("DateTime") ? 0 : Integer.parseInt(arg(t, 0));
        String s = d.toLocalDate() + " " + String.format("%02d:%02d:%02d", d.getHour(), d.getMinute(), d.getSecond());
        return quoted(p == 0 ? s : s + "." + String.format("%09d", d.getNano()).substring(0, p), inner);
      }
      case "Bool": case "Boolean": return String.valueOf(v instanceof Boolean ? v : num(v).intValue() != 0);
      // Java's text form is used, so 1.0 prints as "1.0" and infinity as "Infinity", where
      // ClickHouse prints "1" and "inf".
      case "Float32": case "Float64": return String.valueOf(v);
      case "Decimal": case "Decimal32": case "Decimal64": case "Decimal128": case "Decimal256":
        // Every decimal is padded to its full scale, so 1.5 in Decimal(10, 2) prints as 1.50.
        // ClickHouse by default drops trailing zeros and prints 1.5.
        return bigDec(v).setScale(decimal(t)[1], RoundingMode.HALF_UP).toPlainString();
      case "Array": {
        StringBuilder s = new StringBuilder("[");
        for (Object e : array(v)) s.append(s.length() > 1 ? "," : "").append(text(arg(t, 0), e, true));
        return s.append(']').toString();
      }
      case "Map": {
        ByteBuffer in = in((byte[]) v); long n = varint(in); StringBuilder s = new StringBuilder("{");
        for (long i = 0; i < n; i++) s.append(i > 0 ? "," : "").append(text(arg(t, 0), read(arg(t, 0), in), true)).append(':').append(text(arg(t, 1), read(arg(t, 1), in), true));
        return s.append('}').toString();
      }
      case "String": case "FixedString": case "UUID": return quoted(v.toString(), inner);
      default: return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }
  }

  private static String quoted(String s, boolean inner) {
    String e = s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    return inner ? "'" + e.replace("'", "\\'") + "'" : e;
  }
}
