/*
 * Declares the connector's Flink ConfigOptions in one object. Private helpers turn a camelCase
 * name into its key and attach a description and an optional default. The public vals are grouped
 * as server and discovery, JDBC and queries, scan, lookup, sink sharding and batching, sink and
 * metrics. A closing block exposes many of them again under UPPER_CASE names. The gateway options
 * are inherited from ByteHouseCeGatewayConfigOptions, and the named defaults come from the
 * imported ClickHouseConfig members.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import org.apache.flink.configuration.ConfigOption
import org.apache.flink.table.factories.FactoryUtil

import java.util.Locale

/**
 * The connector's options, one per setting of [[ClickHouseConfig]], with the same defaults. Each
 * key is the option's name in kebab case (see `optionKey`), e.g. `clusterName` is "cluster-name";
 * the gateway options keep their "bytehouse.ce.gateway." keys. The UPPER_CASE names are the same
 * options under the names the catalog factory uses.
 */
object ClickHouseConfigOptions extends ByteHouseCeGatewayConfigOptions {

  /**
   * For example, optionKey("shardDiscoveryKind") gives "shard-discovery-kind".
   */
  def optionKey(name: String): String = name.replaceAll("([A-Z])", "-$1").toLowerCase(Locale.ROOT)

  /**
   * Every helper keys its option with optionKey and always attaches the description. For example,
   * "lookupCacheMaxRows" becomes lookup-cache-max-rows, and a leading capital would give a leading
   * hyphen. string, int, long and duration pass their default through, so None gives an option
   * with no default. boolean always wraps its default in Some, so every boolean option here has
   * one.
   */
  private def string(name: String, default: Option[String], description: String) = stringOption(optionKey(name), default, Some(description))
  private def int(name: String, default: Option[Int], description: String) = intOption(optionKey(name), default, Some(description))
  private def long(name: String, default: Option[Long], description: String) = longOption(optionKey(name), default, Some(description))
  private def boolean(name: String, default: Boolean, description: String) = booleanOption(optionKey(name), Some(default), Some(description))
  /**
   * Defaults are given as Scala FiniteDurations while the options are declared as
   * java.time.Duration, so durationOption bridges the two types.
   */
  private def duration(name: String, default: Option[scala.concurrent.duration.FiniteDuration], description: String) = durationOption(optionKey(name), default, Some(description))

  import ClickHouseConfig._

  // Server, shard discovery and credentials
  val clusterName: ConfigOption[String] = string("clusterName", None, "the cluster that holds the table")
  /**
   * CeTableCache replaces database and table for each table it loads by copying the config with
   * the path's names.
   */
  val database: ConfigOption[String] = string("database", None, "the database of the table")
  val table: ConfigOption[String] = string("table", None, "the table")
  val localTableSuffix: ConfigOption[String] = string("localTableSuffix", Some(DefaultLocalTableSuffix), "the suffix of a local table's name, taken off to name its distributed table")
  val shardDiscoveryKind: ConfigOption[String] = string("shardDiscoveryKind", Some(DefaultShardDiscoveryKind), "how the shards are found: SYSTEM_CLUSTERS, API_CLUSTERS, DORADO_API_CLUSTERS, CE_GATEWAY, CE_SERVICE_GATEWAY, CE_API_CLUSTERS or LOCAL")
  val shardDiscoveryServiceHost: ConfigOption[String] = string("shardDiscoveryServiceHost", Some(DefaultShardDiscoveryServiceHost), "the host that shard discovery asks")
  val shardDiscoveryServicePort: ConfigOption[Integer] = int("shardDiscoveryServicePort", Some(DefaultShardDiscoveryServicePort), "the port that shard discovery asks")
  /**
   * Built without the helpers, so it has a description but no default. Its key is address-mapping,
   * and Flink reads map options as comma-separated key:value pairs.
   */
  val addressMapping: ConfigOption[java.util.Map[String, String]] = mapOption(optionKey("addressMapping"), Some("rewrites of discovered shard addresses"))
  val apiGetConsulInfo: ConfigOption[String] = string("apiGetConsulInfo", Some(DefaultApiGetConsulInfo), "the path of the consul lookup API")
  val apiGetShardInfo: ConfigOption[String] = string("apiGetShardInfo", Some(DefaultApiGetShardInfo), "the path of the shard-info API; {cluster_name} is replaced")
  val apiAccountId: ConfigOption[String] = string("apiAccountId", None, "the account ID sent to the shard-info API and the gateway")
  val apiUserId: ConfigOption[String] = string("apiUserId", None, "the user ID sent to the shard-info API and the gateway")
  val authApi: ConfigOption[String] = string("authApi", Some(DefaultAuthApi), "the credential of the shard-info API")
  val accessToken: ConfigOption[String] = string("accessToken", None, "an access token; it takes precedence over username and password")
  val username: ConfigOption[String] = string("username", None, "the user name; set together with password")
  val password: ConfigOption[String] = string("password", None, "the password; set together with username")

