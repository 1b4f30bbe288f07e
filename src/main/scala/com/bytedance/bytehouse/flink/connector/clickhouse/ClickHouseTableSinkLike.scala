package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.table.connector.sink.DynamicTableSink.SinkRuntimeProvider
import org.apache.flink.table.connector.sink.{DynamicTableSink, SinkFunctionProvider}
import org.apache.flink.table.data.RowData
import org.apache.flink.types.RowKind

/**
 * A table sink that takes the changes its input makes and remembers the input's changelog mode,
 * on which the sink mode depends. In upsert mode with a primary key, the planner is asked for
 * changes without UPDATE_BEFORE rows (an update then comes as its new row, a retraction as a
 * DELETE); otherwise every change comes as it is.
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
    config.getSinkMode(upstreamChangelogMode, schema, None) match {
      case _: SinkMode.Upsert if schema.getPrimaryKey.isPresent && requestedMode.contains(RowKind.UPDATE_BEFORE) =>
        val builder = ChangelogMode.newBuilder()
        requestedMode.getContainedKinds.forEach(kind => if (kind != RowKind.UPDATE_BEFORE) builder.addContainedKind(kind))
        builder.build()
      case _ => requestedMode
    }
  }

  protected def sinkFunctionProviderOf(f: ClickHouseSinkFunction[RowData]): SinkRuntimeProvider =
    SinkFunctionProvider.of(f)
}
