package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction.RecordSerializer
import org.apache.flink.runtime.state.{FunctionInitializationContext, FunctionSnapshotContext}
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction
import org.apache.flink.streaming.api.functions.sink.{RichSinkFunction, SinkFunction}
import org.apache.flink.table.catalog.{ObjectPath, ResolvedSchema}
import org.apache.flink.table.data.RowData
import org.apache.flink.table.data.utils.ProjectedRowData
import org.apache.logging.log4j.LogManager

import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.util.Try

/**
 * A sink of records into many tables: each record goes to the table its serializer names, through
 * that table's output format, which is opened the first time the table is seen. A table that got no
 * record for `cleanupInterval` is closed (which flushes it) and dropped. At a checkpoint every table
 * is flushed.
 */
abstract class AbstractClickHouseMultiSinkFunction[IN](
    cleanupInterval: Duration,
    serializer: RecordSerializer[IN]
) extends RichSinkFunction[IN] with CheckpointedFunction {

  @transient private lazy val log = LogManager.getLogger(getClass)

  private final class Writer(val schema: ResolvedSchema, val outputFormat: ClickHouseShardOutputFormat) {
    var lastUsedMillis: Long = System.currentTimeMillis()
  }

  @transient private lazy val writers = mutable.HashMap.empty[ObjectPath, Writer]

  /** The schema of the table and its output format, not yet opened */
  protected def newOutputFormat(table: ObjectPath): (ResolvedSchema, ClickHouseShardOutputFormat)

  /** Called once the table's output format is closed */
  protected def onRemoved(table: ObjectPath): Unit

  override def invoke(record: IN, context: SinkFunction.Context): Unit = {
    removeIdle()
    val table = serializer.tableOf(record)
    val writer = writers.getOrElseUpdate(table, {
      val (schema, outputFormat) = newOutputFormat(table)
      outputFormat.open(getRuntimeContext)
      new Writer(schema, outputFormat)
    })
    writer.lastUsedMillis = System.currentTimeMillis()
    writer.outputFormat.writeRecord(serializer.serialize(record, writer.schema))
  }

  override def initializeState(context: FunctionInitializationContext): Unit = ()

  override def snapshotState(context: FunctionSnapshotContext): Unit = {
    writers.values.foreach(_.outputFormat.flush())
    removeIdle()
  }

  override def close(): Unit = {
    val failures = writers.keys.toVector.flatMap(remove(_).failed.toOption)
    failures.headOption.foreach(ex => throw ex)
  }

  private def removeIdle(): Unit = {
    val idleSince = System.currentTimeMillis() - cleanupInterval.toMillis
    writers.collect { case (table, w) if w.lastUsedMillis < idleSince => table }.toVector
      .foreach(remove(_).get)
  }

  private def remove(table: ObjectPath): Try[Unit] = {
    log.info(s"Closing the writer of table $table")
    val closed = Try(writers.remove(table).foreach(_.outputFormat.close()))
    onRemoved(table)
    closed
  }
}

object AbstractClickHouseMultiSinkFunction {

  /** Names the table of a record and gives the row of its columns. */
  trait RecordSerializer[IN] extends Serializable {

    def tableOf(record: IN): ObjectPath

    /** The row to write: its fields are the columns of `schema`, in order. */
    def serialize(record: IN, schema: ResolvedSchema): RowData
  }

  /**
   * A row whose first field is the table, `database.table`, and whose other fields are the
   * table's columns, in order.
   */
  object TrivialRowDataRecordSerializer extends RecordSerializer[RowData] {

    override def tableOf(record: RowData): ObjectPath = ObjectPath.fromString(record.getString(0).toString)

    override def serialize(record: RowData, schema: ResolvedSchema): RowData = {
      require(record.getArity == schema.getColumnCount + 1,
        s"${record.getArity - 1} values for the ${schema.getColumnCount} columns of table ${tableOf(record)}")
      ProjectedRowData.from(Array.range(1, record.getArity)).replaceRow(record)
    }
  }
}
