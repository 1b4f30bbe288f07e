package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.shard.ShardDiscoveryLike

/**
 * Dorado clusters list their nodes through the same shard-info API as API_CLUSTERS (authorised by
 * `authApi`); what differs is the account their JDBC connections use (see ClickHouseJdbc.Config.by).
 */
final class DoradoApiShardDiscovery(config: ClickHouseConfig) extends ShardDiscoveryLike {
  private val api = new ClickHouseApiShardDiscovery(config)

  override def lookUp(): Seq[SchemedNetAddress] = api.lookUp()
}
