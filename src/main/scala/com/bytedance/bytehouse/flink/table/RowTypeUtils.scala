package com.bytedance.bytehouse.flink.table

import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType

object RowTypeUtils {

  /**
   * The row type whose field i is named fieldNames(i) and typed fieldTypes(i).
   */
  def rowTypeOf(fieldNames: Array[String], fieldTypes: Array[DataType]): RowType = {
    require(fieldNames.length == fieldTypes.length, s"${fieldNames.length} field names for ${fieldTypes.length} field types")
    RowType.of(fieldTypes.map(_.getLogicalType), fieldNames)
  }
}
