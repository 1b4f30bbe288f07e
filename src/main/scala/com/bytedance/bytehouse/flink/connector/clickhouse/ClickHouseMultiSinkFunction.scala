package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction.RecordSerializer
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.catalog.{ObjectPath, ResolvedSchema}
import org.apache.flink.table.data.RowData

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration

/**
 * Writes each table as the single-table sink does, with `config` for its database and name, and
 * the schema and sink mode that `tableCache` reads from the server. A table closed for being idle
 * leaves the cache, so it is read again when it is next seen.
 */
class ClickHouseMultiSinkFunction[IN](
    config: ClickHouseConfig,
    tableCache: ClickHouseTableCache,
    cleanupInterval: Duration,
    serializer: RecordSerializer[IN]
) extends AbstractClickHouseMultiSinkFunction[IN](cleanupInterval, serializer) {

  // Buffered rows of tables that come and go cannot be handed to a checkpoint
  require(config.isCheckpointDrainBuffer, "The multi-table sink flushes its tables at checkpoints: isCheckpointDrainBuffer must be on")

  override protected def newOutputFormat(table: ObjectPath): (ResolvedSchema, ClickHouseShardOutputFormat) = {
    val ClickHouseTableCache.Table(schema, sinkMode) = tableCache.get(table)
    val tableConfig = config.copy(database = table.getDatabaseName, tableName = table.getObjectName)
    val (names, types) = (schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray)
    val typeInfo = TypeInformation.of(classOf[RowData])
    schema -> (sinkMode match {
      case SinkMode.Insert => new ClickHouseShardOutputFormat.Insert(tableConfig, names, types, typeInfo)
      case upsert => new ClickHouseShardOutputFormat.Upsert(tableConfig, names, types, typeInfo)(upsert)
    })
  }

  override protected def onRemoved(table: ObjectPath): Unit = tableCache.remove(table)
}
