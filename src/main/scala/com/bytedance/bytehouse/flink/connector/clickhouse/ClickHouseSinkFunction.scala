/*
 * Flink sink functions that hand every row to a ClickHouseShardOutputFormat and keep its unflushed
 * rows in operator list state across restarts. Flink calls initializeState before open, so rows
 * read back from a checkpoint wait in a field until open has started the output format and can
 * give the rows to it. After that, invoke forwards each row, snapshotState stores what the format
 * returns from snapshot, and close closes the format. The subclasses fix whether the format
 * inserts or upserts.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import org.apache.flink.api.common.functions.OpenContext
import org.apache.flink.api.common.state.{ListState, ListStateDescriptor}
import org.apache.flink.runtime.state.{FunctionInitializationContext, FunctionSnapshotContext}
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction
import org.apache.flink.streaming.api.functions.sink.{RichSinkFunction, SinkFunction}
import org.apache.flink.table.data.RowData

import scala.collection.JavaConverters._

/**
 * A sink of rows into ClickHouse through its output format. At a checkpoint the output format
 * flushes its buffered rows, or (without `isCheckpointDrainBuffer`) hands them to the checkpoint,
 * which gives them back on restore.
 */
sealed abstract class ClickHouseSinkFunction[T <: RowData](outputFormat: ClickHouseShardOutputFormat)
    extends RichSinkFunction[T] with CheckpointedFunction {

  /**
   * Operator list state holding the rows the output format returned at the last snapshot,
   * serialized with the format's row type.
   */
  @transient private var bufferedRows: ListState[RowData] = _
  /**
   * Holds the rows from initializeState until open, then is reset to Nil so the restored rows are
   * not kept here.
   */
  @transient private var restoredRows: Seq[RowData] = Nil

  override def initializeState(ctx: FunctionInitializationContext): Unit = {
    bufferedRows = ctx.getOperatorStateStore.getListState(
      new ListStateDescriptor[RowData]("clickhouse-buffered-rows", outputFormat.rowTypeInfo))
    // Copies the restored rows out of the state's iterable; the list is empty when nothing was
    // checkpointed.
    restoredRows = bufferedRows.get().asScala.toVector
  }

  override def open(openContext: OpenContext): Unit = {
    // The format is opened with the runtime context before it is given the restored rows.
    outputFormat.open(getRuntimeContext)
    outputFormat.restore(restoredRows)
    restoredRows = Nil
  }

  override def invoke(value: T, context: SinkFunction.Context): Unit = outputFormat.writeRecord(value)

  /**
   * Replaces the whole stored list, so an empty snapshot clears the rows kept at the previous
   * checkpoint.
   */
  override def snapshotState(ctx: FunctionSnapshotContext): Unit = bufferedRows.update(outputFormat.snapshot().asJava)

  override def close(): Unit = outputFormat.close()
}

object ClickHouseSinkFunction {

  /**
   * Each subclass takes only the output format of its own kind, so an insert sink cannot be built
   * over an upsert format.
   */
  final class Insert(outputFormat: ClickHouseShardOutputFormat.Insert) extends ClickHouseSinkFunction[RowData](outputFormat)

  final class Upsert(outputFormat: ClickHouseShardOutputFormat.Upsert) extends ClickHouseSinkFunction[RowData](outputFormat)
}
