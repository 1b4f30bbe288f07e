/*
 * Runs the ClickHouse table source against a StandInServer. It covers lookup joins in sync, async
 * and batched modes, a full scan, the lookup cache TTL with and without skipping missing keys,
 * batching of async probes, and retries. Each test gets a fresh server through withTable, with
 * table t holding the row (1, 'a'). The companion object builds configs, metered lookup metrics
 * and the Flink SQL table dim over t.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.{AbstractClickHouseLookupMetrics, ClickHouseLookupMetrics}
import org.apache.flink.metrics.{Gauge, MetricGroup}
import org.apache.flink.metrics.groups.UnregisteredMetricsGroup
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.api.{EnvironmentSettings, TableEnvironment}
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.connector.source.LookupTableSource.LookupContext
import org.apache.flink.table.connector.source.lookup.PartialCachingLookupProvider
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.table.functions.FunctionContext
import org.apache.flink.table.runtime.functions.table.lookup.CachingLookupFunction
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import stubs.clickhouse.StandInServer

import java.sql.DriverManager
import scala.collection.mutable
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Using

class ClickHouseTableSourceTest {
  import ClickHouseTableSourceTest._

  /** Sync, async and async-batch lookups */
  @ParameterizedTest @ValueSource(strings = Array("'lookup-async-scale-factor' = '0'",
    "'lookup-async-scale-factor' = '2'", "'lookup-batch-strategy' = 'BATCH'"))
  /**
   * Key 2 has two rows, so the left join yields both; key 3 has none and yields null. Sorting
   * makes the order in which results arrive irrelevant.
   */
  def joinsProbesOnTheirKeys(options: String): Unit = withTable { (server, sql) =>
    sql("INSERT INTO t VALUES (2, 'b'), (2, 'bb')")
    val rows = query(server, options, "SELECT p.k, d.name FROM " +
      "(SELECT k, PROCTIME() AS proc FROM (VALUES (1), (2), (3)) AS v(k)) AS p " +
      "LEFT JOIN dim FOR SYSTEM_TIME AS OF p.proc AS d ON p.k = d.id")
    assertEquals(List("+I[1, a]", "+I[2, b]", "+I[2, bb]", "+I[3, null]"), rows)
  }

  @Test def selectsEveryRow(): Unit = withTable { (server, sql) =>
    sql("INSERT INTO t VALUES (2, 'b'), (3, 'c')")
    assertEquals(List("+I[1, a]", "+I[2, b]", "+I[3, c]"), query(server, "'scan-order-by' = 'id'", "SELECT * FROM dim"))
  }

  /** A cached key keeps its rows until the TTL ends; a key without rows is cached unless skipped */
  @ParameterizedTest @ValueSource(booleans = Array(true, false))
  def cachesKeysForTheirTtl(skipMissingKey: Boolean): Unit = withTable { (server, sql) =>
    // Sync lookups (scale factor 0) with a cache of ten rows whose entries expire after one
    // second.
    val source = new ClickHouseTableSource(schema, config(server).copy(lookupCacheMaxRows = 10,
      lookupCacheTtl = Some(1.second), lookupCacheSkipMissingKey = skipMissingKey, lookupAsyncScaleFactor = 0))
    // Only getKeys is used, naming column 0 (id) as the lookup key; the other members would throw
    // if called.
    val provider = source.getLookupRuntimeProvider(new LookupContext {
      override def getKeys: Array[Array[Int]] = Array(Array(0))
      override def createTypeInformation[T](t: org.apache.flink.table.types.DataType) = ???
      override def createTypeInformation[T](t: org.apache.flink.table.types.logical.LogicalType) = ???
      override def createDataStructureConverter(t: org.apache.flink.table.types.DataType) = ???
    }).asInstanceOf[PartialCachingLookupProvider]
    val f = new CachingLookupFunction(provider.getCache, provider.createLookupFunction())
    f.open(new FunctionContext(null))
    def names(id: Int) = f.lookup(GenericRowData.of(Int.box(id))).asScala.map(_.getString(1).toString).toSet
    try {
      assertEquals(Set("a"), names(1))
      assertEquals(Set(), names(9))
      // Rows added after the first lookups: key 1 still answers a from the cache, and key 9
      // answers z only when its empty result was not cached. After sleeping past the 1 s TTL, both
      // keys are read afresh.
      sql("INSERT INTO t VALUES (1, 'b'), (9, 'z')")
      assertEquals(Set("a"), names(1))
      assertEquals(if (skipMissingKey) Set("z") else Set(), names(9))
      Thread.sleep(1100)
      assertEquals(Set("a", "b"), names(1))
      assertEquals(Set("z"), names(9))
    } finally f.close()
  }

  /** Probes gather until the batch is full or no probe has come for the straggler timeout */
  @Test def batchesProbesIntoOneQuery(): Unit = withTable { (server, sql) =>
    sql("INSERT INTO t VALUES (2, 'b')")
    // Batches of up to 3 keys; the one-minute interval is long enough that only the 1 s straggler
    // timeout can close a partial batch.
    val conf = config(server).copy(lookupMaxBatchSize = 3, lookupMaxBatchInterval = 1.minute,
      lookupBatchStragglerTimeout = 1.second)
    val (gauges, metrics) = metered(conf)
    val f = new ClickHouseLookupFunction.AsyncBatch(conf, names, types, Array("id"), Some(metrics))
    f.open(new FunctionContext(null))
    def lookup(id: Int) = f.asyncLookup(GenericRowData.of(Int.box(id)))
    // Three probes fill the batch, so one query serves them all; lookupKeyCount is 2 because key 1
    // is counted once.
    assertEquals(List(1, 1, 1), List(lookup(1), lookup(2), lookup(1)).map(_.get(1, SECONDS).size))
    assertEquals(List(1L, 2L), List(gauges("lookupQueryCount").getValue, gauges("lookupKeyCount").getValue))
    // A lone probe goes out only when the straggler timeout ends, making the second query; the 5 s
    // wait covers the 1 s timeout.
    assertEquals(1, lookup(2).get(5, SECONDS).size)
    assertEquals(2L, gauges("lookupQueryCount").getValue)
    f.close()
  }

  /** A failing lookup is tried lookupMaxRetries times, each failure counted, and then fails */
  @Test def retriesFailedLookups(): Unit = withTable { (server, _) =>
    // The server has no table named missing, so each attempt fails.
    val conf = config(server).copy(tableName = "missing", lookupMaxRetries = 2)
    val (gauges, metrics) = metered(conf)
    val f = new ClickHouseLookupFunction.Sync(conf, names, types, Array("id"), Some(metrics))
    f.open(new FunctionContext(null))
    assertThrows(classOf[Exception], () => f.lookup(GenericRowData.of(Int.box(1))))
    // Two failures for lookupMaxRetries = 2, and no successful query counted.
    assertEquals(List(2L, 0L), List(gauges("lookupFailureCount").getValue, gauges("lookupQueryCount").getValue))
    f.close()
  }
}

