/*
 * Turns each fetched ClickHouse record into Flink table RowData for output, and logs every emitted
 * record at trace level.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.reader

import com.bytedance.bytehouse.flink.api.connector.source.reader.AbstractRecordEmitter
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.ClickHouseSourceSplit
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseRowDataConstructor
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager

final class ClickHouseRecordEmitter(private val rowDataConstructor: ClickHouseRowDataConstructor)
  extends AbstractRecordEmitter[RichClickHouseRecord, RowData, ClickHouseSourceSplit] {

  /**
   * Marked transient and lazy, so the logger is skipped by Java serialization and is created again
   * on first use.
   */
  @transient private lazy val log = LogManager.getLogger(getClass)

  /**
   * Builds every output row as an insert, so downstream sees an append-only stream.
   */
  override protected def toOutput(element: RichClickHouseRecord): RowData = {
    rowDataConstructor.constructInsert(element.record)
  }

  /**
   * The split state passed in is left untouched; only the log is written.
   */
  override protected def onRecordEmitted(element: RichClickHouseRecord, splitState: ClickHouseSourceSplit): Unit = {
    log.trace(s"Emitted: ${element.record}")
  }
}
