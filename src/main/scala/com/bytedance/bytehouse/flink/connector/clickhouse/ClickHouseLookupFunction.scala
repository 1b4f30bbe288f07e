/*
 * Defines three final lookup function classes that take identical constructor values and differ
 * only in the abstract base they extend, each mixing in ClickHouseLookupFunctionBase; every value
 * overrides a protected member declared by the parents.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseLookupMetrics
import org.apache.flink.table.types.DataType

object ClickHouseLookupFunction {
  /**
   * Synchronous variant; metricsOpt defaults to None, so callers may omit metrics entirely.
   */
  final class Sync(
      override protected val config: ClickHouseConfig
    , override protected val fieldNames: Array[String]
    , override protected val fieldTypes: Array[DataType]
    , override protected val keyNames: Array[String]
    , override protected val metricsOpt: Option[AbstractClickHouseLookupMetrics] = None
  ) extends AbstractClickHouseLookupFunction with ClickHouseLookupFunctionBase

  /**
   * Same parameters as Sync, but extends the asynchronous lookup base instead.
   */
  final class Async(
      override protected val config: ClickHouseConfig
    , override protected val fieldNames: Array[String]
    , override protected val fieldTypes: Array[DataType]
    , override protected val keyNames: Array[String]
    , override protected val metricsOpt: Option[AbstractClickHouseLookupMetrics] = None
  ) extends AbstractClickHouseAsyncLookupFunction with ClickHouseLookupFunctionBase

  /**
   * Same parameters again, extending the asynchronous batch lookup base.
   */
  final class AsyncBatch(
      override protected val config: ClickHouseConfig
    , override protected val fieldNames: Array[String]
    , override protected val fieldTypes: Array[DataType]
    , override protected val keyNames: Array[String]
    , override protected val metricsOpt: Option[AbstractClickHouseLookupMetrics] = None
  ) extends AbstractClickHouseAsyncBatchLookupFunction with ClickHouseLookupFunctionBase
}
