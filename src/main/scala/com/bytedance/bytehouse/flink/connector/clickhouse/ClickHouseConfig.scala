/*
 * Holds every setting of a ClickHouse source and sink in one immutable case class and checks the
 * basic rules when it is built. It also lazily derives values that need a live query. Each of
 * those members builds a ClickHouseShardDiscovery from this same config, opens a JDBC statement
 * over its URLs, runs one SQL query and closes the statement and result set. Results are cached
 * per instance and marked transient, so they are not serialized and are fetched again after
 * deserialization. With autoInferenceEnable, grouping, sharding and flush parallelism fall back
 * from explicit options to values taken from the table DDL or the cluster's shard count.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.ce.CeDistributedTableDdlInfo
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.net.NetAddress
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.{ClickHouseJdbc, ClickHouseJdbcStatementOctopus}
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHouseShardingStrategy
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.{ClickHouseShardDiscovery, ClickHouseShardDiscoveryKind}
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcConfigDefaults
import com.bytedance.bytehouse.flink.table.jdbc.UserDefinedDml
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig.{DefaultApiGetShardCountInfo, DefaultClickHouseKind, DefaultJdbcMaxRetryBackoff, defaultLookupMaxRetries, defaultLookupAsyncBufferCapacity, defaultLookupAsyncScaleFactor, defaultLookupBatchStragglerTimeout, defaultLookupBatchStrategy, defaultLookupCacheMaxRows, defaultLookupCacheSkipMissingKey, defaultLookupMaxBatchInterval, defaultLookupMaxBatchSize, defaultScanMaxSplitSize, defaultScanPort}
import com.bytedance.bytehouse.jdbc.JdbcOpsUtils
import com.bytedance.bytehouse.jdbc.ResultSetUtils._
import com.clickhouse.client.ClickHouseCredentials
import org.slf4j.LoggerFactory

import scala.concurrent.duration.Duration

/**
 * Only clusterName, database and tableName lack defaults, so every caller must supply them. The
 * other parameters take companion defaults or literals, such as flushBatchSize 20000,
 * flushQueueCapacity 1 and flushMaxRetries 15.
 */
