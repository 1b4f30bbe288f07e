/*
 * Builds the SQL text the connector uses to insert, upsert and look up rows, picking ByteHouse CE
 * or OSS ClickHouse syntax from the configured kind. Insert and upsert statements all take their
 * settings from insertSettings, while lookups combine query-logging and hash-sharding settings
 * with the config's resolved query settings. Statement shapes come mostly from the shared SQL
 * helper objects, and this object chooses which helper to call and with which settings.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.util

import com.bytedance.bytehouse.clickhouse.ClickHouseSettings.{CompileExpressions, _}
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.clickhouse.{CollapsingMergeTreeSqlUtils, UniqueKeyTableSqlUtils, _}
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseKind.{ByteHouseCe, ClickHouse}
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHouseShardingStrategy
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHouseShardingStrategy.HashSharding
import com.bytedance.bytehouse.flink.connector.clickhouse.{ClickHouseConfig, ClickHouseKind}
import org.apache.logging.log4j.LogManager

object ByteHouseCeSqlUtils {

  @transient private lazy val log = LogManager.getLogger(getClass)

  /**
   * Settings shared by every ByteHouse CE lookup, holding just the query-logging flag taken from
   * the config.
   */
  private def baseQuerySettingsBy(config: ClickHouseConfig): SettingsClauseSetting = {
    SettingsClauseSetting.of(Seq(
      // baseline queries
      LogQueries.by(config.logQueries)))
  }

  /**
   * Both kinds receive the same settings, and because insertSettings is empty, either path yields
   * the plain VALUES form.
   */
  def sqlInsert(fieldNames: Array[String], config: ClickHouseConfig): String = {
    val settings = insertSettings(config)

    config.typedClickHouseKind match {
      case ByteHouseCe =>
        sqlInsertWithSettings(config.tableName, fieldNames, settings)

      case ClickHouse =>
        // use OSS ClickHouse syntax
        ClickHouseSqlUtils.sqlInsertWithSettings(config.tableName, fieldNames, settings)
    }
  }

  /**
   * Both branches return Nil, so the timeout never reaches the SQL; a positive value such as 30
   * seconds only logs a warning.
   */
  private def insertSettings(config: ClickHouseConfig): Seq[ClickHouseSetting[_]] = {
    val timeoutSec = config.jdbcQueryTimeout.toSeconds

    if (timeoutSec > 0) {
      // the query timeout is not passed on as an insert setting
      log.warn("Ignored timeout setting for ByteHouse CE")
      Nil
    } else {
      Nil
    }
  }

  /**
    * Build SQL string for insertion
    * @param tableName table name, back-quoted in the statement
    * @param fieldNames list of column names
    * @param settings settings appended after `FORMAT Values SETTINGS`, if any
    * @return `INSERT` statement
    */
  def sqlInsertWithSettings(tableName: String,
                            fieldNames: Array[String],
                            settings: TraversableOnce[ClickHouseSetting[_]]): String = {
    // A blank table name, or no or blank column names, fails here with IllegalArgumentException
    // before any SQL is built.
    require(tableName.nonBlank)
    require(fieldNames.nonEmpty && fieldNames.forall(_.nonBlank))
    // insert into dist_table (a, b, c) ...
    val ClickHouseSqlUtils.PreparedColumnNames(columns, placeholders) = ClickHouseSqlUtils.prepareSqlColumnName(fieldNames)
    // Without settings the short VALUES form is used; otherwise the settings, joined by commas, go
    // after FORMAT Values SETTINGS and before the placeholder tuple.
    if (settings.isEmpty) {
      s"INSERT INTO ${tableName.backQuoted} ($columns) VALUES ($placeholders)"
    } else {
      s"INSERT INTO ${tableName.backQuoted} ($columns) FORMAT Values SETTINGS ${settings.map(_.toSqlString).mkString(", ")} ($placeholders)"
    }
  }

  def sqlLookup(fieldNames: Array[String],
                keyNames: Array[String],
                config: ClickHouseConfig): String = {
    // The kind-specific common settings come first, and the config's resolved query settings are
    // appended after them.
    ClickHouseSqlUtils.sqlLookupWithSettings(config.tableName,
      fieldNames,
      keyNames,
      commonLookupSettings(config) ++ config.resolvedQuerySettings)
  }

  /**
   * OSS ClickHouse lookups get no extra settings here, so only the resolved query settings from
   * sqlLookup apply.
   */
  def commonLookupSettings(config: ClickHouseConfig): SettingsClauseSetting = {
    config.typedClickHouseKind match {
      case ClickHouseKind.ByteHouseCe =>
        baseQuerySettingsBy(config) ++ shardedLookupSettingsBy(config)

      case ClickHouseKind.ClickHouse =>
        SettingsClauseSetting.Nil // FIXME: support OSS ClickHouse properly
    }
  }

  /**
   * An unknown strategy name (None) or any strategy other than hash sharding adds no settings.
   */
  private def shardedLookupSettingsBy(config: ClickHouseConfig): SettingsClauseSetting = {
    ClickHouseShardingStrategy.forName(config.resolvedShardingStrategy) match {
      case Some(HashSharding) =>
        // only hash sharding gets extra lookup settings
        SettingsClauseSetting.of(Seq(
          EnableLocalExecution.Enable,
          UseSyncPipelineExecutor.Enable,
          UseUniqueIndexFilter.Disable,
          CompileExpressions.Disable,
          EnableOptimizer.Enable,
          new MaxThreads(1)
        ))

      case _ => SettingsClauseSetting.Nil
    }
  }

  /**
   * With a collapsing sign column, signColumnIndex must be defined or get throws, and op is not
   * used; otherwise op goes to the unique-key upsert.
   */
  def sqlUpsert(fieldNames: Array[String], config: ClickHouseConfig, op: UniqueKeyTableSqlUtils.Op): String = {
    config.collapsingSignColumnName match {
      case Some(signColName) =>
        CollapsingMergeTreeSqlUtils.sqlUpsert(config.tableName, fieldNames, signColName, config.signColumnIndex.get, insertSettings(config))

      case None =>
        UniqueKeyTableSqlUtils.sqlUpsert(config.tableName, fieldNames, Some(op), quoteIdentifier = false, insertSettings(config))
    }
  }

  /**
   * A partial upsert uses the partial-column builder, while a full upsert passes no op to the
   * unique-key builder.
   */
  def sqlUpsert(fieldNames: Array[String], config: ClickHouseConfig, isPartial: Boolean): String = {
    if (isPartial) {
      ClickhouseUpsertPartialSqlUtils.sqlUpsertPartial(config.tableName, fieldNames, quoteIdentifier = false, insertSettings(config))
    } else {
      UniqueKeyTableSqlUtils.sqlUpsert(config.tableName, fieldNames, None, quoteIdentifier = false, insertSettings(config))
    }
  }
}