  // JDBC and queries
  val jdbcQueryTimeout: ConfigOption[java.time.Duration] = duration("jdbcQueryTimeout", Some(DefaultJdbcQueryTimeout), "the server-side and socket timeout of JDBC queries")
  val jdbcCustomSettings: ConfigOption[String] = string("jdbcCustomSettings", None, "server settings the driver sends with every query, e.g. 'a=1,b=2'")
  /**
   * Read through typedJdbcLogLevel, which trims and upper-cases the name before asking log4j, so "
   * debug " gives DEBUG and an unknown name such as "verbose" throws IllegalArgumentException. The
   * default comes from the JDBC connector's defaults rather than ClickHouseConfig.
   */
  val jdbcLogLevel: ConfigOption[String] = string("jdbcLogLevel", Some(com.bytedance.bytehouse.flink.connector.jdbc.JdbcConfigDefaults.DefaultJdbcLogLevel), "the log level of the JDBC layer")
  val jdbcMaxRetryBackoff: ConfigOption[java.time.Duration] = duration("jdbcMaxRetryBackoff", Some(DefaultJdbcMaxRetryBackoff), "the cap of the backoff between retries")
  /**
   * Parsed by resolvedQuerySettings. The example gives max_threads as the number 2, since it
   * parses as a Long, and log_comment as the string x. Single quotes around a value are stripped,
   * empty pieces between commas are dropped, and a piece without '=' or with an empty name throws
   * IllegalArgumentException.
   */
  val querySettings: ConfigOption[String] = string("querySettings", None, "settings appended to lookup queries, e.g. 'max_threads = 2, log_comment = x'")
  val queryIdPrefix: ConfigOption[String] = string("queryIdPrefix", None, "the prefix of the query IDs")
  val logQueries: ConfigOption[java.lang.Boolean] = boolean("logQueries", false, "whether the server logs the connector's queries")
  /**
   * A string here, while the config holds an Option[Duration]. When it is unset,
   * timestampOffsetWithFallback uses the JVM default zone's offset at the moment of the call, so a
   * zone with daylight saving can give different offsets during one job.
   */
  val timestampOffset: ConfigOption[String] = string("timestampOffset", None, "the offset of zone-less timestamps from UTC, e.g. '8 hours' or '-5 hours'")

  // Scan source
  val filterCondition: ConfigOption[String] = string("filterCondition", None, "an SQL condition the scanned rows meet")
  val scanHost: ConfigOption[String] = string("scanHost", None, "the host that is scanned")
  val scanPort: ConfigOption[Integer] = int("scanPort", Some(defaultScanPort), "the HTTP port that is scanned")
  val scanOrderBy: ConfigOption[String] = string("scanOrderBy", None, "the ORDER BY expression of the scan")
  val scanMaxSplitSize: ConfigOption[java.lang.Long] = long("scanMaxSplitSize", Some(defaultScanMaxSplitSize), "the most rows of a split")

