/*
 * Defines the clickhouse connector's table of property names and turns it into one
 * string-to-string map. Each member ties one external property name to an option from
 * ClickHouseConfigOptions through the imported mapping helper. The overriding propNameAdapter
 * takes an explicit list of those members and turns each into a string pair with
 * fromExternalToInternal. It then collects the pairs with toMap. Everything is lazy, so no entry
 * is built until it or the map is first read, and a subclass can replace either of the two
 * non-final entries before the map sees them.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigOptions._
import com.bytedance.bytehouse.flink.sdk.FlinkMetaAdapter.mapping
import com.bytedance.bytehouse.flink.sdk.ConnectorMetaAdapter
import com.bytedance.bytehouse.flink.sdk.MetaAdapter.MappingEntry

/**
 * Shared default instance using the mappings exactly as defined in the abstract class.
 */
object ClickHouseConnectorMetaAdapter extends AbstractClickHouseConnectorMetaAdapter

/**
 * One lazy MappingEntry per connector property, all combined into propNameAdapter below. The first
 * argument to mapping is the external property name, and it always matches the member's own name.
 * The second argument is the option from ClickHouseConfigOptions, whose name can differ, as with
 * tableName and table.
 */
abstract class AbstractClickHouseConnectorMetaAdapter() extends ConnectorMetaAdapter("clickhouse") {
  /**
   * The clickhouse prefix is only on the external string. The option is the imported accessToken,
   * used without qualification because no member here shares that name.
   */
  final lazy val clickhouseAccessToken: MappingEntry = mapping("clickhouseAccessToken", accessToken)
  /**
   * The option is written as ClickHouseConfigOptions.shardDiscoveryKind because the member being
   * defined has the same name and shadows the wildcard import. An unqualified name here would make
   * the lazy val refer to itself. Entries whose option name differs, such as accessToken, can use
   * the imported name directly.
   */
  final lazy val shardDiscoveryKind: MappingEntry = mapping("shardDiscoveryKind", ClickHouseConfigOptions.shardDiscoveryKind)
  /**
   * Discovery settings are kept as separate entries, one per property. A new member added anywhere
   * in this class reaches propNameAdapter only if it is also written into the Seq there, because
   * the map is built from that explicit list and not by scanning members.
   */
  final lazy val shardDiscoveryServiceHost: MappingEntry = mapping("shardDiscoveryServiceHost", ClickHouseConfigOptions.shardDiscoveryServiceHost)
  final lazy val shardDiscoveryServicePort: MappingEntry = mapping("shardDiscoveryServicePort", ClickHouseConfigOptions.shardDiscoveryServicePort)
  final lazy val addressMapping: MappingEntry = mapping("addressMapping", ClickHouseConfigOptions.addressMapping)
  final lazy val apiGetConsulInfo: MappingEntry = mapping("apiGetConsulInfo", ClickHouseConfigOptions.apiGetConsulInfo)
  final lazy val apiGetShardInfo: MappingEntry = mapping("apiGetShardInfo", ClickHouseConfigOptions.apiGetShardInfo)
  final lazy val apiAccountId: MappingEntry = mapping("apiAccountId", ClickHouseConfigOptions.apiAccountId)
  final lazy val apiUserId: MappingEntry = mapping("apiUserId", ClickHouseConfigOptions.apiUserId)
  final lazy val authApi: MappingEntry = mapping("authApi", ClickHouseConfigOptions.authApi)
  final lazy val gatewayHost: MappingEntry = mapping("gatewayHost", ClickHouseConfigOptions.gatewayHost)
  final lazy val gatewayPort: MappingEntry = mapping("gatewayPort", ClickHouseConfigOptions.gatewayPort)

  final lazy val clusterName: MappingEntry = mapping("clusterName", ClickHouseConfigOptions.clusterName)
  final lazy val database: MappingEntry = mapping("database", ClickHouseConfigOptions.database)
  /**
   * Editing the string renames the property users write while the option stays table. Per the
   * class rule, the member name should be kept equal to the string.
   */
  final lazy val tableName: MappingEntry = mapping("tableName", table)
  final lazy val filterCondition: MappingEntry = mapping("filterCondition", ClickHouseConfigOptions.filterCondition)

  final lazy val scanHost: MappingEntry = mapping("scanHost", ClickHouseConfigOptions.scanHost)
  final lazy val scanPort: MappingEntry = mapping("scanPort", ClickHouseConfigOptions.scanPort)
  final lazy val scanOrderBy: MappingEntry = mapping("scanOrderBy", ClickHouseConfigOptions.scanOrderBy)
  final lazy val scanMaxSplitSize: MappingEntry = mapping("scanMaxSplitSize", ClickHouseConfigOptions.scanMaxSplitSize)

  final lazy val lookupAsyncScaleFactor: MappingEntry = mapping("lookupAsyncScaleFactor", ClickHouseConfigOptions.lookupAsyncScaleFactor)
  final lazy val lookupAsyncBufferCapacity: MappingEntry = mapping("lookupAsyncBufferCapacity", ClickHouseConfigOptions.lookupAsyncBufferCapacity)

