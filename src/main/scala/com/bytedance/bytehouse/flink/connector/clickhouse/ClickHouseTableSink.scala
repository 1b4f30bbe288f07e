/*
 * Flink dynamic table sink for ClickHouse. The sink mode is resolved once, from the config, the
 * upstream changelog mode and a fallback inferred from the table DDL. That mode then selects the
 * Insert or Upsert sink function builder.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.flink.connector.clickhouse.api.java.ClickHouseSinkFunctionBuilder
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.sink.DynamicTableSink
import org.apache.flink.table.connector.sink.DynamicTableSink.SinkRuntimeProvider
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import scala.util.{Failure, Success}

class ClickHouseTableSink(
    protected val schema: ResolvedSchema,
    protected val config: ClickHouseConfig
) extends ClickHouseTableSinkLike {

  @transient private lazy val log: Logger = LogManager.getLogger(getClass)

  /**
   * The DDL inference is passed as an argument. Where getSinkMode takes it by name, as
   * ClickHouseSinkConfig does, the table is only queried if that method evaluates the default.
   */
  @transient private implicit lazy val sinkMode: SinkMode = config
    .getSinkMode(getUpstreamChangelogMode, this.schema, inferSinkModeFromDdl())
    .tap(sm => log.info(s"Sink mode: ${sm.typeName}"))

  override val asSummaryString: String = "ClickHouse Table Sink"

  /**
   * Opens a client with a single retry and reads the cached DDL. A unique-key clause gives Upsert,
   * anything else gives Insert. Any failure is logged and becomes None, so the caller falls back
   * to other inputs.
   */
  private def inferSinkModeFromDdl(): Option[SinkMode] = {
    val t = Using(new ByteHouseCeClient(this.config)) { client =>
      client.setMaxRetries(1)
      val ddlInfo = client.getCachedTableDdlInfo(config.database, config.tableName)
      if (ddlInfo.optionalClauseUniqueKey.isPresent)
        SinkMode.Upsert(schema)
      else
        SinkMode.Insert
    }
    t match {
      case Success(inferredSinkMode) =>
        log.info(s"Inferred sink mode from DDL: $inferredSinkMode")
        Some(inferredSinkMode)
      case Failure(ex) =>
        log.error("Failed to infer sink mode from DDL", ex)
        None
    }
  }

  /**
   * Any UpsertLike mode uses the Upsert builder.
   */
  override def getSinkRuntimeProvider(
      ctx: DynamicTableSink.Context
  ): SinkRuntimeProvider =
    sinkFunctionProviderOf(sinkMode match {
      case SinkMode.Insert =>
        new ClickHouseSinkFunctionBuilder.Insert(schema, config).build()
      case _: SinkMode.UpsertLike =>
        new ClickHouseSinkFunctionBuilder.Upsert(schema, config).build()
      case _ =>
        throw new IllegalArgumentException(s"Invalid SinkMode: $sinkMode")
    })

  /**
   * Shares the same schema and config, but the copy recomputes its lazy sink mode, and may query
   * the DDL again, on first use.
   */
  override def copy(): DynamicTableSink =
    new ClickHouseTableSink(this.schema, config)

}
