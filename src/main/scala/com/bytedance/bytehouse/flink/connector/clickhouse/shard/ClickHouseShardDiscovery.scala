/*
 * Supplies the shard discovery strategy to the shared factory base: the JDBC log level and the
 * strategy both come from the ClickHouse config, and the strategy is built lazily. The companion's
 * ShardHostInfo holds a shard id, host and port.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.shard.{ShardDiscoveryFactoryLike, ShardDiscoveryLike}
import org.apache.logging.log4j.LogManager

final class ClickHouseShardDiscovery(config: ClickHouseConfig) extends ShardDiscoveryFactoryLike {
  /**
   * Transient, so it is skipped on serialization; being lazy, it is rebuilt on first use after
   * deserialization.
   */
  @transient
  private lazy val log = LogManager.getLogger(getClass)

  override val logLevel = config.typedJdbcLogLevel()

  /**
   * Runs once per instance, on first access, so the kind is logged only when the strategy is first
   * needed.
   */
  override protected lazy val strategy: ShardDiscoveryLike = {
    log.info(s"ClickHouse shard discovery kind: ${config.typedShardDiscoveryKind.name}")
    config.getShardDiscovery
  }
}

object ClickHouseShardDiscovery {
  final case class ShardHostInfo(
    id: Int,
    host: String,
    port: Int = ClickHouseClusterShardDiscovery.DefaultServicePort
  )
}