  /**
   * Reading any of these lazy entries on its own evaluates only that entry's mapping call. It does
   * not force propNameAdapter or the other entries.
   */
  final lazy val lookupMaxBatchSize: MappingEntry = mapping("lookupMaxBatchSize", ClickHouseConfigOptions.lookupMaxBatchSize)
  final lazy val lookupMaxBatchInterval: MappingEntry = mapping("lookupMaxBatchInterval", ClickHouseConfigOptions.lookupMaxBatchInterval)
  final lazy val lookupBatchStragglerTimeout: MappingEntry = mapping("lookupBatchStragglerTimeout", ClickHouseConfigOptions.lookupBatchStragglerTimeout)
  final lazy val lookupBatchStrategy: MappingEntry = mapping("lookupBatchStrategy", ClickHouseConfigOptions.lookupBatchStrategy)

  final lazy val lookupCacheMaxRows: MappingEntry = mapping("lookupCacheMaxRows", ClickHouseConfigOptions.lookupCacheMaxRows)
  final lazy val lookupCacheTtl: MappingEntry = mapping("lookupCacheTtl", ClickHouseConfigOptions.lookupCacheTtl)
  final lazy val lookupCacheSkipMissingKey: MappingEntry = mapping("lookupCacheSkipMissingKey", ClickHouseConfigOptions.lookupCacheSkipMissingKey)
  /**
   * Lookup and flush retry counts are separate entries with separate options, so one external
   * property never sets both.
   */
  final lazy val lookupMaxRetries: MappingEntry = mapping("lookupMaxRetries", ClickHouseConfigOptions.lookupMaxRetries)

  final lazy val groupByKey: MappingEntry = mapping("groupByKey", ClickHouseConfigOptions.groupByKey)
  final lazy val groupByExpression: MappingEntry = mapping("groupByExpression", ClickHouseConfigOptions.groupByExpression)
  final lazy val groupByNumberOfGroups: MappingEntry = mapping("groupByNumberOfGroups", ClickHouseConfigOptions.groupByNumberOfGroups)

  final lazy val partitionKey: MappingEntry = mapping("partitionKey", ClickHouseConfigOptions.partitionKey)
  final lazy val partitionExpression: MappingEntry = mapping("partitionExpression", ClickHouseConfigOptions.partitionExpression)

  /**
   * shardingStrategy, shardingKey and shardingExpression are three independent entries. Nothing in
   * this class checks that they are supplied together.
   */
  final lazy val shardingStrategy: MappingEntry = mapping("shardingStrategy", ClickHouseConfigOptions.shardingStrategy)
  final lazy val shardingKey: MappingEntry = mapping("shardingKey", ClickHouseConfigOptions.shardingKey)
  final lazy val shardingExpression: MappingEntry = mapping("shardingExpression", ClickHouseConfigOptions.shardingExpression)

  /**
   * Credentials are mapped like every other property, so they end up as plain string pairs inside
   * propNameAdapter along with everything else.
   */
  final lazy val username: MappingEntry = mapping("username", ClickHouseConfigOptions.username)
  final lazy val password: MappingEntry = mapping("password", ClickHouseConfigOptions.password)

  final lazy val jdbcQueryTimeout: MappingEntry = mapping("jdbcQueryTimeout", ClickHouseConfigOptions.jdbcQueryTimeout)
  final lazy val jdbcCustomSettings: MappingEntry = mapping("jdbcCustomSettings", ClickHouseConfigOptions.jdbcCustomSettings)
  final lazy val jdbcLogLevel: MappingEntry = mapping("jdbcLogLevel", ClickHouseConfigOptions.jdbcLogLevel)

  final lazy val flushInterval: MappingEntry = mapping("flushInterval", ClickHouseConfigOptions.flushInterval)
  final lazy val flushBatchSize: MappingEntry = mapping("flushBatchSize", ClickHouseConfigOptions.flushBatchSize)
  final lazy val flushQueueCapacity: MappingEntry = mapping("flushQueueCapacity", ClickHouseConfigOptions.flushQueueCapacity)

  final lazy val flushMaxRetries: MappingEntry = mapping("flushMaxRetries", ClickHouseConfigOptions.flushMaxRetries)
  /**
   * Unlike most entries, this one is not final, so a subclass may override it. Because
   * propNameAdapter is lazy, it reads the overriding value rather than one left uninitialized by
   * construction order.
   */
  lazy val jdbcMaxRetryBackoff: MappingEntry = mapping("jdbcMaxRetryBackoff", ClickHouseConfigOptions.jdbcMaxRetryBackoff)

  final lazy val flushParallelism: MappingEntry = mapping("flushParallelism", ClickHouseConfigOptions.flushParallelism)
  final lazy val maxRowsPerSecond: MappingEntry = mapping("maxRowsPerSecond", ClickHouseConfigOptions.maxRowsPerSecond)
  final lazy val sinkMode: MappingEntry = mapping("sinkMode", ClickHouseConfigOptions.sinkMode)

