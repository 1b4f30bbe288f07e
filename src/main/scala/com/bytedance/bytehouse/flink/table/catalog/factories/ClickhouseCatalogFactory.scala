/*
 * Flink catalog factory registered under the identifier "bytehouse-ce". createCatalog has Flink's
 * factory helper check the user's options against requiredOptions and optionalOptions, then builds
 * a ClickhouseCatalog from the catalog name, the default database and the converted option map. So
 * every key a catalog accepts must appear in one of those two sets.
 */
package com.bytedance.bytehouse.flink.table.catalog.factories

import com.bytedance.bytehouse.flink.connector.catalog.AbstractClickHouseCatalogFactory
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigOptions
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigOptions._
import com.bytedance.bytehouse.flink.table.catalog.ClickhouseCatalog
import com.bytedance.bytehouse.flink.table.catalog.factories.ClickhouseCatalogFactoryOptions._
import org.apache.flink.configuration.{ConfigOption, ConfigOptions}
import org.apache.flink.table.catalog.Catalog
import org.apache.flink.table.catalog.GenericInMemoryCatalogFactoryOptions.DEFAULT_DATABASE
import org.apache.flink.table.factories.FactoryUtil.createCatalogFactoryHelper
import org.apache.flink.table.factories.CatalogFactory

import java.util
import java.util.Collections

class ClickhouseCatalogFactory extends AbstractClickHouseCatalogFactory(ClickHouseConfigOptions) {
  override def createCatalog(context: CatalogFactory.Context): Catalog = {
    val helper = createCatalogFactoryHelper(this, context)
    // Validation runs before any option is read. It throws if a required key is missing or a key
    // appears in neither set.
    helper.validate()

    new ClickhouseCatalog(
      context.getName,
      helper.getOptions.get(DEFAULT_DATABASE),
      helper.getOptions.toInternal
    )
  }

  /**
   * Flink matches this string against the catalog's 'type' option when it looks up which factory
   * to use.
   */
  override def factoryIdentifier(): String = "bytehouse-ce"

  override def requiredOptions(): util.Set[ConfigOption[_]] = {
    val required = new util.HashSet[ConfigOption[_]]
    required.add(CLUSTER_NAME)
    required.add(CONNECTOR)
    required.add(DISCOVERY_KIND)
    // The set is wrapped as unmodifiable, so callers cannot change which options the factory
    // declares.
    Collections.unmodifiableSet(required)
  }

  override def optionalOptions(): util.Set[ConfigOption[_]] = {
    val optional = new util.HashSet[ConfigOption[_]]
    // This option is built here rather than taken from DEFAULT_DATABASE. Validation still accepts
    // it because both use the key "default-database".
    optional.add(ConfigOptions
      .key("default-database")
      .stringType
      .defaultValue("default")
      .withDescription("The default database to use when none is explicitly specified."))
    optional.add(USERNAME)
    optional.add(PASSWORD)
    optional.add(GATEWAY_HOST)
    optional.add(GATEWAY_PORT)
    optional.add(API_ACCOUNT_ID)
    optional.add(API_SHARD_INFO)
    optional.add(ACCESS_TOKEN)
    optional.add(SHARD_DISCOVERY_SERVICE_HOST)
    optional.add(SHARD_DISCOVERY_SERVICE_PORT)
    optional.add(SHARD_DISCOVERY_ADDRESS_MAPPING)
    optional.add(API_USER_ID)
    optional.add(AUTH_API)
    optional.add(LOCAL_TABLE_SUFFIX)
    optional.add(API_CONSUL_INFO)
    optional.add(DATABASE)
    optional.add(TABLE_NAME)
    optional.add(INFERENCE_ENABLE)
    optional.add(SHARDING_EXPRESSION)
    optional.add(SHARDING_KEY)
    optional.add(SHARDING_STRATEGY)
    optional.add(GROUP_BY_EXPRESSION)
    optional.add(GROUP_BY_KEY)
    optional.add(GROUP_BY_NUMBER)
    optional.add(FLUSH_PARALLELISM)
    // Keys outside this set and the required set fail validate in createCatalog.
    Collections.unmodifiableSet(optional)
  }
}
