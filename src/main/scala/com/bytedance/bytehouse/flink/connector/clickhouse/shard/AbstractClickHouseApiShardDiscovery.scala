/*
 * Fetches shard host info from an HTTP discovery service for the subclasses that talk to one.
 * Subclasses supply the request headers and the body parser, and they choose which address to call
 * through the final `getShardHostInfo(address)`. That method sends a GET to the address's http URL
 * plus the configured path. A 200 response is handed to the parser and the number of entries is
 * logged; any other status throws.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.commons.HttpUtils
import com.bytedance.bytehouse.commons.HttpUtils.HttpResponse
import com.bytedance.bytehouse.commons.net.NetAddress
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery.ShardHostInfo
import org.apache.logging.log4j.{LogManager, Logger}

object AbstractClickHouseApiShardDiscovery {

  /**
   * Header names shared by the API-based subclasses when they build `headersGetShardInfo`.
   */
  object HttpHeaders {
    lazy val accountId     = "X-Account-Id"
    lazy val authorization = "Authorization"
  }

}

abstract class AbstractClickHouseApiShardDiscovery(
  config: ClickHouseConfig
) extends AbstractClickHouseShardDiscovery(config) {
  /**
   * Transient so the logger is left out when the instance is serialized; being lazy, it is
   * recreated on first use afterwards.
   */
  @transient private lazy val log: Logger = LogManager.getLogger

  protected def headersGetShardInfo: Map[String, String]
  protected def parseShardInfoResponse(content: String): Seq[ShardHostInfo]

  /**
   * Final, so every API subclass goes through the same request and status handling. Subclasses
   * implement the no-argument `getShardHostInfo` by calling this with their discovery address.
   */
  final protected def getShardHostInfo(address: NetAddress): Seq[ClickHouseShardDiscovery.ShardHostInfo] = {
    val url = s"${address.toUrl("http")}/${config.compiledApiGetShardInfo}"
    log.info(s"URL for getting shard info: $url")

    // The single `HttpResponse` pattern destructures every result, so only the status check below
    // decides between success and failure.
    HttpUtils.executeHttpGet(url, headersGetShardInfo) match {
      case HttpResponse(status, content) =>
        // Only exactly 200 counts as success, so a 204 or any other 2xx status also throws.
        if (status == 200) {
          // `tap` logs the count and returns the parsed list unchanged.
          parseShardInfoResponse(content) tap { hostInfoList =>
            log.info(
              s"Successfully obtained shard host info through shard discovery service at '$address': " +
                s"${hostInfoList.size} shard replica(s) found"
            )
          }
        } else {
          throw new RuntimeException(
            s"Failed to execute HTTP request for getting shard info, response code: $status , content: $content"
          )
        }
    }
  }

}
