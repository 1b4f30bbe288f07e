package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.concurrent.duration._

trait ClickHouseSourceConfigDefaults {

  /**
   * The HTTP port of the scanned server.
   */
  final val defaultScanPort: Int = 8123
  final val defaultScanMaxSplitSize: Long = 100000L

  final val defaultLookupAsyncScaleFactor: Int = 1
  final val defaultLookupAsyncBufferCapacity: Int = 100

  /**
   * No batching: asynchronous lookups run one key at a time.
   */
  final val defaultLookupBatchStrategy: String = ClickHouseSourceConfig.NoLookupBatching
  final val defaultLookupMaxBatchSize: Int = 100
  final val defaultLookupMaxBatchInterval: FiniteDuration = 100.millis
  final val defaultLookupBatchStragglerTimeout: FiniteDuration = 1.second

  /**
   * Zero rows: no lookup cache.
   */
  final val defaultLookupCacheMaxRows: Long = 0L
  final val defaultLookupCacheSkipMissingKey: Boolean = false
  final val defaultLookupMaxRetries: Int = 3
}