  // Lookup
  val lookupAsyncScaleFactor: ConfigOption[Integer] = int("lookupAsyncScaleFactor", Some(defaultLookupAsyncScaleFactor), "the scale of the asynchronous lookup's workers")
  /**
   * lookupAsyncScaleFactor, just above, chooses the lookup kind: AbstractClickHouseTableSource
   * uses the asynchronous function when the factor is positive and the synchronous one when it is
   * 0 or less.
   */
  val lookupAsyncBufferCapacity: ConfigOption[Integer] = int("lookupAsyncBufferCapacity", Some(defaultLookupAsyncBufferCapacity), "the most pending asynchronous lookups")
  val lookupMaxBatchSize: ConfigOption[Integer] = int("lookupMaxBatchSize", Some(defaultLookupMaxBatchSize), "the most keys of a lookup batch")
  val lookupMaxBatchInterval: ConfigOption[java.time.Duration] = duration("lookupMaxBatchInterval", Some(defaultLookupMaxBatchInterval), "the longest a lookup batch gathers keys")
  val lookupBatchStragglerTimeout: ConfigOption[java.time.Duration] = duration("lookupBatchStragglerTimeout", Some(defaultLookupBatchStragglerTimeout), "the longest a lookup batch waits for its last keys")
  val lookupBatchStrategy: ConfigOption[String] = string("lookupBatchStrategy", Some(defaultLookupBatchStrategy), "NONE for one lookup per key; another strategy batches asynchronous lookups")
  /**
   * AbstractClickHouseTableSource builds a cache only when this is positive, so 0 or a negative
   * value sends every lookup to the server. With 1000, at most 1000 keys are held, and keys with
   * no rows count toward that unless lookupCacheSkipMissingKey is set.
   */
  val lookupCacheMaxRows: ConfigOption[java.lang.Long] = long("lookupCacheMaxRows", Some(defaultLookupCacheMaxRows), "the most keys the lookup cache holds; 0 for none")
  /**
   * No default: when unset, the cache gets no expiry after write and entries leave only by size
   * eviction. A set value is cut to whole milliseconds when it is handed to the cache.
   */
  val lookupCacheTtl: ConfigOption[java.time.Duration] = duration("lookupCacheTtl", None, "how long a cached lookup lives")
  val lookupCacheSkipMissingKey: ConfigOption[java.lang.Boolean] = boolean("lookupCacheSkipMissingKey", defaultLookupCacheSkipMissingKey, "whether a key without rows is left out of the cache")
  val lookupMaxRetries: ConfigOption[Integer] = int("lookupMaxRetries", Some(defaultLookupMaxRetries), "the most attempts of a lookup")

  // Sharding and batching of the sink
  val shardingStrategy: ConfigOption[String] = string("shardingStrategy", Some(DefaultShardingStrategy), "NONE or HASH")
  val shardingKey: ConfigOption[String] = string("shardingKey", None, "the columns of the sharding expression")
  val shardingExpression: ConfigOption[String] = string("shardingExpression", None, "the sharding expression, e.g. cityHash64(id)")
  /**
   * When true, the resolved sharding strategy, key and expression may come from the table's DDL
   * instead of these options. CeTableCache also reads the DDL and picks upsert for a table with a
   * UNIQUE KEY and insert otherwise, instead of the configured sink mode.
   */
  val autoInferenceEnable: ConfigOption[java.lang.Boolean] = boolean("autoInferenceEnable", false, "whether sharding, grouping and flush parallelism are inferred from the server when not given")
  val groupByKey: ConfigOption[String] = string("groupByKey", None, "the columns rows are grouped by")
  val groupByExpression: ConfigOption[String] = string("groupByExpression", None, "the expression rows are grouped by")
  /**
   * No default, so for an unset value Flink's Configuration.get returns null rather than 0.
   */
  val groupByNumberOfGroups: ConfigOption[Integer] = int("groupByNumberOfGroups", None, "the number of groups")
  val partitionKey: ConfigOption[String] = string("partitionKey", None, "the columns rows are partitioned by")
  val partitionExpression: ConfigOption[String] = string("partitionExpression", None, "the expression rows are partitioned by")

  // Sink
  val flushInterval: ConfigOption[java.time.Duration] = duration("flushInterval", Some(DefaultFlushInterval), s"the longest rows wait to be flushed, at least $MinFlushInterval")
  /**
   * The default 20000, like those of the next two options, is a literal here rather than a
   * ClickHouseConfig constant.
   */
  val flushBatchSize: ConfigOption[Integer] = int("flushBatchSize", Some(20000), "the most rows of a flush, at least 100")
  val flushQueueCapacity: ConfigOption[Integer] = int("flushQueueCapacity", Some(1), "the most batches waiting to be flushed")
  val flushMaxRetries: ConfigOption[Integer] = int("flushMaxRetries", Some(15), "the most retries of a failed flush")
  val flushParallelism: ConfigOption[Integer] = int("flushParallelism", None, "the number of flushing writers")
  val maxRowsPerSecond: ConfigOption[java.lang.Long] = long("maxRowsPerSecond", None, "the most rows written per second")
  val maxPartitionsPerBatch: ConfigOption[Integer] = int("maxPartitionsPerBatch", None, "the most partitions of a flushed batch")
  val sinkMode: ConfigOption[String] = string("sinkMode", None, "INSERT, UPSERT or UPSERT_ALL")
  val isUpsert: ConfigOption[java.lang.Boolean] = boolean("isUpsert", false, "whether the sink upserts")
  val providedUpdateColumns: ConfigOption[String] = string("providedUpdateColumns", None, "the columns a partial upsert updates")
  val isPartialUpsertIgnoreNull: ConfigOption[java.lang.Boolean] = boolean("isPartialUpsertIgnoreNull", false, "whether a partial upsert leaves columns whose value is null")
  val collapsingSignColumnName: ConfigOption[String] = string("collapsingSignColumnName", None, "the sign column of a collapsing table")
  val sinkDataValidationMode: ConfigOption[String] = string("sinkDataValidationMode", Some(DefaultSinkDataValidationMode), "how rows are checked before they are written")
  val logInvalidFieldValue: ConfigOption[java.lang.Boolean] = boolean("logInvalidFieldValue", true, "whether invalid field values are logged")
  val logRecordsIn: ConfigOption[java.lang.Boolean] = boolean("logRecordsIn", false, "whether the sink logs the rows it receives")
  val logRecordsOut: ConfigOption[java.lang.Boolean] = boolean("logRecordsOut", false, "whether the sink logs the rows it writes")
  val isCheckpointDrainBuffer: ConfigOption[java.lang.Boolean] = boolean("isCheckpointDrainBuffer", true, "whether a checkpoint flushes the buffered rows")

