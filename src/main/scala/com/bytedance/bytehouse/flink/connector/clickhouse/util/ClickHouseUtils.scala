/*
 * Builds ClickHouse access objects from a ClickHouseConfig: JDBC statement and connection
 * wrappers, HTTP nodes for table scans, and the SQL for scanning and counting. The JDBC wrappers
 * get their URLs through a closure over a ClickHouseShardDiscovery built from the same config.
 * Scan and count queries go through a ClickHouseClient against an HTTP node, and the record count
 * creates its own client inside Using.resource. getJdbcConfig derives driver properties from the
 * config, adding a common-table setting when that mode is on.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.util

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.commons.{Properties, Using}
import com.bytedance.bytehouse.flink.connector.clickhouse._
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.{ClickHouseJdbc, ClickHouseJdbcConnectionOctopus, ClickHouseJdbcStatementOctopus}
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseJdbc.Config
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.ClickHouseSourceSplit
import com.bytedance.bytehouse.jdbc.JdbcStatement.StatementMagnet
import com.clickhouse.client.{ClickHouseClient, ClickHouseCredentials, ClickHouseNode, ClickHouseProtocol, ClickHouseRequest, ClickHouseResponse}
import com.clickhouse.data.{ClickHouseCompression, ClickHouseFormat}

import collection.JavaConverters._

object ClickHouseUtils {

  /**
   * Each call builds a new shard discovery, and the statement receives URLs through a function
   * over it rather than through a fixed list.
   */
  def getServerJdbcStatement(paramsMagnetOpt: Option[StatementMagnet], config: ClickHouseConfig): ClickHouseJdbcStatementOctopus = {
    val discovery = new ClickHouseShardDiscovery(config)
    new ClickHouseJdbcStatementOctopus(paramsMagnetOpt, () => discovery.retrieveUrls(),
      Config.by(config))
  }

  def initHttpServer(host: String, port: Int,
                     credentials: ClickHouseCredentials, dbName: String): ClickHouseNode = {
    ClickHouseNode.builder
      .host(host)
      .port(ClickHouseProtocol.HTTP, port)
      .credentials(credentials)
      .database(dbName)
      .build
  }

  /**
   * Throws IllegalArgumentException when no scan host is set; the port, credentials and database
   * are taken from the config as they are.
   */
  def initHttpServer(config: ClickHouseConfig): ClickHouseNode = {
    initHttpServer(config.scanHost.getOrElse(
      throw new IllegalArgumentException("Missing setting of host for table scan")
    ), config.scanPort, config.typedCredentials, config.database)
  }

  /**
   * The split's start offset and size bound the rows scanned. A missing scan order-by setting
   * throws before any SQL is built.
   */
  def sqlScanTable(config: ClickHouseConfig, split: ClickHouseSourceSplit): String = {
    ClickHouseSqlUtils.sqlScanTable(
      config.tableName, config.scanOrderBy.getOrElse(
        throw new IllegalArgumentException("Missing setting of order by for table scan")
      ), config.filterCondition, split.startOffset, split.splitSize)
  }

  /**
   * The response is handed to f through Using.resource, and f's result is what this method
   * returns.
   */
  def executeAndProcessQuery[T](endpoint: ClickHouseNode,
                                client: ClickHouseClient, sql: String)(f: ClickHouseResponse => T): T = {
    val result = executeQuery(endpoint, client, sql)
    Using.resource(result)(f)
  }

  def executeQuery(endpoint: ClickHouseNode,
                   client: ClickHouseClient, sql: String): ClickHouseResponse = {
    // The cast fixes the request's recursive self-type so the builder chain type-checks in Scala.
    // Results come back as RowBinaryWithNamesAndTypes with ZSTD-compressed responses, and
    // executeAndWait blocks until the response is available.
    client.read(endpoint)
      .asInstanceOf[ClickHouseRequest[T] forSome { type T <: ClickHouseRequest[T] }]
      .format(ClickHouseFormat.RowBinaryWithNamesAndTypes)
      .query(sql)
      .compressServerResponse(ClickHouseCompression.ZSTD)
      .executeAndWait
  }

  def getTableRecordCount(server: ClickHouseNode, tableName: String,
                          filterCondition: Option[String] = None): Long = {
    val sql = ClickHouseSqlUtils.sqlGetTableRecordCount(tableName, filterCondition)
    // The count is the first column of the first returned record
    Using.resource(ClickHouseClient.newInstance(server.getProtocol)) { client =>
      executeAndProcessQuery(server, client, sql) {
        // An empty result raises an IOException that quotes the SQL.
        _.records.asScala.headOption
          .getOrElse(throw new java.io.IOException(s"No return from query: $sql"))
          .getValue(0)
          .asLong
      }
    }
  }

  def getTableRecordCount(config: ClickHouseConfig): Long = {
    getTableRecordCount(initHttpServer(config), config.tableName, config.filterCondition)
  }

  def getJdbcConnection(config: ClickHouseConfig, jdbcConfig: ClickHouseJdbc.Config): ClickHouseJdbcConnectionOctopus = {
    val discovery = new ClickHouseShardDiscovery(config)
    new ClickHouseJdbcConnectionOctopus(() => discovery.retrieveUrls(), jdbcConfig)
  }

  /** Get jdbc config from clickhouse config
   *
   *  In common table mode, a custom setting for local common tables is merged into the driver properties.
   */
  def getJdbcConfig(config: ClickHouseConfig): ClickHouseJdbc.Config = {
    import ClickHouseJdbc.DriverSettingKeyNames.customSettings

    val addonProps: Properties.PropertiesType =
      // Only common table mode adds the LOCAL custom setting; otherwise the addon properties are
      // empty.
      if (config.commonTableMode) {
        Properties.PropertiesType(customSettings -> "common_table_type=LOCAL")
      } else {
        Properties.PropertiesType.empty
      }

    val baseConfig = ClickHouseJdbc.Config.by(config)

    // The customSettings key is combined from the base and addon properties by mergeStringValue,
    // and the copy keeps every other field of the base config.
    val patchedProps = Properties.PropertiesType
      .mergeStringValue(customSettings, baseConfig.properties, addonProps)
    baseConfig.copy(properties = patchedProps)
  }
}
