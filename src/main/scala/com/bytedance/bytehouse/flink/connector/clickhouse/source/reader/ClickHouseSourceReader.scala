/*
 * Runs one split reader thread for this subtask and pulls splits from the enumerator one after
 * another. It asks for a split at start and again whenever splits finish, and feeds fetched
 * records through the emitter.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.reader

import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.ClickHouseSourceSplit
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseRowDataConstructor
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import org.apache.flink.api.connector.source.SourceReaderContext
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase
import org.apache.flink.table.data.RowData

final class ClickHouseSourceReader(
  ctx: SourceReaderContext,
  config: ClickHouseConfig,
  rowDataConstructor: ClickHouseRowDataConstructor)
  extends SingleThreadMultiplexSourceReaderBase[RichClickHouseRecord, RowData, ClickHouseSourceSplit, ClickHouseSourceSplit](
    () => new ClickHouseSplitReader(config),
    new ClickHouseRecordEmitter(rowDataConstructor),
    ctx.getConfiguration,
    ctx
  ) {
  /**
   * Without this first request no split would arrive, since splits are only sent when asked for.
   */
  override def start(): Unit = {
    ctx.sendSplitRequest()
  }

  /**
   * Each finished batch triggers exactly one new request, keeping the reader busy until the
   * enumerator has no more splits.
   */
  override def onSplitFinished(finishedSplitIds: java.util.Map[String, ClickHouseSourceSplit]): Unit = {
    ctx.sendSplitRequest()
  }

  /**
   * The split type also serves as its own mutable state, so both conversions return the object
   * unchanged.
   */
  override def initializedState(split: ClickHouseSourceSplit): ClickHouseSourceSplit = split

  override def toSplitType(splitId: String, splitState: ClickHouseSourceSplit): ClickHouseSourceSplit = splitState
}
