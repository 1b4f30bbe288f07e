/*
 * Discovers shards through the ByteHouse CE API at the configured discovery address. Each request
 * carries the account ID and HTTP Basic credentials built from the configured username and
 * password. Each node in the JSON response becomes a `ShardHostInfo` from its `shard_num` and
 * `eni_ip`.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.commons.Base64Utils.Base64StringOps
import com.bytedance.bytehouse.commons.JsonUtils.Implicits.Unmarshallable
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.AbstractClickHouseApiShardDiscovery.HttpHeaders
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseApiShardDiscovery._
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery._

import scala.util.{Failure, Success}

final class ByteHouseCeApiShardDiscovery(
  config: ClickHouseConfig
) extends AbstractClickHouseApiShardDiscovery(config) {

  /**
   * Built on first request. A missing account ID, username or password throws
   * IllegalArgumentException there rather than at construction, and because a lazy val whose
   * initializer throws stays uninitialized, the next access tries again.
   */
  override protected lazy val headersGetShardInfo: Map[String, String] = {
    val apiAccountId = config.apiAccountId.getOrElse(
      throw new IllegalArgumentException("Missing account ID for the use of ByteHouse API")
    )

    val authApi = {
      val credential =
        // A credential exists only when both values are set; username "u" and password "p" give
        // "u:p".
        config.username.flatMap(username => config.password.map(password => s"$username:$password")) match {
          case Some(value) => value
          case None =>
            throw new IllegalArgumentException("Missing username/password for the use of ByteHouse API")
        }
      // Continuing the example, "u:p" encodes to "dTpw", so the header value is "Basic dTpw".
      s"Basic ${credential.toBase64}"
    }

    Map(HttpHeaders.accountId -> apiAccountId, HttpHeaders.authorization -> authApi)
  }

  /**
   * Each node's `shard_num` must hold an Int and its `eni_ip` a String for these casts to succeed.
   */
  override protected def parseShardInfoResponse(content: String): Seq[ShardHostInfo] =
    content.unmarshalledAs[ShardInfoResponse] match {
      case Success(response) =>
        response.data.nodeList.map { info =>
          ShardHostInfo(
            info("shard_num").asInstanceOf[Int],
            info("eni_ip").asInstanceOf[String]
          )
        }
      // A JSON parse failure is rethrown with the raw body attached so the bad payload shows in
      // the error.
      case Failure(ex) =>
        throw new RuntimeException(s"Failed to unmarshal HTTP response content of shard info: $content", ex)
    }

  override protected def getShardHostInfo: Seq[ShardHostInfo] = getShardHostInfo(config.shardDiscoveryAddress)

}
