/*
 * Turns the options of a Flink SQL table into a ClickHouseConfig and builds its sink or source
 * from it. Flink picks a factory by matching the table's `'connector'` value against
 * `factoryIdentifier`, which is the meta adapter's instance name; the same name fixes the `kind`
 * written into every config. Both creation paths first validate the options against the
 * companion's required and optional sets, then call the shared `configOf`. The two concrete
 * factories differ only in the adapter they pass.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.sdk.ConnectorMetaAdapter
import org.apache.flink.configuration.{ConfigOption, ReadableConfig}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.sink.DynamicTableSink
import org.apache.flink.table.connector.source.DynamicTableSource
import org.apache.flink.table.factories.{DynamicTableFactory, DynamicTableSinkFactory, DynamicTableSourceFactory, FactoryUtil}

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration
import scala.jdk.DurationConverters._
import scala.jdk.OptionConverters._

/**
 * The tables of `'connector' = '<instance name of the meta adapter>'`: their options (the keys
 * of [[ClickHouseConfigOptions]]) make the [[ClickHouseConfig]] of the table, of the
 * [[ClickHouseKind]] that the instance name names.
 */
abstract class AbstractClickHouseDynamicTableFactory(metaAdapter: ConnectorMetaAdapter) extends DynamicTableSinkFactory
    with DynamicTableSourceFactory {

  /**
   * The kind is resolved while the factory is being constructed, so an instance name that
   * `ClickHouseKind.forName` does not know makes the constructor throw IllegalArgumentException
   * before any table is created.
   */
  protected val kind: ClickHouseKind = ClickHouseKind.forName(metaAdapter.instanceName)
    .getOrElse(throw new IllegalArgumentException(s"No ClickHouse kind of connector ${metaAdapter.instanceName}"))

  /**
   * This value is what a table's `'connector'` option must equal for Flink to choose this factory.
   */
  override def factoryIdentifier(): String = metaAdapter.instanceName

  /**
   * Both factories share these sets; the helper's `validate()` fails a table that lacks one of
   * these keys.
   */
  override def requiredOptions(): java.util.Set[ConfigOption[_]] = ClickHouseDynamicTableFactory.requiredOptions.asJava

  /**
   * Together with the required set, these are the only keys the helper's `validate()` accepts; any
   * other key fails validation.
   */
  override def optionalOptions(): java.util.Set[ConfigOption[_]] = ClickHouseDynamicTableFactory.optionalOptions.asJava

  override def createDynamicTableSink(context: DynamicTableFactory.Context): DynamicTableSink = {
    // The helper gives access to the table's options, with only the keys declared above allowed.
    val helper = FactoryUtil.createTableFactoryHelper(this, context)
    // Validating before `configOf` runs makes a missing required key or an unknown key fail here,
    // naming that key, instead of failing while the config is being built.
    helper.validate()
    // The sink is given the physical columns only
    val schema = context.getCatalogTable.getResolvedSchema
    // Keeps only the physical columns. Computed and metadata columns are dropped and the watermark
    // specs are emptied, but the primary key is kept, or is null when the table has none. For
    // example, `id INT, name STRING, pt AS PROCTIME()` gives the sink `id, name`.
    val physicalSchema = new ResolvedSchema(schema.getColumns.asScala.filter(_.isPhysical).asJava,
      java.util.Collections.emptyList(), schema.getPrimaryKey.orElse(null))
    new ClickHouseTableSink(physicalSchema, ClickHouseDynamicTableFactory.configOf(helper.getOptions, kind))
  }

  /** The source reads and looks up the physical columns of the schema */
  override def createDynamicTableSource(context: DynamicTableFactory.Context): DynamicTableSource = {
    // The source is created the same way as the sink.
    val helper = FactoryUtil.createTableFactoryHelper(this, context)
    helper.validate()
    // Unlike the sink, the source receives the resolved schema as it is, with non-physical columns
    // and watermark specs still in it.
    new ClickHouseTableSource(context.getCatalogTable.getResolvedSchema, ClickHouseDynamicTableFactory.configOf(helper.getOptions, kind))
  }
}