final case class ClickHouseConfig (
    clickhouseKind: String = DefaultClickHouseKind,
    override val shardDiscoveryKind: String = ClickHouseConfig.DefaultShardDiscoveryKind,
    override val shardDiscoveryServiceHost: String = ClickHouseConfig.DefaultShardDiscoveryServiceHost,
    override val shardDiscoveryServicePort: Int = ClickHouseConfig.DefaultShardDiscoveryServicePort,
    override val addressMapping: Map[String, String] = Map.empty,
    override val apiGetConsulInfo: String = ClickHouseConfig.DefaultApiGetConsulInfo,
    override val apiGetShardInfo: String = ClickHouseConfig.DefaultApiGetShardInfo,
    override val apiAccountId: Option[String] = None,
    override val apiUserId: Option[String] = None,
    override val authApi: String = "Xmd+KmJHXzgkQmBBI3F2PkIrRSV4IlxDc21qV0xROTo=",
    override val gatewayHost: Option[String] = None,
    override val gatewayPort: Option[Int] = Some(8123),
    override val accessToken: Option[String] = None,
    override val clusterName: String,
    override val database: String,
    override val tableName: String,
    override val filterCondition: Option[String] = None,
    override val scanHost: Option[String] = None,
    override val scanPort: Int = defaultScanPort,
    override val scanOrderBy: Option[String] = None,
    override val scanMaxSplitSize: Long = defaultScanMaxSplitSize,
    override val lookupAsyncScaleFactor: Int = defaultLookupAsyncScaleFactor,
    override val lookupAsyncBufferCapacity: Int = defaultLookupAsyncBufferCapacity,
    override val lookupMaxBatchSize: Int = defaultLookupMaxBatchSize,
    override val lookupMaxBatchInterval: Duration = defaultLookupMaxBatchInterval,
    override val lookupBatchStragglerTimeout: Duration = defaultLookupBatchStragglerTimeout,
    override val lookupBatchStrategy: String = defaultLookupBatchStrategy,
    override val lookupCacheMaxRows: Long = defaultLookupCacheMaxRows,
    override val lookupCacheTtl: Option[Duration] = None,
    override val lookupCacheSkipMissingKey: Boolean = defaultLookupCacheSkipMissingKey,
    override val lookupMaxRetries: Int = defaultLookupMaxRetries,
    override val groupByKey: Option[String] = None,
    override val groupByExpression: Option[String] = None,
    override val groupByNumberOfGroups: Option[Int] = None,
    override val partitionKey: Option[String] = None,
    override val partitionExpression: Option[String] = None,
    override val shardingStrategy: String = ClickHouseConfig.DefaultShardingStrategy,
    override val shardingKey: Option[String] = None,
    override val shardingExpression: Option[String] = None,
    override val username: Option[String] = None,
    override val password: Option[String] = None,
    override val jdbcQueryTimeout: Duration = ClickHouseConfig.DefaultJdbcQueryTimeout,
    override val jdbcCustomSettings: Option[String] = None,
    override val jdbcLogLevel: String = JdbcConfigDefaults.DefaultJdbcLogLevel,
    override val flushInterval: Duration = ClickHouseConfig.DefaultFlushInterval,
    override val flushBatchSize: Int = 20000,
    override val flushQueueCapacity: Int = 1,
    override val flushMaxRetries: Int = 15,
    override val jdbcMaxRetryBackoff: Duration = DefaultJdbcMaxRetryBackoff,
    override val flushParallelism: Option[Int] = None,
    override val maxRowsPerSecond: Option[Long] = None,
    override val maxPartitionsPerBatch: Option[Int] = None,
    override val sinkMode: Option[String] = None,
    override val isUpsert: Boolean = false,
    override val providedUpdateColumns: Option[String] = None,
    override val timestampOffset: Option[Duration] = None,
    override val querySettings: Option[String] = None,
    override val queryIdPrefix: Option[String] = None,
    override val sinkDataValidationMode: String = ClickHouseConfig.DefaultSinkDataValidationMode,
    override val metricsUpdateInterval: Duration = ClickHouseConfig.DefaultMetricsUpdateInterval,
    override val metricsLogLevel: String = ClickHouseConfig.DefaultMetricsLogLevel,
    override val logMetricsWhenIdle: Boolean = true,
    override val logInvalidFieldValue: Boolean = true,
    override val userDefinedDml:Option[UserDefinedDml] = None,
    override val logQueries: Boolean = false,
    override val logRecordsIn: Boolean = false,
    override val logRecordsOut: Boolean = false,
    override val collapsingSignColumnName: Option[String] = None,
    override val isCheckpointDrainBuffer: Boolean = true,
    override val autoInferenceEnable: Boolean = false,
    override val localTableSuffix: String = ClickHouseConfig.DefaultLocalTableSuffix,
    override val isPartialUpsertIgnoreNull: Boolean = false,
  ) extends ClickHouseConfigLike with ClickHouseSourceConfig with ClickHouseSinkConfig
    with ByteHouseCeConfig  with ByteHouseCeGatewayConfig {

  /**
   * Lazy and transient, so the logger is not serialized with the config and is created again on
   * first use.
   */
  @transient private lazy val log = LoggerFactory.getLogger(getClass)

  // These checks run in the constructor, including for every copy, and a failing require throws
  // IllegalArgumentException.
  require(clusterName.nonBlank, "Missing cluster name")

  // Both names are checked against their known sets here, so an unknown name fails at construction
  // rather than when discovery or shard selection first uses it.
  require(ClickHouseShardDiscoveryKind.containsName(shardDiscoveryKind), s"Invalid shard discovery kind: $shardDiscoveryKind")
  require(ClickHouseShardingStrategy.containsName(shardingStrategy), s"Invalid sharding strategy: $shardingStrategy")

  require(flushInterval >= ClickHouseConfig.MinFlushInterval, s"Flush interval must be at least ${ClickHouseConfig.MinFlushInterval}: [Actual] $flushInterval")
  require(flushBatchSize >= 100, s"Flush batch size must be at least 100: [Actual] $flushBatchSize")
  require(flushQueueCapacity >= 1, s"Flush queue capacity must be at least 1: [Actual] $flushQueueCapacity")
  // Exclusive or: username Some("u") with password None gives true ^ false = true, which is
  // negated to false and throws. Both defined, or both empty, passes.
  require(!(username.isDefined ^ password.isDefined), "Username and password need to coexist")
  require(metricsUpdateInterval >= ClickHouseConfig.MinMetricsUpdateInterval, s"Metrics update interval must be at least ${ClickHouseConfig.MinMetricsUpdateInterval}: [Actual] $metricsUpdateInterval")

  // Zero or negative retry counts are rejected, so a lookup gets at least one attempt.
  require(lookupMaxRetries > 0, s"Lookup max retries must be positive: [Actual] $lookupMaxRetries")

  /**
   * Lazy, so an unknown kind is only reported when this is first read, not when the config is
   * built.
   */
  lazy val typedClickHouseKind = ClickHouseKind.forName(clickhouseKind).getOrElse(throw new IllegalArgumentException(s"Illegal kind of ClickHouse: $clickhouseKind"))

  /**
   * A def rather than a lazy val, so each call builds a new discovery from the current config.
   */
  def getShardDiscovery = typedShardDiscoveryKind.toShardDiscovery(this)

  /**
   * Returns a copy whose discovery kind is ByteHouseCeGateway, with its discovery host and port
   * set to the gateway address; this instance is unchanged. Throws when gatewayAddress is empty.
   * Because copy runs the constructor checks again, the new values are validated too.
   */
  def forGatewayDirect: ClickHouseConfig = {
    val NetAddress(host, port) = gatewayAddress.getOrElse(throw new IllegalArgumentException("Missing gateway host/port"))
    copy(shardDiscoveryKind = ClickHouseShardDiscoveryKind.ByteHouseCeGateway.name, shardDiscoveryServiceHost = host, shardDiscoveryServicePort = port)
  }

  /**
   * An access token takes priority. Username/password is used only when both are present, which
   * the constructor check already requires. With neither, the exception is thrown on first access,
   * not at construction.
   */
  @transient lazy val typedCredentials: ClickHouseCredentials =
    accessToken.map(ClickHouseCredentials.fromAccessToken)
      .orElse(username.flatMap(un => password.map(pwd => ClickHouseCredentials.fromUserAndPassword(un, pwd))))
      .getOrElse(throw new IllegalArgumentException("Neither access token nor username/password is provided"))

  /**
   * Runs SHOW CREATE TABLE against the table name after replaceLast strips localTableSuffix. It
   * returns the first column of the first row, and an empty result throws. Several resolved
   * members below read this, but the query runs only once per instance.
   */
  @transient lazy val retrieveDdlString = {
    val discovery = new ClickHouseShardDiscovery(this)
    // Using.resource closes the statement, and the result set inside it, even when the query or
    // the row read throws.
    Using.resource(new ClickHouseJdbcStatementOctopus(None, discovery.retrieveUrls _, ClickHouseJdbc.Config.by(this))) { stmt =>
      val sql = ClickHouseSqlUtils.sqlShowCreateTable(database, tableName.replaceLast(localTableSuffix, ""))
      Using.resource(stmt.op(_ => (), _.apply().executeQuery(sql) )) { rs =>
        if (rs.next()) rs.getString(1) else throw new RuntimeException("ShowCreateTable Stmt Failed")
      }
    }
  }

  /**
   * Counts the distinct shards of clusterName and returns the first column of the first row as an
   * Int; an empty result throws.
   */
  @transient lazy val retrieveShardsNum = {
    val discovery = new ClickHouseShardDiscovery(this)
    Using.resource(new ClickHouseJdbcStatementOctopus(None, discovery.retrieveUrls _, ClickHouseJdbc.Config.by(this))) { stmt =>
      val sql = ClickHouseSqlUtils.sqlCountDistinctShards(clusterName)
      Using.resource(stmt.op(_ => (), _.apply().executeQuery(sql) )) { rs =>
        if (rs.next()) rs.getInt(1) else throw new RuntimeException("GetShardsNum Stmt Failed")
      }
    }
  }

  //ENGINE = Distributed(cluster, db, table, cityHash64(bitAnd(event_id, 15)))
  @transient lazy val resolvedGroupByKey = {
    // An explicit groupByKey always wins. The DDL is fetched only when inference is on and no key
    // was given.
    if(autoInferenceEnable) groupByKey.orElse(ClickHouseSqlUtils.resolvedShardingKey(retrieveDdlString)) else groupByKey
  }

  @transient lazy val resolvedGroupByExpression =
    if(autoInferenceEnable) groupByExpression.orElse(ClickHouseSqlUtils.resolvedShardingExpression(retrieveDdlString)) else groupByExpression

  @transient lazy val resolvedGroupByNumberOfGroups =
    // With inference, a missing group count becomes the cluster shard count. Without inference it
    // falls back to retrieveBucketsNum, so the DDL query can still run when autoInferenceEnable is
    // false.
    if(autoInferenceEnable) groupByNumberOfGroups.orElse(Some(retrieveShardsNum)) else groupByNumberOfGroups.orElse(retrieveBucketsNum)

  /**
   * The bucket count is parsed from the DDL, and -1 maps to None: 8 gives Some(8), -1 gives None.
   */
  @transient lazy val retrieveBucketsNum = {
    val bucketNum = new CeDistributedTableDdlInfo(retrieveDdlString).numBuckets
    log.info(s"retrieveBucketsNum: $bucketNum")
    Option(bucketNum)
      .filter(_ != -1)
  }

  /**
   * HashSharding is forced only when inference is on and a sharding key was resolved. Reading
   * resolvedShardingKey may trigger the DDL query.
   */
  @transient override lazy val resolvedShardingStrategy: String =
    if (autoInferenceEnable && resolvedShardingKey.isDefined) ClickHouseShardingStrategy.HashSharding.name else shardingStrategy

  /**
   * Same precedence as the group-by members: the explicit option first, then the key parsed from
   * the DDL under inference.
   */
  @transient override lazy val resolvedShardingKey: Option[String] =
    if(autoInferenceEnable) shardingKey.orElse(ClickHouseSqlUtils.resolvedShardingKey(retrieveDdlString)) else shardingKey

  @transient override lazy val resolvedShardingExpression: Option[String] =
    if(autoInferenceEnable) shardingExpression.orElse(ClickHouseSqlUtils.resolvedShardingExpression(retrieveDdlString)) else shardingExpression

  /**
   * Under inference, a missing flush parallelism defaults to one per shard, for example 4 shards
   * gives Some(4).
   */
  @transient lazy val retrieveFlushParallelism: Option[Int] =
    if(autoInferenceEnable) flushParallelism.orElse(Some(retrieveShardsNum)) else flushParallelism

  /**
   * A null tableName short-circuits to false without a query. Otherwise the DDL is fetched through
   * JdbcOpsUtils, and the result is true only when the captured mode is Some(1); None or any other
   * value gives false.
   */
  @transient lazy val commonTableMode: Boolean = if (tableName == null) false else {
    val discovery = new ClickHouseShardDiscovery(this)
    val ddl = Using.resource(new ClickHouseJdbcStatementOctopus(None, discovery.retrieveUrls _, ClickHouseJdbc.Config.by(this))) {
      JdbcOpsUtils.retrieveTableDdl(_)(database, tableName)
    }
    ClickHouseSqlUtils.captureCommonTableMode(ddl).contains(1)
  }

  /**
   * None when no sign column is configured. Otherwise the column's position is read from the
   * "position" column of the first row and converted to Int.
   */
  @transient lazy val signColumnIndex: Option[Int] = collapsingSignColumnName.map { colName =>
    val discovery = new ClickHouseShardDiscovery(this)
    Using.resource(new ClickHouseJdbcStatementOctopus(None, discovery.retrieveUrls _, ClickHouseJdbc.Config.by(this))) { stmt =>
      val sql = ClickHouseSqlUtils.sqlGetColumnIndex(database, tableName, colName)
      Using.resource(stmt.op(_ => (), _.apply().executeQuery(sql) )) { rs =>
        rs.parsedBy(ValueStringParsers.SingleColumn("position")).headOption.map(_.toInt)
      }
    }.getOrElse(throw new IllegalStateException(s"Sign column '$colName' is not found"))
  }

  /**
   * Removes one leading slash from the template, then fills the cluster, database and table
   * placeholders. Here the table name has every "_local" removed, for example "events_local"
   * becomes "events", independent of localTableSuffix.
   */
  lazy val compiledApiGetCountShardInfo = DefaultApiGetShardCountInfo.replaceFirst("^/", "")
    .replaceAllLiterally(ByteHouseCeConfig.ApiPlaceholders.ClusterName, clusterName)
    .replaceAllLiterally(ByteHouseCeConfig.ApiPlaceholders.DbName, database)
    .replaceAllLiterally(ByteHouseCeConfig.ApiPlaceholders.TableName, tableName.replace("_local", ""))
}

/**
 * The defaults come from the mixed-in traits. The class imports them by name, so its parameter
 * list can use them unqualified.
 */
object ClickHouseConfig extends ClickHouseConfigCommonDefaults with ClickHouseSourceConfigDefaults with ClickHouseSinkConfigDefaults
  with ByteHouseCeConfigDefaults with ByteHouseCeGatewayConfigDefaults {
  /**
   * Used as the default clickhouseKind; typedClickHouseKind resolves it back to
   * ClickHouseKind.ByteHouseCe.
   */
  final val DefaultClickHouseKind = ClickHouseKind.ByteHouseCe.name
}
