package com.bytedance.bytehouse.flink.connector.clickhouse.source.split

import org.apache.flink.api.connector.source.SourceSplit

/**
 * The splitSize records from startOffset on, in the scan order. It is its own split state.
 */
final case class ClickHouseSourceSplit(startOffset: Long, splitSize: Long) extends SourceSplit {

  override def splitId(): String = s"$startOffset+$splitSize"
}
