/*
 * A thin final subclass that forwards the field names, types and the two invalid-value flags
 * unchanged to RowDataValidator and adds no behaviour.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.data.RowDataValidator
import org.apache.flink.table.types.DataType

final class ClickHouseRowDataValidator(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    throwExceptionUponInvalid: Boolean,
    logInvalidFieldValue: Boolean
) extends RowDataValidator(
      fieldNames,
      fieldTypes,
      throwExceptionUponInvalid,
      logInvalidFieldValue
    )
