/*
 * Serializes Flink rows for ClickHouse inserts through AbstractClickHouseUpsertRowSerializer,
 * passing the implicit lazy-connection operable through, with date and datetime clamping switched
 * on and arrays left unconverted.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.types.DataType

import scala.concurrent.duration.Duration

final class ClickHouseRowSerializer(
    fieldNames    : Array[String],
    fieldTypes    : Array[DataType],
    timestampOffset: Option[Duration],
    useDeleteFlag : Boolean,
    logRecordsOut : Boolean
)(implicit conn: CallByLambdaOperable0[LazyConnection])
    extends AbstractClickHouseUpsertRowSerializer(fieldNames, fieldTypes, timestampOffset, useDeleteFlag, logRecordsOut) {

  override protected val clampDateAndDateTime: Boolean = true

  /**
   * The element type name is ignored and the same Object array comes back.
   */
  override protected def serializeArray(elemTypeName: String, arrObj: Array[Object]): Object = arrObj
}
