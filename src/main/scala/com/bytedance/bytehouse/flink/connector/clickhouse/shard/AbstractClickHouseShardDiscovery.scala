/*
 * Turns shard host info from a subclass into one ClickHouse-schemed address per shard, sorted by
 * shard ID, after applying the configured address mapping.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.ce.ClickHouseOpsUtils
import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.shard.ShardDiscoveryLike

abstract class AbstractClickHouseShardDiscovery(config: ClickHouseConfig) extends ShardDiscoveryLike {
  protected def getShardHostInfo: Seq[ClickHouseShardDiscovery.ShardHostInfo]

  /**
   * Example: entries (2,a), (1,b), (2,c) group into 1→[b] and 2→[a,c]. `head` keeps b and a, the
   * first seen in each group, and the result is sorted to b, a. Empty input gives an empty result.
   */
  override def lookUp(): Seq[SchemedNetAddress] = getShardHostInfo
    .groupBy(_.id) // keep one replica per shard ID
    .values
    .map(_.head)
    .toSeq
    .sortBy(_.id)
    .map(x => new NetAddress(x.host, x.port))
    .map(ClickHouseOpsUtils.transformNetAddress(_, config.addressMapping))
    .map(_.schemedBy("clickhouse"))

}
