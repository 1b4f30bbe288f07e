/*
 * Finds shard hosts through an HTTP API. The inherited lookup is pointed at the configured
 * discovery address, and the request carries the configured auth value as its authorization
 * header. The JSON reply is decoded into ShardInfoResponse, and each node_list entry becomes one
 * ShardHostInfo. A reply that cannot be decoded is rethrown with the raw content in the message.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.commons.JsonUtils.Implicits.Unmarshallable
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.AbstractClickHouseApiShardDiscovery.HttpHeaders
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery.ShardHostInfo
import shaded.bytehouse.com.fasterxml.jackson.annotation.JsonProperty

import scala.util.{Failure, Success}

final class ClickHouseApiShardDiscovery(config: ClickHouseConfig) extends AbstractClickHouseApiShardDiscovery(config) {

  import ClickHouseApiShardDiscovery._

  override protected def getShardHostInfo: Seq[ShardHostInfo] =
    getShardHostInfo(config.shardDiscoveryAddress)

  /**
   * Lazy, so config.authApi is read only when the headers are first needed.
   */
  override lazy protected val headersGetShardInfo: Map[String, String] = Map {
    HttpHeaders.authorization -> config.authApi
  }

  override protected def parseShardInfoResponse(content: String): Seq[ShardHostInfo] = {
    content.unmarshalledAs[ShardInfoResponse] match {
      // Entries are untyped maps: a missing key throws NoSuchElementException, and a value of
      // another runtime type fails its cast.
      case Success(r) => r.data.nodeList.map { info =>
        ShardHostInfo(
          id = info("shard_num").asInstanceOf[Int],
          host = info("host_address").asInstanceOf[String],
          port = info("port").asInstanceOf[Int]
        )
      }
      case Failure(ex) =>
        throw new RuntimeException(s"Failed to unmarshal HTTP response content of shard info: $content", ex)
    }
  }
}

object ClickHouseApiShardDiscovery {

  final case class ShardInfoResponse(
                                      @JsonProperty("data") data: ShardInfoData
                                    )

  final case class ShardInfoData(
                                  @JsonProperty("node_list") nodeList: Seq[Map[String, Any]]
                                )

}
