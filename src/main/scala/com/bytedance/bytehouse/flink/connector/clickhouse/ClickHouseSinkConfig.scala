package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode

trait ClickHouseSinkConfig extends ClickHouseSinkConfigLike {

  val collapsingSignColumnName: Option[String]

  /** If collapsing sign column is specified, user is expected to handle all [[RowKind]]s himself.
    *
    * Thus, the specification for sink mode is ignored in this kind of situation.
    */
  override def getSinkMode(
      upstreamChangelogMode: => Option[ChangelogMode],
      schema: ResolvedSchema,
      default: => Option[SinkMode]
  ): SinkMode = collapsingSignColumnName match {
    // A sign column overrides both the upstream changelog mode and the by-name default, so the
    // default is never evaluated here.
    case Some(_) => SinkMode.UpsertAll(schema)
    case None    => super.getSinkMode(upstreamChangelogMode, schema, default)
  }

}
