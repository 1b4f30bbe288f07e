package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.types.RowKind
import org.apache.logging.log4j.LogManager

import java.sql.PreparedStatement
import scala.concurrent.duration.Duration

/**
 * Binds the fields of a row to the parameters 1..n and, with `useDeleteFlag`, the delete flag of
 * an upsert into a unique-key table to parameter n+1: 1 for a row that retracts its key (DELETE,
 * UPDATE_BEFORE), 0 for one that upserts it.
 *
 * @param logRecordsOut whether each row bound is logged
 */
abstract class AbstractClickHouseUpsertRowSerializer(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    timestampOffset: Option[Duration],
    useDeleteFlag: Boolean,
    logRecordsOut: Boolean
) extends AbstractClickHouseRowSerializer(fieldNames, fieldTypes, timestampOffset) {

  @transient private lazy val log = LogManager.getLogger(getClass)

  override def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement = {
    if (logRecordsOut) log.info(s"Record out: $rowData")
    super.serialize(rowData, preparedStmt)
    if (useDeleteFlag) preparedStmt.setInt(fieldNames.length + 1, deleteFlagOf(rowData.getRowKind))
    preparedStmt
  }

  private def deleteFlagOf(kind: RowKind): Int = kind match {
    case RowKind.DELETE | RowKind.UPDATE_BEFORE => 1
    case RowKind.INSERT | RowKind.UPDATE_AFTER => 0
  }
}