/** `'connector' = 'clickhouse'` */
final class ClickHouseDynamicTableFactory extends AbstractClickHouseDynamicTableFactory(ClickHouseConnectorMetaAdapter)

/** `'connector' = 'bytehouse-ce'` */
final class ByteHouseCeDynamicTableFactory extends AbstractClickHouseDynamicTableFactory(ByteHouseCeConnectorMetaAdapter)

/**
 * Holds the option sets and the options-to-config conversion that every factory subclass uses.
 */
object ClickHouseDynamicTableFactory {
  import ClickHouseConfigOptions._

  /**
   * Every table must name its cluster, database and table.
   */
  val requiredOptions: Set[ConfigOption[_]] = Set(clusterName, database, table)

  /**
   * A key defined in ClickHouseConfigOptions but missing from this set is rejected by validation.
   * A new option must therefore be added both here and in `configOf`.
   */
  val optionalOptions: Set[ConfigOption[_]] = Set(
    localTableSuffix, shardDiscoveryKind, shardDiscoveryServiceHost, shardDiscoveryServicePort, addressMapping,
    apiGetConsulInfo, apiGetShardInfo, apiAccountId, apiUserId, authApi, accessToken, username, password,
    gatewayHost, gatewayPort,
    jdbcQueryTimeout, jdbcCustomSettings, jdbcLogLevel, jdbcMaxRetryBackoff, querySettings, queryIdPrefix, logQueries,
    timestampOffset,
    filterCondition, scanHost, scanPort, scanOrderBy, scanMaxSplitSize,
    lookupAsyncScaleFactor, lookupAsyncBufferCapacity, lookupMaxBatchSize, lookupMaxBatchInterval,
    lookupBatchStragglerTimeout, lookupBatchStrategy, lookupCacheMaxRows, lookupCacheTtl, lookupCacheSkipMissingKey,
    lookupMaxRetries,
    shardingStrategy, shardingKey, shardingExpression, autoInferenceEnable, groupByKey, groupByExpression,
    groupByNumberOfGroups, partitionKey, partitionExpression,
    flushInterval, flushBatchSize, flushQueueCapacity, flushMaxRetries, flushParallelism, maxRowsPerSecond,
    maxPartitionsPerBatch, sinkMode, isUpsert, providedUpdateColumns, isPartialUpsertIgnoreNull,
    collapsingSignColumnName, sinkDataValidationMode, logInvalidFieldValue, logRecordsIn, logRecordsOut,
    isCheckpointDrainBuffer,
    metricsUpdateInterval, metricsLogLevel, metricsLogWhenIdle)

