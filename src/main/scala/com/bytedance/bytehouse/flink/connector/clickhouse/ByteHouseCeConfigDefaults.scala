/*
 * Default connector settings, offered both as a trait to mix in and as an object for direct use.
 * The path templates contain ByteHouseCeConfig placeholders, which are filled with cluster,
 * database or table names. Each template begins with a slash, which the config's derived paths
 * strip.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscoveryKind

trait ByteHouseCeConfigDefaults {

  final val DefaultShardDiscoveryKind: String = ClickHouseShardDiscoveryKind.SystemClusters.name
  final val DefaultShardDiscoveryServiceHost: String = "127.0.0.1"
  /**
   * Paired with the host to form the shard discovery address.
   */
  final val DefaultShardDiscoveryServicePort = 8123

  // API for getting information about consul.
  final val DefaultApiGetConsulInfo: String = "/v1/lookup/name?name=data.clickhouse_ops.api"

  final val DefaultApiGetShardInfo: String = s"/openapi/v1/clusters/${ByteHouseCeConfig.ApiPlaceholders.ClusterName}/nodes"

  /**
   * Unlike the other templates, this one also needs database and table names filled in.
   */
  final val DefaultApiGetShardCountInfo: String =
    s"/openapi/v3/clusters/${ByteHouseCeConfig.ApiPlaceholders.ClusterName}/nodes?" +
      s"database=${ByteHouseCeConfig.ApiPlaceholders.DbName}&table=${ByteHouseCeConfig.ApiPlaceholders.TableName}"

  final val DefaultApiGetClusterInfo: String = s"/openapi/v1/clusters?filter=${ByteHouseCeConfig.ApiPlaceholders.ClusterName}"

  final val DefaultAuthApi: String = s"Xmd+KmJHXzgkQmBBI3F2PkIrRSV4IlxDc21qV0xROTo="

  final val DefaultLocalTableSuffix: String = "_local"
}

object ByteHouseCeConfigDefaults extends ByteHouseCeConfigDefaults {}
