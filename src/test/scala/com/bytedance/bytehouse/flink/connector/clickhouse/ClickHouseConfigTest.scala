/*
 * Tests ClickHouseConfig: the argument checks made when a config is built, the typed fields
 * checked only when read, how sink mode and query settings are resolved, and how DDL is read and
 * sharding inferred from a Distributed table on a two-shard StandInServer cluster.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode, SinkMode._
import org.apache.flink.table.api.DataTypes.INT
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.connector.ChangelogMode
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import stubs.clickhouse.StandInServer

import java.sql.DriverManager
import scala.concurrent.duration._
import scala.util.Using
import scala.util.chaining._

class ClickHouseConfigTest {

  /**
   * Holds only the three required names, so each case copies it with one field changed and exactly
   * one check fails.
   */
  private val base = ClickHouseConfig(clusterName = "c", database = "db", tableName = "t")

  /**
   * config is by-name, so the copy is built inside assertThrows, and the message must contain the
   * fragment that tells which check fired.
   */
  private def rejects(message: String)(config: => ClickHouseConfig): Unit =
    assertTrue(assertThrows(classOf[IllegalArgumentException], () => config).getMessage.contains(message), message)

  @Test def requireChecksRejectInvalidSettings(): Unit = {
    rejects("Missing cluster")(base.copy(clusterName = " "))
    rejects("shard discovery kind")(base.copy(shardDiscoveryKind = "DNS"))
    rejects("sharding strategy")(base.copy(shardingStrategy = "RANDOM"))
    rejects("Flush interval")(base.copy(flushInterval = 99.millis))
    rejects("Flush batch size")(base.copy(flushBatchSize = 99))
    rejects("Flush queue capacity")(base.copy(flushQueueCapacity = 0))
    // A username without a password, or the reverse, is rejected, so the two must be given
    // together.
    rejects("coexist")(base.copy(username = Some("u")))
    rejects("coexist")(base.copy(password = Some("p")))
    rejects("Metrics update")(base.copy(metricsUpdateInterval = 999.millis))
    rejects("Lookup max retries")(base.copy(lookupMaxRetries = 0))
    // Bounds and names ignoring case pass
    base.copy(flushInterval = 100.millis, flushBatchSize = 100, shardDiscoveryKind = "local", shardingStrategy = "hash",
      username = Some("u"), password = Some("p"), metricsUpdateInterval = 1.second, lookupMaxRetries = 1)
    // Lazy checks throw only when read
    val badKinds = base.copy(clickhouseKind = "mysql", jdbcLogLevel = "LOUD")
    assertThrows(classOf[IllegalArgumentException], () => badKinds.typedClickHouseKind)
    assertThrows(classOf[IllegalArgumentException], () => badKinds.typedJdbcLogLevel())
    // base has no username or password, so reading typedCredentials throws.
    assertThrows(classOf[IllegalArgumentException], () => base.typedCredentials)
  }

  @Test def sinkModeAndQuerySettingsFollowTheOptions(): Unit = {
    val schema = ResolvedSchema.of(Column.physical("id", INT()))
    def mode(c: ClickHouseConfig, upstream: ChangelogMode = ChangelogMode.insertOnly(), default: Option[SinkMode] = None) =
      c.getSinkMode(Some(upstream), schema, default)
    // Expected in order: an explicit insert wins even over isUpsert and an upsert upstream; insert
    // with a collapsing sign column gives UpsertAll; isUpsert gives Upsert; an upsert changelog
    // upstream gives Upsert; a given default is used; with nothing set the result is Insert.
    assertEquals(Seq(Insert, UpsertAll(schema), Upsert(schema), Upsert(schema), Upsert(schema), Insert),
      Seq(mode(base.copy(sinkMode = Some("insert"), isUpsert = true), ChangelogMode.upsert()),
        mode(base.copy(sinkMode = Some("insert"), collapsingSignColumnName = Some("sign"))),
        mode(base.copy(isUpsert = true)), mode(base, ChangelogMode.upsert()), mode(base, default = Some(Upsert(schema))), mode(base)))
    // An unknown sinkMode name is rejected.
    assertThrows(classOf[IllegalArgumentException], () => mode(base.copy(sinkMode = Some("merge"))))
    // The settings are normalised, with spaces around each '=' and a leading SETTINGS keyword.
    assertEquals(" SETTINGS max_threads = 2, log_comment = 'x'",
      base.copy(querySettings = Some("max_threads = 2, log_comment='x'")).resolvedQuerySettings.toSqlString)
  }

  @Test def readsDdlAndInfersShardingFromDistributedTable(): Unit = {
    // Two shards of cluster c1 that take user u and password p; they are closed in finally.
    val shards = StandInServer.startCluster("c1", 2, "u", "p")
    try {
      val expr = "cityHash64(bitAnd(event_id, 15))"
      Using.resource(DriverManager.getConnection(s"jdbc:clickhouse://127.0.0.1:${shards(0).port}/default", "u", "p")) { conn =>
        conn.createStatement.execute("CREATE TABLE events_local (event_id Int64, sign Int8) ENGINE = MergeTree ORDER BY event_id")
        conn.createStatement.execute(s"CREATE TABLE events (event_id Int64, sign Int8) ENGINE = Distributed(c1, default, events_local, $expr)")
      }
      // LOCAL discovery's shard 127.0.0.1:8123 is mapped to the first stand-in
      val config = ClickHouseConfig(clusterName = "c1", database = "default", tableName = "events_local",
        shardDiscoveryKind = "LOCAL",
        addressMapping = Map("127.0.0.1" -> s"127.0.0.1:${shards(0).port}"), username = Some("u"), password = Some("p"), autoInferenceEnable = true)
      assertTrue(config.retrieveDdlString.contains(s"ENGINE = Distributed(c1, default, events_local, $expr)"), config.retrieveDdlString)
      // With inference on, the key event_id, the full expression and the HASH strategy are taken
      // from the Distributed definition of events, while the config names events_local.
      assertEquals((Some("event_id"), Some(expr), "HASH"), (config.resolvedShardingKey, config.resolvedShardingExpression, config.resolvedShardingStrategy))
      // Group-by key, group count and flush parallelism on this two-shard cluster: 2 groups and a
      // flush parallelism of 2.
      assertEquals((Some("event_id"), Some(2), Some(2)), (config.resolvedGroupByKey, config.resolvedGroupByNumberOfGroups, config.retrieveFlushParallelism))
      assertEquals(Some(2), config.copy(collapsingSignColumnName = Some("sign")).signColumnIndex)
      // Given values win; without inference nothing is inferred
      assertEquals(Some("sign"), config.copy(shardingKey = Some("sign")).resolvedShardingKey)
      assertEquals((None, "NONE"), config.copy(autoInferenceEnable = false).pipe(c => (c.resolvedShardingKey, c.resolvedShardingStrategy)))
    } finally shards.foreach(_.close())
  }
}
