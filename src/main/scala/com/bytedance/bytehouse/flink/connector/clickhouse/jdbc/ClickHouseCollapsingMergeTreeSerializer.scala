/*
 * Binds Flink RowData fields to a PreparedStatement for a table with a sign column at JDBC
 * position idxSignCol. The sign value is placed between the data fields. Fields before the sign
 * keep their position plus one, and later fields shift by two. Arrays pass through unchanged.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigLike
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.types.RowKind
import org.apache.logging.log4j.LogManager

import java.sql.PreparedStatement

final class ClickHouseCollapsingMergeTreeSerializer(
  idxSignCol: Int,
  fieldNames: Array[String],
  fieldTypes: Array[DataType],
  config: ClickHouseConfigLike,
)(implicit conn: CallByLambdaOperable0[LazyConnection])
  extends AbstractClickHouseRowSerializer(
    fieldNames,
    fieldTypes,
    config.timestampOffsetWithFallback,
  ) {

  @transient
  private lazy val log = LogManager.getLogger(getClass)

  log.debug(s"Index of the sign column: $idxSignCol")

  override protected val clampDateAndDateTime: Boolean = true

  override protected def serializeArray(elemTypeName: String, arrObj: Array[AnyRef]): AnyRef =
    arrObj

  // column index starts from 1 in JDBC PreparedStatement
  private[this] val splitAt = idxSignCol - 1

  /**
   * With idxSignCol 3, splitAt is 2: fields 0 and 1 go to parameters 1 and 2, the sign to 3, and
   * field 2 to 4.
   */
  private val (beforeSignColSerializers, afterSignColSerializers) = serializers.partition(_._2 < splitAt)

  override def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement = {
    preparedStmt.tap { stmt =>
      for ((toExternal, i) <- beforeSignColSerializers) serialize(rowData, i, stmt, i + 1, toExternal)
      stmt.setInt(idxSignCol, signColumnValueOf(rowData.getRowKind))
      // Plus one for 1-based indexing and one for the sign slot.
      for ((toExternal, i) <- afterSignColSerializers) serialize(rowData, i, stmt, i + 2, toExternal)
    }
  }

  /**
   * INSERT and UPDATE_AFTER map to 1, while UPDATE_BEFORE and DELETE map to -1.
   */
  private def signColumnValueOf: RowKind => Int = {
    case RowKind.INSERT => 1
    case RowKind.UPDATE_BEFORE => -1
    case RowKind.UPDATE_AFTER => 1
    case RowKind.DELETE => -1
    case other =>
      throw new IllegalArgumentException(s"Invalid row kind for Sign column value: $other")
  }
}
