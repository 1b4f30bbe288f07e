package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.jdbc.UpsertPartialRowSerializer
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.types.DataType

import scala.concurrent.duration.Duration

/** A [[UpsertPartialRowSerializer]] for ClickHouse.
  */
final class ClickHouseUpsertPartialRowSerializer(
    fieldNames            : Array[String],
    fieldTypes            : Array[DataType],
    timestampOffset       : Option[Duration],
    isUpsertWithDeleteToNull: Boolean,
    upsertKey             : Set[String],
    clickhouseConfig      : ClickHouseConfig
)(implicit conn: CallByLambdaOperable0[LazyConnection])
    extends UpsertPartialRowSerializer(fieldNames, fieldTypes, timestampOffset, isUpsertWithDeleteToNull, upsertKey, clickhouseConfig) {
  // Arrays are passed through unchanged
  override protected def serializeArray(elemTypeName: String, arrObj: Array[Object]): Object = arrObj
}
