/*
 * Reports the configured discovery service host as the only shard, with id 0, and does no lookup.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery.ShardHostInfo

final class ClickHouseLocalShardDiscovery(config: ClickHouseConfig) extends AbstractClickHouseShardDiscovery(config) {

  override protected def getShardHostInfo: Seq[ShardHostInfo] = {
    List(ShardHostInfo(0, config.shardDiscoveryServiceHost))
  }
}
