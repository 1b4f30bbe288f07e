package com.bytedance.bytehouse.flink.connector.catalog

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigOptions
import org.apache.flink.table.factories.CatalogFactory

/**
 * A Flink catalog factory over the connector's options: the catalog's options are those of the
 * connector's tables, so each table it returns can carry them on to the connector's table factory.
 */
abstract class AbstractClickHouseCatalogFactory(options: ClickHouseConfigOptions.type) extends CatalogFactory
