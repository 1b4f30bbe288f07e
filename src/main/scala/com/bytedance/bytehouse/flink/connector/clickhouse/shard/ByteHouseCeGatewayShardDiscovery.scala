/*
 * Runs the cluster-based discovery against the config's `forGatewayDirect` form, then sets the
 * configured gateway address on every address it returns.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig

final class ByteHouseCeGatewayShardDiscovery(
  config: ClickHouseConfig
) extends ClickHouseClusterShardDiscovery(config.forGatewayDirect) {

  override def lookUp(): Seq[SchemedNetAddress] = super
    .lookUp() map {
    _ copy(gatewayAddress = config.gatewayAddress)
  }

}
