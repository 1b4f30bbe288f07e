package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.ce.CeTableDdlInfo
import com.bytedance.bytehouse.commons.RetryUtils
import com.bytedance.bytehouse.commons.RetryUtils.{FiniteAttempt, FixedDelay}
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.{ClickHouseJdbc, ClickHouseJdbcStatementOctopus}
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.jdbc.JdbcOpsUtils

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._

/**
 * Asks the server of a config about its tables, through a statement on one of the cluster's
 * shards.
 */
final class ByteHouseCeClient(config: ClickHouseConfig) extends AutoCloseable {

  @volatile private var maxRetries: Int = ByteHouseCeClient.DefaultMaxRetries

  private lazy val stmt = new ClickHouseJdbcStatementOctopus(
    None, new ClickHouseShardDiscovery(config).retrieveUrls _, ClickHouseJdbc.Config.by(config))

  private val ddlInfos = TrieMap.empty[(String, String), CeTableDdlInfo]

  /**
   * How many times a failed request is retried (each attempt also goes through the statement's
   * own shard failover).
   */
  def setMaxRetries(n: Int): Unit = {
    require(n >= 0, s"Negative max retries: $n")
    maxRetries = n
  }

  /**
   * The DDL of a table as the server shows it, retrieved once per table by this client.
   */
  def getCachedTableDdlInfo(database: String, table: String): CeTableDdlInfo =
    ddlInfos.getOrElseUpdate((database, table),
      RetryUtils.retry(ByteHouseCeClient.RetryDelay, FiniteAttempt(maxRetries + 1), enableJitter = false) {
        new CeTableDdlInfo(JdbcOpsUtils.retrieveTableDdl(stmt)(database, table))
      }.get)

  override def close(): Unit = stmt.close()
}

object ByteHouseCeClient {
  final val DefaultMaxRetries = 3
  private val RetryDelay = FixedDelay(100.millis)
}
