/*
 * Discovers shards through the ByteHouse CE service API and sets the configured gateway address on
 * every result. Its Authorization header is taken ready-made from `config.authApi` rather than
 * built from a username and password. Response parsing matches the CE API variant: `shard_num`
 * becomes the ID and `eni_ip` the host.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.commons.JsonUtils.Implicits.Unmarshallable
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.AbstractClickHouseApiShardDiscovery.HttpHeaders
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseApiShardDiscovery.ShardInfoResponse
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery.ShardHostInfo

import scala.util.{Failure, Success}

final class ByteHouseCeServiceGatewayShardDiscovery(
  config: ClickHouseConfig
) extends AbstractClickHouseApiShardDiscovery(config = config) {
  /**
   * The parent's lookUp has already kept one replica per shard and sorted the addresses; `copy`
   * keeps each host and port and only replaces `gatewayAddress`.
   */
  override def lookUp(): Seq[SchemedNetAddress] = super
    .lookUp() map {
    _ copy(gatewayAddress = config.gatewayAddress)
  }
  override protected def getShardHostInfo: Seq[ShardHostInfo] = getShardHostInfo(config.shardDiscoveryAddress)

  /**
   * Evaluated on first request, so a missing account ID throws IllegalArgumentException only then,
   * not when the instance is constructed.
   */
  override protected lazy val headersGetShardInfo: Map[String, String] = Map(
    HttpHeaders.authorization -> config.authApi,
    HttpHeaders.accountId -> config.apiAccountId.getOrElse(
      throw new IllegalArgumentException("Missing account ID for the use of ByteHouse API")
    )
  )

  /**
   * Each node must hold an Int under `shard_num` and a String under `eni_ip`.
   */
  override protected def parseShardInfoResponse(content: String): Seq[ShardHostInfo] = content
    .unmarshalledAs[ShardInfoResponse] match {
    case Success(response) =>
      response.data.nodeList.map { info =>
        ShardHostInfo(
          id = info("shard_num").asInstanceOf[Int],
          host = info("eni_ip").asInstanceOf[String]
        )
      }
    // A JSON parse failure is rethrown with the raw body for diagnosis.
    case Failure(ex) =>
      throw new RuntimeException(s"Failed to unmarshal HTTP response content of shard info: $content", ex)
  }
}