  // Metrics
  val metricsUpdateInterval: ConfigOption[java.time.Duration] = duration("metricsUpdateInterval", Some(DefaultMetricsUpdateInterval), s"how often metrics are updated, at least $MinMetricsUpdateInterval")
  val metricsLogLevel: ConfigOption[String] = string("metricsLogLevel", Some(DefaultMetricsLogLevel), "the log level of the metrics")
  /**
   * Its key is metrics-log-when-idle, while the matching flag in ClickHouseConfigLike is named
   * logMetricsWhenIdle.
   */
  val metricsLogWhenIdle: ConfigOption[java.lang.Boolean] = boolean("metricsLogWhenIdle", true, "whether metrics are logged when nothing changed")

  // The names the catalog factory uses
  val CONNECTOR: ConfigOption[String] = FactoryUtil.CONNECTOR
  /**
   * Each UPPER_CASE val is the very same ConfigOption object as its camelCase option, so both
   * names share one key, default and description, and a value set under either name is a single
   * entry. CONNECTOR is Flink's own connector option.
   */
  val CLUSTER_NAME: ConfigOption[String] = clusterName
  val DATABASE: ConfigOption[String] = database
  /**
   * The key is table, not table-name, because TABLE_NAME aliases table.
   */
  val TABLE_NAME: ConfigOption[String] = table
  val LOCAL_TABLE_SUFFIX: ConfigOption[String] = localTableSuffix
  /**
   * Reads shard-discovery-kind.
   */
  val DISCOVERY_KIND: ConfigOption[String] = shardDiscoveryKind
  val SHARD_DISCOVERY_SERVICE_HOST: ConfigOption[String] = shardDiscoveryServiceHost
  val SHARD_DISCOVERY_SERVICE_PORT: ConfigOption[Integer] = shardDiscoveryServicePort
  val SHARD_DISCOVERY_ADDRESS_MAPPING: ConfigOption[java.util.Map[String, String]] = addressMapping
  val API_CONSUL_INFO: ConfigOption[String] = apiGetConsulInfo
  val API_SHARD_INFO: ConfigOption[String] = apiGetShardInfo
  val API_ACCOUNT_ID: ConfigOption[String] = apiAccountId
  val API_USER_ID: ConfigOption[String] = apiUserId
  val AUTH_API: ConfigOption[String] = authApi
  val ACCESS_TOKEN: ConfigOption[String] = accessToken
  val USERNAME: ConfigOption[String] = username
  val PASSWORD: ConfigOption[String] = password
  /**
   * These aliases keep the inherited options' own keys, so optionKey plays no part in them.
   */
  val GATEWAY_HOST: ConfigOption[String] = gatewayHost
  val GATEWAY_PORT: ConfigOption[Integer] = gatewayPort
  /**
   * Reads auto-inference-enable, whose default is false.
   */
  val INFERENCE_ENABLE: ConfigOption[java.lang.Boolean] = autoInferenceEnable
  val SHARDING_STRATEGY: ConfigOption[String] = shardingStrategy
  val SHARDING_KEY: ConfigOption[String] = shardingKey
  val SHARDING_EXPRESSION: ConfigOption[String] = shardingExpression
  val GROUP_BY_KEY: ConfigOption[String] = groupByKey
  val GROUP_BY_EXPRESSION: ConfigOption[String] = groupByExpression
  /**
   * Reads group-by-number-of-groups, which has no default.
   */
  val GROUP_BY_NUMBER: ConfigOption[Integer] = groupByNumberOfGroups
  val FLUSH_PARALLELISM: ConfigOption[Integer] = flushParallelism
}
