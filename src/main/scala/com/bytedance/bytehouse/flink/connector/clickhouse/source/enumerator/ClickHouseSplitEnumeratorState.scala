/*
 * Holds the enumerator's batch progress as an immutable record of total rows, maximum split size
 * and current start offset. The inherited base class drives split creation through the two
 * overrides: createSplit turns an offset and length into a split, and withStartOffset yields the
 * next state.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.enumerator

import com.bytedance.bytehouse.flink.api.connector.source.enumerator.AbstractBatchSplitEnumeratorState
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.ClickHouseSourceSplit
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils

final case class ClickHouseSplitEnumeratorState(
  totalRecords: Long,
  maxSplitSize: Long,
  startOffset: Long = 0L)
  extends AbstractBatchSplitEnumeratorState[ClickHouseSourceSplit](totalRecords, maxSplitSize, startOffset) {

  override protected def createSplit(offset: Long, length: Long): ClickHouseSourceSplit = {
    new ClickHouseSourceSplit(offset, length)
  }

  /**
   * Uses the case-class copy, so only the offset changes: a state of (1000, 100, 0) moved to 100
   * becomes (1000, 100, 100).
   */
  override protected def withStartOffset(offset: Long): ClickHouseSplitEnumeratorState = copy(startOffset = offset)
}

object ClickHouseSplitEnumeratorState {
  /**
   * Starts at offset zero through the default argument, with the total counted from the live table
   * at call time.
   */
  def init(config: ClickHouseConfig): ClickHouseSplitEnumeratorState = {
    new ClickHouseSplitEnumeratorState(
      ClickHouseUtils.getTableRecordCount(config),
      config.scanMaxSplitSize
    )
  }
}
