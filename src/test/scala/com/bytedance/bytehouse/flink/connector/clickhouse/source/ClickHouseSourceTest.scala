/*
 * Tests ClickHouseSource. One test reads a filtered 25-row table through a parallelism-2 job with
 * a ten-row split size and checks that every matching row arrives exactly once. The other test
 * needs no server: it exercises ClickHouseSplitEnumeratorState together with the split and state
 * serializers, checking that state restored from a snapshot hands out only the splits not yet
 * given.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source

import java.io.IOException
import java.sql.DriverManager

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.source.enumerator.{ClickHouseSplitEnumerator, ClickHouseSplitEnumeratorState, ClickHouseSplitEnumeratorStateSerializer => StateSerializer}
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.{ClickHouseSourceSplit, ClickHouseSplitSerializer => SplitSerializer}
import org.apache.flink.api.common.eventtime.WatermarkStrategy
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.logical.RowType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import stubs.clickhouse.StandInServer

import scala.jdk.CollectionConverters._
import scala.util.Using

class ClickHouseSourceTest {

  @Test def readsEveryFilteredRowOnceInSplits(): Unit = Using.resource(StandInServer.start("127.0.0.1", 0, "c1",
    java.util.List.of(), "default", "")) { server =>
    Using.resource(DriverManager.getConnection(s"jdbc:clickhouse://127.0.0.1:${server.port}/default")) { conn =>
      val stmt = conn.createStatement
      stmt.execute("CREATE TABLE t (id Int32, name String) ENGINE = MergeTree ORDER BY id")
      stmt.execute("INSERT INTO t VALUES " + (1 to 25).map(i => s"($i, 'n$i')").mkString(", "))
    }
    val schema = ResolvedSchema.of(Column.physical("id", INT()), Column.physical("name", STRING()))
    // The filter id > 3 leaves ids 4 to 25, which is 22 rows. scanMaxSplitSize 10 makes the source
    // read them in more than one split across the two subtasks.
    val config = ClickHouseConfig(clusterName = "c1", database = "default", tableName = "t", filterCondition = Some("id > 3"),
      scanHost = Some("127.0.0.1"), scanPort = server.port, scanOrderBy = Some("id"), scanMaxSplitSize = 10,
      username = Some("default"), password = Some(""))
    val producedType = InternalTypeInfo.of(schema.toPhysicalRowDataType.getLogicalType.asInstanceOf[RowType])
    val env = StreamExecutionEnvironment.getExecutionEnvironment.setParallelism(2)
    // Using.resource closes the iterator returned by executeAndCollect after the rows are copied
    // into (id, name) pairs.
    val rows = Using.resource(env.fromSource(new ClickHouseSource(schema, config, producedType),
      WatermarkStrategy.noWatermarks(), "scan").executeAndCollect())(_.asScala.map(r => r.getInt(0) -> r.getString(1).toString).toList)
    // The rows are sorted first because the two parallel readers emit in no fixed order.
    assertEquals((4 to 25).map(i => i -> s"n$i"), rows.sorted)
  }

  @Test def restoredStateHandsOutOnlyTheRest(): Unit = {
    val state = ClickHouseSplitEnumeratorState(25, 10)
    val first = state.nextSplit().get
    // A split must come back equal after a serialize–deserialize round trip at the current
    // version.
    assertEquals(first, SplitSerializer.deserialize(SplitSerializer.getVersion, SplitSerializer.serialize(first)))
    // The enumerator is built with a null context, so the snapshot path must not touch it. The
    // snapshot is taken after one split has already been handed out.
    val bytes = StateSerializer.serialize(new ClickHouseSplitEnumerator(null, state).snapshotState(1L))
    val restored = StateSerializer.deserialize(StateSerializer.getVersion, bytes)
    // The restored state yields exactly these two splits, then None, which ends the takeWhile. The
    // split taken before the snapshot is not handed out again.
    assertEquals(Seq(ClickHouseSourceSplit(10, 10), ClickHouseSourceSplit(20, 5)),
      Iterator.continually(restored.nextSplit()).takeWhile(_.isDefined).flatten.toSeq)
    // Bytes presented with a version one above getVersion are rejected with IOException.
    assertThrows(classOf[IOException], () => StateSerializer.deserialize(StateSerializer.getVersion + 1, bytes))
  }
}
