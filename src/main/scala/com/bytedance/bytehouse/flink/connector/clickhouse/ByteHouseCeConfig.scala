/*
 * Mixin that holds connector settings and lazily derives a typed shard discovery kind, a discovery
 * address and request paths from them. Implementers supply the abstract values. Each lazy value
 * reads them on first access, so they must be set before then. Path values drop one leading slash
 * and put the cluster name in place of its placeholder, logging their inputs once.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.net.NetAddress
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscoveryKind
import org.apache.logging.log4j.LogManager

trait ByteHouseCeConfig {

  @transient
  private lazy val log = LogManager.getLogger(getClass)

  import ByteHouseCeConfig._

  val accessToken: Option[String]

  val clusterName: String

  val shardDiscoveryKind: String

  val shardDiscoveryServiceHost: String

  val shardDiscoveryServicePort: Int

  val addressMapping: Map[String, String]

  val apiGetConsulInfo: String

  val apiGetShardInfo: String

  val apiAccountId: Option[String]

  val apiUserId: Option[String]

  val authApi: String

  val localTableSuffix: String

  /**
   * An unknown kind name throws on first access, not when the config is built.
   */
  lazy val typedShardDiscoveryKind: ClickHouseShardDiscoveryKind =
    ClickHouseShardDiscoveryKind.forName(shardDiscoveryKind)
      .getOrElse(
        throw new IllegalArgumentException(
          s"Illegal kind of shard discovery: ${shardDiscoveryKind}"
        )
      )

  lazy val compiledApiGetConsulInfo: String = {
    log.info(s"API for getting consul info: $apiGetConsulInfo")

    // replaceFirst takes a regex anchored at the start, so only one leading slash goes; "/v1/x"
    // becomes "v1/x".
    apiGetConsulInfo.replaceFirst("^/", "")
  }

  lazy val compiledApiGetShardInfo: String = {
    log.info(s"Cluster name: $clusterName")
    log.info(s"API for getting shard info: $apiGetShardInfo")

    apiGetShardInfo
      .replaceFirst("^/", "").replaceAllLiterally(ApiPlaceholders.ClusterName, clusterName)
  }

  lazy val compiledApiGetClusterInfo: String = {
    log.info(s"Cluster name: $clusterName")
    log.info(s"API for getting cluster info: $apiGetShardInfo")

    // Built from the fixed default template rather than a configured path; the placeholder is
    // replaced as literal text.
    ClickHouseConfig.DefaultApiGetClusterInfo
      .replaceFirst("^/", "").replaceAllLiterally(ApiPlaceholders.ClusterName, clusterName)
  }

  lazy val shardDiscoveryAddress: NetAddress =
    new NetAddress(shardDiscoveryServiceHost, shardDiscoveryServicePort)

}

object ByteHouseCeConfig {

  /**
   * Literal tokens that mark where real names go in path templates.
   */
  object ApiPlaceholders {
    final val ClusterName = "{cluster_name}"
    final val DbName = "{database_name}"
    final val TableName = "{table_name}"
  }

}
