/*
 * Tests ClickHouseRowDataConstructor, which turns ClickHouse client records into Flink RowData.
 * The first test writes two rows to a StandInServer: one filling 17 column types, and one setting
 * only the key. It reads them back through ClickHouseUtils' HTTP node and client and compares
 * every field. The second test builds a record in memory to check that a DateTime in a named zone
 * keeps its instant under TIMESTAMP_LTZ.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.util

import java.sql.DriverManager
import java.time.LocalDateTime

import com.clickhouse.client.{ClickHouseClient, ClickHouseCredentials}
import com.clickhouse.data.{ClickHouseColumn, ClickHouseSimpleRecord, ClickHouseValue}
import com.clickhouse.data.value.ClickHouseDateTimeValue
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.data._
import org.apache.flink.types.RowKind
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import stubs.clickhouse.StandInServer

import scala.jdk.CollectionConverters._
import scala.util.Using

class ClickHouseRowDataConstructorTest {

  @Test def constructsEachTypeAndNulls(): Unit = Using.resource(StandInServer.start("127.0.0.1", 0, "c1",
    java.util.List.of(), "default", "")) { server =>
    Using.resource(DriverManager.getConnection(s"jdbc:clickhouse://127.0.0.1:${server.port}/default")) { conn =>
      val stmt = conn.createStatement
      stmt.execute("CREATE TABLE t (k Int32, b Nullable(Bool), l Nullable(Int64), i Nullable(Int32), s Nullable(Int16), " +
        "y Nullable(Int8), d Nullable(Float64), f Nullable(Float32), c Nullable(String), str Nullable(String), " +
        "bin Nullable(String), dec Nullable(Decimal(10, 2)), dt Nullable(Date), ts Nullable(DateTime64(3)), " +
        "tz Nullable(DateTime), arr Array(Int32), m Map(String, Int32)) ENGINE = MergeTree ORDER BY k")
      // There is one placeholder per column. JDBC parameter indices start at 1, hence i + 1 below.
      val insert = conn.prepareStatement(s"INSERT INTO t VALUES (${Seq.fill(17)("?").mkString(", ")})")
      Seq(1, true, 1L, 2, 3.toShort, 4.toByte, 1.5, 2.5f, "c", "ab", "xy", new java.math.BigDecimal("12.34"),
        java.time.LocalDate.ofEpochDay(10), LocalDateTime.of(1970, 1, 1, 0, 0, 1, 500000000), LocalDateTime.of(1970, 1, 1, 0, 0, 2),
        Array(1, 2), java.util.Map.of("a", 1)).zipWithIndex.foreach { case (v, i) => insert.setObject(i + 1, v) }
      insert.executeUpdate()
      // Only k is given. Every Nullable column gets NULL, while the non-nullable arr and m get
      // their empty defaults.
      stmt.execute("INSERT INTO t (k) VALUES (2)")
    }
    // The name and type arrays are matched by position, and both follow the column order of t that
    // SELECT * returns.
    val constructor = ClickHouseRowDataConstructor(Array("k", "b", "l", "i", "s", "y", "d", "f", "c", "str", "bin", "dec",
      "dt", "ts", "tz", "arr", "m"), Array(INT(), BOOLEAN(), BIGINT(), INT(), SMALLINT(), TINYINT(), DOUBLE(), FLOAT(),
      CHAR(1), STRING(), BYTES(), DECIMAL(10, 2), DATE(), TIMESTAMP(3), TIMESTAMP_LTZ(0), ARRAY(INT()), MAP(STRING(), INT())))
    val node = ClickHouseUtils.initHttpServer("127.0.0.1", server.port, ClickHouseCredentials.fromUserAndPassword("default", ""), "default")
    val rows = Using.resource(ClickHouseClient.newInstance(node.getProtocol)) { client =>
      // ORDER BY k keeps row 1 ahead of row 2, matching the order of the expected list.
      ClickHouseUtils.executeAndProcessQuery(node, client, "SELECT * FROM t ORDER BY k") {
        _.records().asScala.map(constructor.constructInsert).toList
      }
    }
    val str = StringData.fromString _
    // In the second row, the NULLs of primitive Flink types (boolean, integers, floats and the
    // DATE, which is days since the epoch) come out as false or 0. CHAR, STRING, BYTES, DECIMAL
    // and both timestamps come out as null. For example, epoch day 10 is the Int 10.
    assertEquals(List[RowData](
      GenericRowData.of(Int.box(1), Boolean.box(true), Long.box(1), Int.box(2), Short.box(3), Byte.box(4), Double.box(1.5),
        Float.box(2.5f), str("c"), str("ab"), "xy".getBytes, DecimalData.fromBigDecimal(new java.math.BigDecimal("12.34"), 10, 2),
        Int.box(10), TimestampData.fromLocalDateTime(LocalDateTime.of(1970, 1, 1, 0, 0, 1, 500000000)),
        TimestampData.fromLocalDateTime(LocalDateTime.of(1970, 1, 1, 0, 0, 2)),
        new GenericArrayData(Array[AnyRef](Int.box(1), Int.box(2))), new GenericMapData(Map[AnyRef, AnyRef](str("a") -> Int.box(1)).asJava)),
      GenericRowData.of(Int.box(2), Boolean.box(false), Long.box(0), Int.box(0), Short.box(0), Byte.box(0), Double.box(0),
        Float.box(0), null, null, null, null, Int.box(0), null, null, new GenericArrayData(Array.empty[AnyRef]),
        new GenericMapData(Map.empty[AnyRef, AnyRef].asJava))
    ), rows)
    // constructInsert marks every row with RowKind.INSERT.
    assertTrue(rows.forall(_.getRowKind == RowKind.INSERT))
  }

  @Test def localZonedTimestampKeepsTheInstant(): Unit = {
    // 11:04:01 in Asia/Shanghai (UTC+8) is 03:04:01 UTC. TIMESTAMP_LTZ must keep that instant
    // rather than the zone's wall-clock time.
    val value = ClickHouseDateTimeValue.of(LocalDateTime.of(2024, 1, 2, 11, 4, 1), 0, java.util.TimeZone.getTimeZone("Asia/Shanghai"))
    val row = ClickHouseRowDataConstructor(Array("tz"), Array(TIMESTAMP_LTZ(0)))
      .constructInsert(ClickHouseSimpleRecord.of(java.util.List.of(ClickHouseColumn.of("tz", "DateTime")), Array[ClickHouseValue](value)))
    assertEquals(TimestampData.fromInstant(java.time.Instant.parse("2024-01-02T03:04:01Z")), row.getTimestamp(0, 0))
  }
}
