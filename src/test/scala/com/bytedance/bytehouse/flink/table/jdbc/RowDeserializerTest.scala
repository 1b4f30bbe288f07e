package com.bytedance.bytehouse.flink.table.jdbc

import java.sql.DriverManager
import java.time.{LocalDateTime, LocalTime}

import com.bytedance.bytehouse.flink.table.data.RowDataConstructor
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.types.RowKind
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

class RowDeserializerTest {

  @Test def deserializesResultSetRows(): Unit = {
    val rowType = ROW(BOOLEAN(), BIGINT(), INT(), SMALLINT(), TINYINT(), DOUBLE(), FLOAT(), STRING(), BYTES(),
      DECIMAL(10, 2), DATE(), TIME(0), TIMESTAMP(3), ARRAY(INT()), INT()).getLogicalType.asInstanceOf[RowType]
    Using.resource(DriverManager.getConnection("jdbc:h2:mem:")) { conn =>
      val rs = conn.createStatement.executeQuery("SELECT TRUE, CAST(1 AS BIGINT), 2, CAST(3 AS SMALLINT), " +
        "CAST(4 AS TINYINT), CAST(1.5 AS DOUBLE), CAST(2.5 AS REAL), 'ab', X'4142', 12.345, DATE '1970-01-11', " +
        "TIME '01:01:01', TIMESTAMP '1970-01-01 00:00:01.5', ARRAY[1, 2], CAST(NULL AS INT)")
      assertTrue(rs.next())
      val expected = new RowDataConstructor(rowType).construct(RowKind.INSERT, Seq(true, 1, 2, 3, 4, 1.5, 2.5,
        "ab", "AB", "12.345", 10, LocalTime.of(1, 1, 1), LocalDateTime.of(1970, 1, 1, 0, 0, 1, 500000000),
        Seq(1, 2), null))
      assertEquals(expected, new RowDeserializer(rowType).deserialize(rs))
    }
  }
}
