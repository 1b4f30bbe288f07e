/*
 * Supplies the ClickHouse-specific pieces that the generic lookup function contract asks for:
 * shard discovery, a JDBC connection, statements, a key serializer, metrics and the lookup SQL.
 * The connection and both kinds of statement are built from the same shard URL source and the same
 * JDBC settings derived from config. Most members are transient lazy values, so they are built on
 * first use and rebuilt after the function is deserialized.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseJdbcPreparedStatementOctopus
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseJdbcStatementOctopus
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseJdbc
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseJdbcConnectionOctopus
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseRowSerializer
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseLookupMetrics
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.ClickHouseLookupMetrics
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ByteHouseCeSqlUtils
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement
import org.apache.flink.metrics.MetricGroup
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

trait ClickHouseLookupFunctionBase
    extends ClickHouseLookupFunctionLike[ClickHouseConfig] {

  @transient private lazy val log: Logger = LogManager.getLogger(getClass)

  @transient private lazy val jdbcConfig = ClickHouseJdbc.Config.by(config)

  @transient override final protected lazy val shardDiscovery: ClickHouseShardDiscovery =
    new ClickHouseShardDiscovery(config)

  /**
   * Receives the retrieveUrls method itself rather than its current result, together with the
   * shared jdbcConfig.
   */
  @transient override final protected implicit lazy val jdbcConnection
      : ClickHouseJdbcConnectionOctopus = {
    log.info("Constructing JDBC Connections...")
    new ClickHouseJdbcConnectionOctopus(
      shardDiscovery.retrieveUrls _,
      jdbcConfig
    )
  }

  /**
   * Returns a factory: given the runtime metric group, it builds lookup metrics bound to this
   * config.
   */
  override final protected def getLookupMetrics: MetricGroup => AbstractClickHouseLookupMetrics =
    ClickHouseLookupMetrics(_, config)

  /**
   * Serializes only the key columns and does not use the delete flag or log records. Timestamps
   * are shifted by the config's offset, falling back when none is set.
   */
  @transient override final protected lazy val keyRowSerializer: ClickHouseRowSerializer =
    new ClickHouseRowSerializer(
      keyNames,
      keyTypes,
      config.timestampOffsetWithFallback,
      useDeleteFlag = false,
      logRecordsOut = false
    )

  /**
   * Each call creates a fresh prepared statement over the lazily built lookup SQL.
   */
  override final protected def newLookupPreparedStatement(): ClickHouseJdbcPreparedStatementOctopus =
    new ClickHouseJdbcPreparedStatementOctopus(
      JdbcPreparedStatement.BySql(sqlLookup),
      shardDiscovery.retrieveUrls,
      jdbcConfig
    )

  /**
   * Plain statement with no preset SQL, for queries built at lookup time.
   */
  override final protected def newLookupStatement(): ClickHouseJdbcStatementOctopus =
    new ClickHouseJdbcStatementOctopus(None, shardDiscovery.retrieveUrls, jdbcConfig)

  /**
   * A strict value, unlike its neighbours: it is computed when the trait initializes and is
   * serialized with the function.
   */
  final override protected val commonLookupSettings: SettingsClauseSetting =
    ByteHouseCeSqlUtils.commonLookupSettings(config)

  /**
   * Built from all field names plus the key names. Because the value is lazy, the ClickHouse kind
   * and the generated SQL are logged once per instance.
   */
  @transient private lazy val sqlLookup: String = {
    log.info(s"ClickHouse kind: ${config.typedClickHouseKind.name}")
    ByteHouseCeSqlUtils
      .sqlLookup(fieldNames, keyNames, config)
      .tap(sql => log.info(s"SQL for lookup:\n$sql"))
  }

}
