package com.bytedance.bytehouse.flink.table.catalog.factories

import org.apache.flink.configuration.ReadableConfig

import java.util

/**
 * What the catalog factory reads besides the options: its UPPER_CASE option names are those of
 * [[com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigOptions]].
 */
object ClickhouseCatalogFactoryOptions {

  implicit final class ReadableConfigOps(private val config: ReadableConfig) extends AnyVal {
    /** The options as the string map that the catalog hands on to its tables. */
    def toInternal: util.Map[String, String] = config.toMap
  }
}
