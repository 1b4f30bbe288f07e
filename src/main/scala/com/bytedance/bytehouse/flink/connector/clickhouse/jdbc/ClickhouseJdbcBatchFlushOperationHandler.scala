/*
 * Builds the handler that batches Flink RowData into ClickHouse INSERTs and owns the prepared
 * statement behind it. The public apply overloads take a ResolvedSchema or explicit name and type
 * arrays, with or without an offset string, and all end in applyImpl. applyImpl checks that the
 * arrays line up, builds a settings-free INSERT for the table, wraps it in a prepared-statement
 * octopus fed by a new shard discovery, and pairs it with a ClickHouseRowSerializer that uses the
 * given connection.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.cnch.CnchSqlUtils
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType

import scala.concurrent.duration.Duration

/** A [[JdbcBatchFlushOperationHandler]] that transforms [[RowData]] and performs batch insertion on ClickHouse.
  */
final class ClickhouseJdbcBatchFlushOperationHandler(
    opPreparedStmt: ClickHouseJdbcPreparedStatementOctopus,
    rowSerializer : RowSerializer,
    timeoutExecuteFlush: Duration,
) extends JdbcBatchFlushOperationHandler[RowData](
      opPreparedStmt,
      rowSerializer,
      timeoutExecuteFlush = timeoutExecuteFlush
    ) {

  /**
   * applyImpl creates this prepared statement for the handler alone, so the handler closes it; if
   * that close throws, super.close is skipped.
   */
  override def close(): Unit = {
    opPreparedStmt.close()
    super.close()
  }

}

object ClickhouseJdbcBatchFlushOperationHandler {

  /**
   * Column names and data types are read from the schema in the same order, then handed to the
   * array overload with no offset.
   */
  def apply(
      tableName     : String,
      schema        : ResolvedSchema,
      jdbcConnection: ClickHouseJdbcConnectionOctopus,
      config        : ClickHouseConfig
  ): ClickhouseJdbcBatchFlushOperationHandler = {
    import scala.collection.JavaConverters._
    apply(
      tableName = tableName,
      fieldNames = schema.getColumnNames.asScala.toArray,
      fieldTypes = schema.getColumnDataTypes.asScala.toArray,
      jdbcConnection = jdbcConnection,
      config = config
    )
  }

  /**
   * timestampOffset stays None, so the serializer gets no offset.
   */
  def apply(
      tableName      : String,
      fieldNames     : Array[String],
      fieldTypes     : Array[DataType],
      jdbcConnection : ClickHouseJdbcConnectionOctopus,
      config         : ClickHouseConfig
  ): ClickhouseJdbcBatchFlushOperationHandler =
    applyImpl(
      tableName = tableName,
      fieldNames = fieldNames,
      fieldTypes = fieldTypes,
      timestampOffset = None,
      jdbcConnection = jdbcConnection,
      config = config
    )

  /**
   * Like the first schema overload, but the offset string is kept raw for the array overload below
   * to parse.
   */
  def apply(
             tableName      : String,
             schema        : ResolvedSchema,
             timestampOffset: String,
             jdbcConnection : ClickHouseJdbcConnectionOctopus,
             config         : ClickHouseConfig
  ): ClickhouseJdbcBatchFlushOperationHandler = {
    import scala.collection.JavaConverters._
    apply(
      tableName = tableName,
      fieldNames = schema.getColumnNames.asScala.toArray,
      fieldTypes = schema.getColumnDataTypes.asScala.toArray,
      timestampOffset = timestampOffset,
      jdbcConnection = jdbcConnection,
      config = config
    )
  }

  def apply(
             tableName      : String,
             fieldNames     : Array[String],
             fieldTypes     : Array[DataType],
             timestampOffset: String,
             jdbcConnection : ClickHouseJdbcConnectionOctopus,
             config         : ClickHouseConfig
  ): ClickhouseJdbcBatchFlushOperationHandler = {
    import com.bytedance.bytehouse.commons.StringOps
    // A null or blank offset becomes None; other text goes through Duration.apply, so "8 hours"
    // yields an 8-hour Duration, while text Duration cannot parse throws here.
    applyImpl(
      tableName = tableName,
      fieldNames = fieldNames,
      fieldTypes = fieldTypes,
      timestampOffset = Option(timestampOffset).filter(_.nonBlank).map(Duration.apply),
      jdbcConnection = jdbcConnection,
      config = config
    )
  }

  private def applyImpl(
      tableName      : String,
      fieldNames     : Array[String],
      fieldTypes     : Array[DataType],
      timestampOffset: Option[Duration],
      jdbcConnection : ClickHouseJdbcConnectionOctopus,
      config         : ClickHouseConfig
  ): ClickhouseJdbcBatchFlushOperationHandler = {
    // Names and types pair by position, so 3 names with 2 types fail with IllegalArgumentException
    // before anything is created.
    require(fieldNames.length == fieldTypes.length,
      s"Mismatching numbers of field names (${fieldNames.length}) and number of field types (${fieldTypes.length})")

    // The same fieldNames array drives this statement and the serializer below, so their column
    // order matches.
    val insertSql = JdbcPreparedStatement.BySql(
      CnchSqlUtils.sqlInsertWithSettings(tableName, fieldNames, settings = Nil)
    )

    // Each handler gets its own discovery; only retrieveUrls is handed on, so addresses are not
    // fetched here.
    val shardDiscovery = new ClickHouseShardDiscovery(config)
    // The JDBC config comes from the connection rather than being derived from config, unlike the
    // query handler, which calls ClickHouseJdbc.Config.by.
    val preparedStmt = new ClickHouseJdbcPreparedStatementOctopus(
      paramsMagnet = insertSql,
      getShardUrls = shardDiscovery.retrieveUrls,
      jdbcConfig = jdbcConnection.clickhouseJdbcConfig
    )

    // The delete flag is forced off, logging follows config.logRecordsOut, and the connection
    // fills the implicit parameter list explicitly.
    val rowSerializer = new ClickHouseRowSerializer(fieldNames, fieldTypes, timestampOffset, useDeleteFlag = false, logRecordsOut = config.logRecordsOut)(jdbcConnection)

    // config.jdbcQueryTimeout becomes the flush timeout.
    new ClickhouseJdbcBatchFlushOperationHandler(
      preparedStmt,
      rowSerializer,
      config.jdbcQueryTimeout
    )
  }
}
