/*
 * Tests RowDeserializer, which reads the current row of a JDBC ResultSet into RowData for a
 * 14-field row type. It writes one row with a NULL in the last column to a StandInServer and
 * compares the result with the row RowDataConstructor builds from plain values.
 */
package com.bytedance.bytehouse.flink.table.jdbc

import java.sql.DriverManager
import java.time.LocalDateTime

import com.bytedance.bytehouse.flink.table.data.RowDataConstructor
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.types.RowKind
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import stubs.clickhouse.StandInServer

import scala.util.Using

class RowDeserializerTest {

  @Test def deserializesResultSetRows(): Unit = Using.resource(StandInServer.start("127.0.0.1", 0, "c1",
    java.util.List.of(), "default", "")) { server =>
    // The row type is read by position and follows the column order of t, which SELECT * returns.
    val rowType = ROW(BOOLEAN(), BIGINT(), INT(), SMALLINT(), TINYINT(), DOUBLE(), FLOAT(), STRING(),
      DECIMAL(10, 2), DATE(), TIMESTAMP(3), TIMESTAMP_LTZ(0), ARRAY(INT()), INT()).getLogicalType.asInstanceOf[RowType]
    Using.resource(DriverManager.getConnection(s"jdbc:clickhouse://127.0.0.1:${server.port}/default")) { conn =>
      val stmt = conn.createStatement
      stmt.execute("CREATE TABLE t (b Bool, l Int64, i Int32, s Int16, y Int8, d Float64, f Float32, str String, " +
        "dec Decimal(10, 2), dt Date, ts DateTime64(3), tz DateTime, arr Array(Int32), n Nullable(Int32)) ENGINE = MergeTree ORDER BY l")
      stmt.execute("INSERT INTO t VALUES (true, 1, 2, 3, 4, 1.5, 2.5, 'ab', 12.34, '1970-01-11', " +
        "'1970-01-01 00:00:01.500', '1970-01-01 00:00:02', [1, 2], NULL)")
      val rs = stmt.executeQuery("SELECT * FROM t")
      // deserialize reads the row the cursor is on, so the single inserted row is selected first.
      assertTrue(rs.next())
      // The decimal is given as the string "12.34", and the date as 10 days since the epoch. The
      // TIMESTAMP_LTZ is the instant of 00:00:02 read in the JVM's default zone through
      // java.sql.Timestamp. The Nullable NULL must come out as null.
      val expected = new RowDataConstructor(rowType).construct(RowKind.INSERT, Seq(true, 1, 2, 3, 4, 1.5, 2.5,
        "ab", "12.34", 10, LocalDateTime.of(1970, 1, 1, 0, 0, 1, 500000000),
        java.sql.Timestamp.valueOf(LocalDateTime.of(1970, 1, 1, 0, 0, 2)).toInstant, Seq(1, 2), null))
      assertEquals(expected, new RowDeserializer(rowType).deserialize(rs))
    }
  }
}