  /**
   * The config of a table of the given kind from its options; an option left out takes its
   * default.
   */
  def configOf(options: ReadableConfig, kind: ClickHouseKind): ClickHouseConfig = {
    // `getOptional` does not fall back to an option's default, so a field read through `opt` is
    // None unless the table sets that key. Fields read through `options.get` take the default
    // instead.
    def opt[T](option: ConfigOption[T]): Option[T] = options.getOptional(option).toScala
    // Unboxes the Java Integer into a Scala Int; the result stays None when the key is unset.
    def int(option: ConfigOption[Integer]): Option[Int] = opt(option).map(_.intValue)
    def long(option: ConfigOption[java.lang.Long]): Option[Long] = opt(option).map(_.longValue)
    // Reads through `get`, so an unset key takes its declared default rather than becoming None.
    def bool(option: ConfigOption[java.lang.Boolean]): Boolean = options.get(option).booleanValue
    // Converts the Java Duration into a Scala one. For example, a value of `PT30S` becomes `30
    // seconds`.
    def duration(option: ConfigOption[java.time.Duration]): Option[Duration] = opt(option).map(_.toScala)

    // Each field is filled in one of four ways. A required or defaulted key gives its value or its
    // default. An `opt` key gives None when unset. `gatewayPort` is always Some, of the set value
    // or its default. `addressMapping` falls back to an empty map when unset. `timestampOffset` is
    // parsed by Scala's `Duration(String)`, so `"8 hours"` becomes 8 hours and text that cannot be
    // parsed throws here.
    ClickHouseConfig(
      clickhouseKind = kind.name,
      shardDiscoveryKind = options.get(shardDiscoveryKind),
      shardDiscoveryServiceHost = options.get(shardDiscoveryServiceHost),
      shardDiscoveryServicePort = options.get(shardDiscoveryServicePort),
      addressMapping = opt(addressMapping).map(_.asScala.toMap).getOrElse(Map.empty),
      apiGetConsulInfo = options.get(apiGetConsulInfo),
      apiGetShardInfo = options.get(apiGetShardInfo),
      apiAccountId = opt(apiAccountId),
      apiUserId = opt(apiUserId),
      authApi = options.get(authApi),
      gatewayHost = opt(gatewayHost),
      gatewayPort = Some(options.get(gatewayPort).intValue),
      accessToken = opt(accessToken),
      clusterName = options.get(clusterName),
      database = options.get(database),
      tableName = options.get(table),
      filterCondition = opt(filterCondition),
      scanHost = opt(scanHost),
      scanPort = options.get(scanPort),
      scanOrderBy = opt(scanOrderBy),
      scanMaxSplitSize = options.get(scanMaxSplitSize),
      lookupAsyncScaleFactor = options.get(lookupAsyncScaleFactor),
      lookupAsyncBufferCapacity = options.get(lookupAsyncBufferCapacity),
      lookupMaxBatchSize = options.get(lookupMaxBatchSize),
      lookupMaxBatchInterval = options.get(lookupMaxBatchInterval).toScala,
      lookupBatchStragglerTimeout = options.get(lookupBatchStragglerTimeout).toScala,
      lookupBatchStrategy = options.get(lookupBatchStrategy),
      lookupCacheMaxRows = options.get(lookupCacheMaxRows),
      lookupCacheTtl = duration(lookupCacheTtl),
      lookupCacheSkipMissingKey = bool(lookupCacheSkipMissingKey),
      lookupMaxRetries = options.get(lookupMaxRetries),
      groupByKey = opt(groupByKey),
      groupByExpression = opt(groupByExpression),
      groupByNumberOfGroups = int(groupByNumberOfGroups),
      partitionKey = opt(partitionKey),
      partitionExpression = opt(partitionExpression),
      shardingStrategy = options.get(shardingStrategy),
      shardingKey = opt(shardingKey),
      shardingExpression = opt(shardingExpression),
      username = opt(username),
      password = opt(password),
      jdbcQueryTimeout = options.get(jdbcQueryTimeout).toScala,
      jdbcCustomSettings = opt(jdbcCustomSettings),
      jdbcLogLevel = options.get(jdbcLogLevel),
      flushInterval = options.get(flushInterval).toScala,
      flushBatchSize = options.get(flushBatchSize),
      flushQueueCapacity = options.get(flushQueueCapacity),
      flushMaxRetries = options.get(flushMaxRetries),
      jdbcMaxRetryBackoff = options.get(jdbcMaxRetryBackoff).toScala,
      flushParallelism = int(flushParallelism),
      maxRowsPerSecond = long(maxRowsPerSecond),
      maxPartitionsPerBatch = int(maxPartitionsPerBatch),
      sinkMode = opt(sinkMode),
      isUpsert = bool(isUpsert),
      providedUpdateColumns = opt(providedUpdateColumns),
      timestampOffset = opt(timestampOffset).map(Duration(_)),
      querySettings = opt(querySettings),
      queryIdPrefix = opt(queryIdPrefix),
      sinkDataValidationMode = options.get(sinkDataValidationMode),
      metricsUpdateInterval = options.get(metricsUpdateInterval).toScala,
      metricsLogLevel = options.get(metricsLogLevel),
      logMetricsWhenIdle = bool(metricsLogWhenIdle),
      logInvalidFieldValue = bool(logInvalidFieldValue),
      logQueries = bool(logQueries),
      logRecordsIn = bool(logRecordsIn),
      logRecordsOut = bool(logRecordsOut),
      collapsingSignColumnName = opt(collapsingSignColumnName),
      isCheckpointDrainBuffer = bool(isCheckpointDrainBuffer),
      autoInferenceEnable = bool(autoInferenceEnable),
      localTableSuffix = options.get(localTableSuffix),
      isPartialUpsertIgnoreNull = bool(isPartialUpsertIgnoreNull)
    )
  }
}
