/*
 * Lists the named kinds of shard discovery, each a case object that builds its own
 * ShardDiscoveryLike implementation from a ClickHouseConfig. Kinds are looked up by name ignoring
 * case, because input is upper-cased before matching the upper-case names in kindNames.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.shard.ShardDiscoveryLike

sealed abstract class ClickHouseShardDiscoveryKind(
  val name: String) extends Product with Serializable {
  /**
   * Every call builds a new discovery object from the given config; nothing is cached here.
   */
  def toShardDiscovery(config: ClickHouseConfig): ShardDiscoveryLike
}

object ClickHouseShardDiscoveryKind extends Serializable {
  case object SystemClusters extends ClickHouseShardDiscoveryKind("SYSTEM_CLUSTERS") {
    override def toShardDiscovery(config: ClickHouseConfig): ShardDiscoveryLike =
      new ClickHouseClusterShardDiscovery(config)
  }
  case object ApiClusters extends ClickHouseShardDiscoveryKind("API_CLUSTERS") {
    override def toShardDiscovery(config: ClickHouseConfig): ShardDiscoveryLike =
      new ClickHouseApiShardDiscovery(config)
  }
  case object DoradoApiClusters extends ClickHouseShardDiscoveryKind("DORADO_API_CLUSTERS") {
    override def toShardDiscovery(config: ClickHouseConfig): ShardDiscoveryLike =
      new DoradoApiShardDiscovery(config)
  }
  case object ByteHouseCeGateway extends ClickHouseShardDiscoveryKind("CE_GATEWAY") {
    override def toShardDiscovery(config: ClickHouseConfig): ShardDiscoveryLike =
      new ByteHouseCeGatewayShardDiscovery(config)
  }
  case object ByteHouseCeServiceGateway extends ClickHouseShardDiscoveryKind("CE_SERVICE_GATEWAY") {
    override def toShardDiscovery(config: ClickHouseConfig): ShardDiscoveryLike =
      new ByteHouseCeServiceGatewayShardDiscovery(config)
  }
  case object ByteHouseCeApiClusters extends ClickHouseShardDiscoveryKind("CE_API_CLUSTERS") {
    override def toShardDiscovery(config: ClickHouseConfig): ShardDiscoveryLike =
      new ByteHouseCeApiShardDiscovery(config)
  }
  case object Local extends ClickHouseShardDiscoveryKind("LOCAL") {
    override def toShardDiscovery(config: ClickHouseConfig): ShardDiscoveryLike =
      new ClickHouseLocalShardDiscovery(config)
  }

  // Kinds keyed by their upper-case name
  @transient
  private lazy val kindNames: Map[String, ClickHouseShardDiscoveryKind] = {
    // A new kind must be added to this list as well, or forName will not find it. Its name must be
    // upper case and unique, since lookups upper-case the input and toMap keeps only the last
    // entry for a repeated key.
    Seq(
      SystemClusters,
      ApiClusters,
      DoradoApiClusters,
      ByteHouseCeGateway,
      ByteHouseCeServiceGateway,
      ByteHouseCeApiClusters,
      Local
    ).map(k => k.name -> k).toMap
  }

  /**
   * For example, "local" becomes "LOCAL" and matches; a null name throws NullPointerException from
   * toUpperCase.
   */
  def containsName(name: String): Boolean =
    kindNames.contains(name.toUpperCase())

  /**
   * For example, "ce_gateway" gives Some(ByteHouseCeGateway), while an unlisted name gives None.
   */
  def forName(name: String): Option[ClickHouseShardDiscoveryKind] =
    kindNames.get(name.toUpperCase())
}
