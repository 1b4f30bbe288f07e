/*
 * Default sink settings to mix into the sink configuration: no sharding, a one-second flush
 * interval with a 100 ms floor, and rows written unchecked.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHouseShardingStrategy

import scala.concurrent.duration._

trait ClickHouseSinkConfigDefaults {

  final val DefaultShardingStrategy: String = ClickHouseShardingStrategy.NoSharding.name

  final val DefaultFlushInterval: FiniteDuration = 1.second
  final val MinFlushInterval: FiniteDuration = 100.millis

  /**
   * Rows are written unchecked.
   */
  final val DefaultSinkDataValidationMode: String = "NONE"
}
