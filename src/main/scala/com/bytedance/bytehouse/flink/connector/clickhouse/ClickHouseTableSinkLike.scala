package com.bytedance.bytehouse.flink.connector.clickhouse

import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.table.connector.sink.DynamicTableSink.SinkRuntimeProvider
import org.apache.flink.table.connector.sink.{DynamicTableSink, SinkFunctionProvider}
import org.apache.flink.table.data.RowData

/**
 * A table sink that takes every change its input makes (the sink mode decides what it writes) and
 * remembers the input's changelog mode for that decision.
 */
trait ClickHouseTableSinkLike extends DynamicTableSink {

  protected val schema: ResolvedSchema
  protected val config: ClickHouseConfig

  @volatile private var upstreamChangelogMode: Option[ChangelogMode] = None

  /**
   * The changelog mode of the input, once the planner has asked for the sink's.
   */
  protected def getUpstreamChangelogMode: Option[ChangelogMode] = upstreamChangelogMode

  override def getChangelogMode(requestedMode: ChangelogMode): ChangelogMode = {
    upstreamChangelogMode = Some(requestedMode)
    requestedMode
  }

  protected def sinkFunctionProviderOf(f: ClickHouseSinkFunction[RowData]): SinkRuntimeProvider =
    SinkFunctionProvider.of(f)
}
