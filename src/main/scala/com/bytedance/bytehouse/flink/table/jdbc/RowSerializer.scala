package com.bytedance.bytehouse.flink.table.jdbc

import org.apache.flink.table.data.RowData

import java.sql.PreparedStatement

/**
 * Binds the fields of a row to the parameters of a prepared statement.
 */
trait RowSerializer extends Serializable {

  /**
   * @return the statement, its parameters set from `rowData`
   */
  def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement
}