object ClickHouseTableSourceTest {
  /**
   * Flink-side columns matching t; names and types are passed in this order to the lookup
   * functions.
   */
  val schema: ResolvedSchema = ResolvedSchema.of(Column.physical("id", INT()), Column.physical("name", STRING()))
  val names: Array[String] = schema.getColumnNames.asScala.toArray
  val types: Array[org.apache.flink.table.types.DataType] = schema.getColumnDataTypes.asScala.toArray

  /**
   * CE_GATEWAY discovery with the server as gateway; user default with an empty password matches
   * the server withTable starts.
   */
  def config(server: StandInServer): ClickHouseConfig = ClickHouseConfig(clusterName = "c1", database = "default",
    tableName = "t", shardDiscoveryKind = "CE_GATEWAY", gatewayHost = Some("127.0.0.1"), gatewayPort = Some(server.port),
    username = Some("default"), password = Some(""))

  /** Lookup metrics whose gauges are kept by name */
  def metered(conf: ClickHouseConfig): (mutable.Map[String, Gauge[_]], AbstractClickHouseLookupMetrics) = {
    val gauges = mutable.Map[String, Gauge[_]]()
    // addGroup returns the same group so nested metrics land in it, and gauge records each gauge
    // by name so tests can read the counters directly.
    val group = new UnregisteredMetricsGroup {
      override def addGroup(key: String, value: String): MetricGroup = this
      override def gauge[T, G <: Gauge[T]](name: String, gauge: G): G = { gauges(name) = gauge; gauge }
    }
    (gauges, ClickHouseLookupMetrics(group, conf))
  }

  /** The rows a query over the table `dim` with the given options returns, sorted */
  def query(server: StandInServer, options: String, sql: String): List[String] = {
    val env = TableEnvironment.create(EnvironmentSettings.inStreamingMode())
    // Both the gateway and the scan host point at the server; the options come last so each test
    // adds its own.
    env.executeSql(s"CREATE TABLE dim (id INT, name STRING) WITH ('connector' = 'clickhouse', 'cluster-name' = 'c1', " +
      s"'database' = 'default', 'table' = 't', 'shard-discovery-kind' = 'CE_GATEWAY', 'bytehouse.ce.gateway.host' = " +
      s"'127.0.0.1', 'bytehouse.ce.gateway.port' = '${server.port}', 'scan-host' = '127.0.0.1', 'scan-port' = " +
      s"'${server.port}', 'username' = 'default', 'password' = '', $options)")
    // The collected results are closed after reading and sorted, so row order does not matter.
    Using.resource(env.executeSql(sql).collect())(_.asScala.map(_.toString).toList.sorted)
  }

  def withTable(test: (StandInServer, String => Unit) => Unit): Unit =
    // Port 0 lets the server pick a free port; an empty address list, with user default and an
    // empty password.
    Using.resource(StandInServer.start("127.0.0.1", 0, "c1", java.util.List.of(), "default", "")) { server =>
      Using.resource(DriverManager.getConnection(s"jdbc:clickhouse://127.0.0.1:${server.port}/default")) { conn =>
        val sql = (s: String) => { conn.createStatement.execute(s); () }
        sql("CREATE TABLE t (id Int32, name String) ENGINE = MergeTree ORDER BY id")
        sql("INSERT INTO t VALUES (1, 'a')")
        test(server, sql)
      }
    }
}
