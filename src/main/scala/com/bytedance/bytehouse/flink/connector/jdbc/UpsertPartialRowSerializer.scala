package com.bytedance.bytehouse.flink.connector.jdbc

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.AbstractClickHouseRowSerializer
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.types.RowKind

import java.sql.{PreparedStatement, Types}
import scala.concurrent.duration.Duration

/**
 * Binds a partial upsert: of all the fields, only the key and the update columns
 * (`providedUpdateColumns`), in field order. With
 * `isPartialUpsertIgnoreNull`, an update column whose value is null is left out, so the row keeps
 * its value there; the statement of a row is then the one for [[columnsOf]] that row.
 *
 * @param isUpsertWithDeleteToNull whether a retracting row (DELETE, UPDATE_BEFORE) sets its update
 *                                 columns to NULL; otherwise its values are upserted as they are
 * @param upsertKey                the key columns
 */
abstract class UpsertPartialRowSerializer(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    timestampOffset: Option[Duration],
    isUpsertWithDeleteToNull: Boolean,
    upsertKey: Set[String],
    config: ClickHouseConfig
) extends AbstractClickHouseRowSerializer(fieldNames, fieldTypes, timestampOffset) {

  require(upsertKey.nonEmpty && upsertKey.subsetOf(fieldNames.toSet),
    s"Key columns of a partial upsert must be fields: [${upsertKey.mkString(", ")}] of [${fieldNames.mkString(", ")}]")

  private val updateColumns: Set[String] = config.providedUpdateColumns.toSet[String]
    .flatMap(_.split(',').map(_.trim.stripPrefix("`").stripSuffix("`")).filter(_.nonEmpty))
  require(updateColumns.subsetOf(fieldNames.toSet),
    s"Unknown update columns: [${(updateColumns -- fieldNames).mkString(", ")}]")

  /** Values are written into ClickHouse, whose config this serializer takes. */
  override protected val clampDateAndDateTime: Boolean = true

  private def isRetraction(rowData: RowData): Boolean =
    rowData.getRowKind == RowKind.DELETE || rowData.getRowKind == RowKind.UPDATE_BEFORE

  private def fieldIndicesOf(rowData: RowData): IndexedSeq[Int] = {
    val leaveOutNulls = config.isPartialUpsertIgnoreNull && !(isUpsertWithDeleteToNull && isRetraction(rowData))
    fieldNames.indices.filter { i =>
      upsertKey.contains(fieldNames(i)) ||
        updateColumns.contains(fieldNames(i)) && !(leaveOutNulls && rowData.isNullAt(i))
    }
  }

  /**
   * The columns the row is written into, in the order of its parameters.
   */
  def columnsOf(rowData: RowData): Array[String] = fieldIndicesOf(rowData).map(fieldNames).toArray

  override def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement = {
    val toNull = isUpsertWithDeleteToNull && isRetraction(rowData)
    for ((i, p) <- fieldIndicesOf(rowData).zipWithIndex) {
      if (toNull && !upsertKey.contains(fieldNames(i))) preparedStmt.setNull(p + 1, Types.NULL)
      else serialize(rowData, i, preparedStmt, p + 1, serializers(i)._1)
    }
    preparedStmt
  }
}
