package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSetting
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import org.apache.logging.log4j.Level

import java.time.{Instant, ZoneId}
import java.util.Locale
import scala.concurrent.duration._

/**
 * The settings that sources, lookups and sinks share: the table, the credentials, the JDBC and
 * query settings, the sharding of the table and the metrics.
 */
trait ClickHouseConfigLike extends Serializable {

  val database: String
  val tableName: String

  val username: Option[String]
  val password: Option[String]

  val jdbcQueryTimeout: Duration
  val jdbcCustomSettings: Option[String]
  val jdbcLogLevel: String
  val jdbcMaxRetryBackoff: Duration

  val querySettings: Option[String]
  val queryIdPrefix: Option[String]
  val logQueries: Boolean
  val timestampOffset: Option[Duration]

  val shardingStrategy: String
  val shardingKey: Option[String]
  val shardingExpression: Option[String]
  val autoInferenceEnable: Boolean

  val metricsUpdateInterval: Duration
  val metricsLogLevel: String
  val logMetricsWhenIdle: Boolean

  /**
   * The sharding in effect: the configured one, or, with `autoInferenceEnable`, the one the table's
   * DDL declares.
   */
  def resolvedShardingStrategy: String
  def resolvedShardingKey: Option[String]
  def resolvedShardingExpression: Option[String]

  /**
   * `jdbcLogLevel` as a log4j level (ignoring case); an unknown name throws.
   */
  def typedJdbcLogLevel(): Level =
    Option(Level.getLevel(jdbcLogLevel.trim.toUpperCase(Locale.ROOT)))
      .getOrElse(throw new IllegalArgumentException(s"Illegal JDBC log level: $jdbcLogLevel"))

  /**
   * The offset between zone-less timestamps and UTC: `timestampOffset`, else the current offset of
   * the JVM's default time zone.
   */
  def timestampOffsetWithFallback: Option[Duration] =
    timestampOffset.orElse(Some(ZoneId.systemDefault().getRules.getOffset(Instant.now()).getTotalSeconds.seconds))

  /**
   * `querySettings` ("name = value, ...") as a SETTINGS clause. Integer values are written as
   * numbers, others as strings (surrounding single quotes are taken off first).
   */
  lazy val resolvedQuerySettings: SettingsClauseSetting = SettingsClauseSetting.of(
    querySettings.toSeq.flatMap(_.split(',')).map(_.trim).filter(_.nonEmpty).map { pair =>
      pair.split("=", 2).map(_.trim) match {
        case Array(name, value) if name.nonEmpty =>
          value.toLongOption match {
            case Some(n) => new ClickHouseSetting[Any](name, n)
            case None => new ClickHouseSetting[Any](name, value.stripPrefix("'").stripSuffix("'"))
          }
        case _ => throw new IllegalArgumentException(s"Invalid query setting: $pair")
      }
    })
}