  /**
   * The external name enableUpsert maps to the option isUpsert, so the two names differ on
   * purpose.
   */
  final lazy val enableUpsert: MappingEntry = mapping("enableUpsert", isUpsert)
  /**
   * Not final, for the same reason as jdbcMaxRetryBackoff: a subclass override is what ends up in
   * propNameAdapter.
   */
  lazy val providedUpdateColumns: MappingEntry = mapping("providedUpdateColumns", ClickHouseConfigOptions.providedUpdateColumns)
  final lazy val timestampOffset: MappingEntry = mapping("timestampOffset", ClickHouseConfigOptions.timestampOffset)

  final lazy val querySettings: MappingEntry = mapping("querySettings", ClickHouseConfigOptions.querySettings)
  final lazy val queryIdPrefix: MappingEntry = mapping("queryIdPrefix", ClickHouseConfigOptions.queryIdPrefix)
  final lazy val sinkDataValidationMode: MappingEntry = mapping("sinkDataValidationMode", ClickHouseConfigOptions.sinkDataValidationMode)

  final lazy val metricsUpdateInterval: MappingEntry = mapping("metricsUpdateInterval", ClickHouseConfigOptions.metricsUpdateInterval)
  final lazy val metricsLogLevel: MappingEntry = mapping("metricsLogLevel", ClickHouseConfigOptions.metricsLogLevel)
  /**
   * The external name logMetricsWhenIdle maps to the option metricsLogWhenIdle.
   */
  final lazy val logMetricsWhenIdle: MappingEntry = mapping("logMetricsWhenIdle", metricsLogWhenIdle)

  /**
   * These four keep an enable prefix on the outside and a log-prefixed option inside. For example,
   * enableQueryLog pairs with logQueries and enableLogRecordsOut with logRecordsOut. Because the
   * option names differ from the members, the options are used unqualified.
   */
  final lazy val enableLogInvalidFieldValue: MappingEntry = mapping("enableLogInvalidFieldValue", logInvalidFieldValue)
  final lazy val enableQueryLog: MappingEntry = mapping("enableQueryLog", logQueries)
  final lazy val enableLogRecordsIn: MappingEntry = mapping("enableLogRecordsIn", logRecordsIn)
  final lazy val enableLogRecordsOut: MappingEntry = mapping("enableLogRecordsOut", logRecordsOut)

  final lazy val collapsingSignColumnName: MappingEntry = mapping("collapsingSignColumnName", ClickHouseConfigOptions.collapsingSignColumnName)
  /**
   * The external name waitForCheckpointDrainBuffer maps to the option isCheckpointDrainBuffer.
   */
  final lazy val waitForCheckpointDrainBuffer: MappingEntry = mapping("waitForCheckpointDrainBuffer", isCheckpointDrainBuffer)
  /**
   * The external name and the option share the name isPartialUpsertIgnoreNull, so the option must
   * be qualified. This differs from isUpsert and isCheckpointDrainBuffer, which are used
   * unqualified because their members are named enableUpsert and waitForCheckpointDrainBuffer.
   */
  final lazy val isPartialUpsertIgnoreNull: MappingEntry = mapping("isPartialUpsertIgnoreNull", ClickHouseConfigOptions.isPartialUpsertIgnoreNull)

  @transient override final lazy val propNameAdapter: Map[String, String] = Seq(
    clickhouseAccessToken,
    shardDiscoveryKind,
    shardDiscoveryServiceHost,
    shardDiscoveryServicePort,
    addressMapping,
    apiGetConsulInfo,
    apiGetShardInfo,
    apiAccountId,
    apiUserId,
    authApi,
    gatewayHost,
    gatewayPort,
    clusterName,
    database,
    tableName,
    filterCondition,
    scanHost,
    scanPort,
    scanOrderBy,
    scanMaxSplitSize,
    lookupAsyncScaleFactor,
    lookupAsyncBufferCapacity,
    lookupMaxBatchSize,
    lookupMaxBatchInterval,
    lookupBatchStragglerTimeout,
    lookupBatchStrategy,
    lookupCacheMaxRows,
    lookupCacheTtl,
    lookupCacheSkipMissingKey,
    lookupMaxRetries,
    groupByKey,
    groupByExpression,
    groupByNumberOfGroups,
    partitionKey,
    partitionExpression,
    shardingStrategy,
    shardingKey,
    shardingExpression,
    username,
    password,
    jdbcQueryTimeout,
    jdbcCustomSettings,
    jdbcLogLevel,
    flushInterval,
    flushBatchSize,
    flushQueueCapacity,
    flushMaxRetries,
    jdbcMaxRetryBackoff,
    flushParallelism,
    maxRowsPerSecond,
    sinkMode,
    enableUpsert,
    providedUpdateColumns,
    timestampOffset,
    querySettings,
    queryIdPrefix,
    sinkDataValidationMode,
    metricsUpdateInterval,
    metricsLogLevel,
    logMetricsWhenIdle,
    enableLogInvalidFieldValue,
    enableQueryLog,
    enableLogRecordsIn,
    enableLogRecordsOut,
    collapsingSignColumnName,
    waitForCheckpointDrainBuffer,
    isPartialUpsertIgnoreNull,
  ).map(_.fromExternalToInternal).toMap
}
