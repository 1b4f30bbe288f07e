/*
 * Returns one address with no lookup: it takes the configured discovery address, applies the
 * configured address mapping, and tags the result with the clickhouse scheme.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.ce.ClickHouseOpsUtils.transformNetAddress
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.shard.ShardDiscoveryLike

final class ClickHouseServiceShardDiscovery(config: ClickHouseConfig) extends ShardDiscoveryLike {

  override def lookUp(): Seq[SchemedNetAddress] = {
    List(config.shardDiscoveryAddress)
      .map(transformNetAddress(_, config.addressMapping))
      .map(_.schemedBy("clickhouse"))
  }
}
