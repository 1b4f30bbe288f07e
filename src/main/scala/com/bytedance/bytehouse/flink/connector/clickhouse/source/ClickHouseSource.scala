/*
 * A Flink Source over a ClickHouse table that wires together a split enumerator, a reader per
 * subtask and the serializers Flink checkpoints with. The enumerator is made from the config on a
 * fresh start or rebuilt from its checkpointed state on recovery. Every reader shares one row
 * constructor, which is built from the schema's physical row type when the source is created.
 * Splits and enumerator state pass through singleton serializers, which keeps the checkpoint
 * format the same for both.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source

import com.bytedance.bytehouse.flink.api.connector.source.AbstractSource
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.source.enumerator.{ClickHouseSplitEnumerator, ClickHouseSplitEnumeratorState, ClickHouseSplitEnumeratorStateSerializer}
import com.bytedance.bytehouse.flink.connector.clickhouse.source.reader.ClickHouseSourceReader
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.{ClickHouseSourceSplit, ClickHouseSplitSerializer}
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseRowDataConstructor
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.api.connector.source.{SourceReader, SourceReaderContext, SplitEnumerator, SplitEnumeratorContext}
import org.apache.flink.core.io.SimpleVersionedSerializer
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.logical.RowType

/**
 * Reads the table of the config in splits of at most scanMaxSplitSize records, each row as RowData
 * of the schema's physical columns.
 */
final class ClickHouseSource(schema: ResolvedSchema, config: ClickHouseConfig, producedType: TypeInformation[RowData])
  extends AbstractSource[RowData, ClickHouseSourceSplit, ClickHouseSplitEnumeratorState](producedType) {

  /**
   * Built here, as the schema itself is not serializable.
   */
  private val rowDataConstructor =
    // Only physical columns are read, so computed and metadata columns are left out. The physical
    // data type of a schema is a row, which makes the cast hold.
    new ClickHouseRowDataConstructor(schema.toPhysicalRowDataType.getLogicalType.asInstanceOf[RowType])

  /**
   * Flink calls this for each parallel reader. Each reader gets the same config and row
   * constructor.
   */
  override def createReader(ctx: SourceReaderContext): SourceReader[RowData, ClickHouseSourceSplit] =
    new ClickHouseSourceReader(ctx, config, rowDataConstructor)

  /**
   * Fresh start: the enumerator gets the config and has no earlier state.
   */
  override def createEnumerator(
    ctx: SplitEnumeratorContext[ClickHouseSourceSplit]): SplitEnumerator[ClickHouseSourceSplit, ClickHouseSplitEnumeratorState] =
    new ClickHouseSplitEnumerator(config, ctx)

  /**
   * Recovery: the enumerator is rebuilt from the checkpointed state and the context. The config is
   * not passed in.
   */
  override def restoreEnumerator(
    ctx: SplitEnumeratorContext[ClickHouseSourceSplit],
    state: ClickHouseSplitEnumeratorState): SplitEnumerator[ClickHouseSourceSplit, ClickHouseSplitEnumeratorState] =
    new ClickHouseSplitEnumerator(ctx, state)

  override def getSplitSerializer: SimpleVersionedSerializer[ClickHouseSourceSplit] = ClickHouseSplitSerializer

  /**
   * It has to read back the state type that restoreEnumerator takes.
   */
  override def getEnumeratorCheckpointSerializer: SimpleVersionedSerializer[ClickHouseSplitEnumeratorState] =
    ClickHouseSplitEnumeratorStateSerializer
}
