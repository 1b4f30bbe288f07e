package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.concurrent.duration.Duration

/**
 * The settings of the scan source and of lookup joins.
 */
trait ClickHouseSourceConfig {

  val filterCondition: Option[String]

  val scanHost: Option[String]
  val scanPort: Int
  val scanOrderBy: Option[String]
  val scanMaxSplitSize: Long

  val lookupAsyncScaleFactor: Int
  val lookupAsyncBufferCapacity: Int
  val lookupMaxBatchSize: Int
  val lookupMaxBatchInterval: Duration
  val lookupBatchStragglerTimeout: Duration
  val lookupBatchStrategy: String
  val lookupCacheMaxRows: Long
  val lookupCacheTtl: Option[Duration]
  val lookupCacheSkipMissingKey: Boolean
  val lookupMaxRetries: Int

  /**
   * Any strategy but [[ClickHouseSourceConfig.NoLookupBatching]] (matched ignoring case) makes
   * asynchronous lookups gather their keys into batches.
   */
  def isBatchLookup: Boolean =
    !lookupBatchStrategy.equalsIgnoreCase(ClickHouseSourceConfig.NoLookupBatching)
}

object ClickHouseSourceConfig {
  final val NoLookupBatching = "NONE"
}
