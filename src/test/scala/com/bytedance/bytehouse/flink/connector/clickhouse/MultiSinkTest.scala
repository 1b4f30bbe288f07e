/*
 * Runs the multi-table ClickHouse sink in a local Flink job at parallelism 1 against a
 * StandInServer with tables t1 and u1. Each record's first field names its target table as
 * database.table. The tests check that rows reach both tables and that a unique key keeps the
 * later row. They also check that a table left idle for the cleanup interval is loaded again on
 * its next record.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction.TrivialRowDataRecordSerializer
import com.bytedance.bytehouse.flink.connector.clickhouse.api.java.ClickHouseMultiSinkFunctionBuilder.{MultiRowDataTable, MultiTable, baseClickHouseConfig}
import org.apache.flink.api.common.functions.MapFunction
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.catalog.ObjectPath
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.logical.RowType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.clickhouse.StandInServer

import java.sql.DriverManager
import java.util.concurrent.ConcurrentLinkedQueue
import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.Using

class MultiSinkTest {
  import MultiSinkTest._

  @Test def writesRecordsOfTwoTablesIntoBoth(): Unit = withServer { server =>
    run(new MultiRowDataTable("c1", java.time.Duration.ofMinutes(1))
      .withShardDiscovery("API_CLUSTERS", "127.0.0.1", server.port).withCredentials("u", "p").build(),
      row("default.t1", 1, "a"), row("default.u1", 1, "x"), row("default.u1", 1, "y"), row("default.t1", 2, "b"))
    assertEquals(Seq("1 a", "2 b"), select(server, "t1"))
    // u1 has a unique key: the later row of a key replaces the earlier one
    assertEquals(Seq("1 y"), select(server, "u1"))
  }

  @Test def dropsTablesIdleForTheCleanupInterval(): Unit = withServer { server =>
    val config = baseClickHouseConfig("c1").copy(shardDiscoveryKind = "API_CLUSTERS", shardDiscoveryServicePort = server.port,
      username = Some("u"), password = Some("p"), flushInterval = 1.hour)
    // the record of id 2 comes after t1 was idle for longer than the interval
    run(new MultiTable(config, new CountingCache(config), 1.second, TrivialRowDataRecordSerializer).build(),
      row("default.t1", 1, "a"), row("default.u1", 2, "x"), row("default.t1", 3, "b"))
    // t1 is loaded first, then u1 after the 1.5 s pause that run puts before id 2. That pause
    // leaves t1 idle past 1 s, so the third record loads t1 again: t1, u1, t1.
    assertEquals(Seq("t1", "u1", "t1"), loads.asScala.toSeq)
    assertEquals(Seq("1 a", "3 b"), select(server, "t1"))
  }
}

object MultiSinkTest {
  /**
   * Object names of the tables that CountingCache loads, in load order; it lives in the companion
   * object so the sink's cache can reach it.
   */
  private val loads = new ConcurrentLinkedQueue[String]

  final class CountingCache(config: ClickHouseConfig) extends ClickHouseTableCache {
    /**
     * Records the load, then fetches the table through a CeTableCache built on the same config.
     */
    override protected def load(path: ObjectPath) = { loads.add(path.getObjectName); new CeTableCache(config).get(path) }
  }
  /**
   * Row layout: target table name, id, name.
   */
  private val rowType = InternalTypeInfo.of(ROW(STRING(), BIGINT(), STRING()).getLogicalType.asInstanceOf[RowType])

  private def row(table: String, id: Long, name: String): RowData =
    GenericRowData.of(StringData.fromString(table), Long.box(id), StringData.fromString(name))

  private def withServer(f: StandInServer => Unit): Unit =
    // Server on a free port with user u and password p; both tables exist before the test body
    // runs.
    Using.resource(StandInServer.start("127.0.0.1", 0, "c1", java.util.List.of(), "u", "p")) { server =>
      Using.resource(DriverManager.getConnection(s"jdbc:clickhouse://127.0.0.1:${server.port}/default", "u", "p")) { conn =>
        conn.createStatement.execute("CREATE TABLE t1 (id Int64, name String) ENGINE = MergeTree ORDER BY id")
        conn.createStatement.execute("CREATE TABLE u1 (id Int64, name String) ENGINE = MergeTree ORDER BY id UNIQUE KEY id")
      }
      f(server)
    }

  private def run(sink: ClickHouseMultiSinkFunction[RowData], rows: RowData*): Unit = {
    val env = StreamExecutionEnvironment.getExecutionEnvironment.setParallelism(1)
    env.fromData(rows.asJava, rowType)
      .map(((r: RowData) => { if (r.getLong(1) == 2) Thread.sleep(1500); r }): MapFunction[RowData, RowData], rowType)
      .addSink(sink)
    // execute blocks until the bounded job finishes, so select runs after it.
    env.execute()
  }

  private def select(server: StandInServer, table: String): Seq[String] =
    Using.resource(DriverManager.getConnection(s"jdbc:clickhouse://127.0.0.1:${server.port}/default", "u", "p")) { conn =>
      val rs = conn.createStatement.executeQuery(s"SELECT id, name FROM $table ORDER BY id")
      // Each row reads as "id name", in id order.
      Iterator.continually(rs).takeWhile(_.next()).map(r => s"${r.getLong(1)} ${r.getString(2)}").toVector
    }
}
