/*
 * Reads one split's rows from ClickHouse over HTTP by running the scan query built for that split
 * and collecting every returned record into a list.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.reader

import java.{util => ju}

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.api.connector.source.reader.AbstractSplitReader
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.ClickHouseSourceSplit
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.clickhouse.client.ClickHouseClient

final class ClickHouseSplitReader(
  config: ClickHouseConfig)
  extends AbstractSplitReader[RichClickHouseRecord, ClickHouseSourceSplit] {

  /**
   * Both connections are lazy and transient, so they are opened on the task side at first use
   * rather than serialized with the reader.
   */
  @transient private lazy val clickhouseServer = ClickHouseUtils.initHttpServer(config)
  @transient private lazy val clickhouseClient = ClickHouseClient.newInstance(clickhouseServer.getProtocol)
  /**
   * Sizes the list for a full split plus two slots, for example 1002 when the maximum split size
   * is 1000.
   */
  private val collectorCapacity: Int = config.scanMaxSplitSize.toInt + 2

  override protected def processSplit(split: ClickHouseSourceSplit): ju.Collection[RichClickHouseRecord] = {
    ClickHouseUtils.executeAndProcessQuery(
      clickhouseServer,
      clickhouseClient,
      ClickHouseUtils.sqlScanTable(config, split))(
      response => new ju.ArrayList[RichClickHouseRecord](collectorCapacity) tap { l =>
        response.records().forEach { r =>
          // Each record is copied before storing, so the list does not keep the objects handed out
          // while iterating the response.
          l.add(new RichClickHouseRecord(r.copy()))
        }
      }
    )
  }

  /**
   * Shuts down only the client; the server handle needs no release here.
   */
  override def close(): Unit = {
    clickhouseClient.close()
  }
}
