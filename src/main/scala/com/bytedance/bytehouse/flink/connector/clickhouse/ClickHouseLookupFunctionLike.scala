package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.commons.{Octopus, RetryUtils, Using}
import com.bytedance.bytehouse.commons.RetryUtils.FiniteAttempt
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseLookupMetrics
import com.bytedance.bytehouse.flink.table.jdbc.{RowDeserializer, RowSerializer}
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseJdbcStatementOctopus
import com.bytedance.bytehouse.jdbc.{JdbcConnectionOctopus, JdbcPreparedStatementOctopus, LazyPreparedStatement}
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetOps
import com.bytedance.bytehouse.shard.ShardDiscoveryFactoryLike
import org.apache.flink.metrics.MetricGroup
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.FunctionContext
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.util.concurrent.ExecutorThreadFactory
import org.apache.logging.log4j.{LogManager, Logger}

import java.util.concurrent.{ArrayBlockingQueue, ConcurrentLinkedQueue, ExecutorService, ThreadPoolExecutor, TimeUnit}
import scala.concurrent.duration._
import scala.util.Try
import scala.util.control.NonFatal

/**
 * A lookup function of a ClickHouse table: the table's columns and key columns, the statements it
 * queries through, and what every variant (sync, async, async batch) does alike. Each lookup query
 * is tried up to `lookupMaxRetries` times, its rows become RowData through a [[RowDeserializer]],
 * and the metrics count it.
 *
 * @tparam C the config the statements, metrics and lookup SQL derive from
 */
trait ClickHouseLookupFunctionLike[C <: ClickHouseConfigLike with ClickHouseSourceConfig] extends Serializable {

  @transient private lazy val lookupLog: Logger = LogManager.getLogger(getClass)

  protected val config: C
  /** The table's columns, which each looked-up row holds in this order */
  protected val fieldNames: Array[String]
  protected val fieldTypes: Array[DataType]
  /** The columns whose values a probe row must equal */
  protected val keyNames: Array[String]
  /** Metrics to report to; None registers them on the function's metric group when it opens */
  protected val metricsOpt: Option[AbstractClickHouseLookupMetrics]

  protected def keyTypes: Array[DataType] = keyNames.map(name => fieldTypes(fieldNames.indexOf(name)))

  protected def shardDiscovery: ShardDiscoveryFactoryLike
  protected implicit def jdbcConnection: JdbcConnectionOctopus[_]
  protected def getLookupMetrics: MetricGroup => AbstractClickHouseLookupMetrics
  /** Sets a key row's values as the parameters of a lookup statement, in `keyNames` order */
  protected def keyRowSerializer: RowSerializer
  /** A statement of the lookup SQL of one key */
  protected def newLookupPreparedStatement(): JdbcPreparedStatementOctopus[_]
  /** A statement without SQL, for queries built as they are run */
  protected def newLookupStatement(): ClickHouseJdbcStatementOctopus
  /** The settings of every lookup query, before the configured query settings */
  protected val commonLookupSettings: SettingsClauseSetting

  @transient private lazy val rowDeserializer =
    new RowDeserializer(RowType.of(fieldTypes.map(_.getLogicalType), fieldNames))

  @volatile private var lookupMetrics: Option[AbstractClickHouseLookupMetrics] = None

  /** What the function closes, in the order it opened them */
  @transient private lazy val lookupResources = new ConcurrentLinkedQueue[AutoCloseable]()

  protected final def openLookup(context: FunctionContext): Unit =
    lookupMetrics = metricsOpt.orElse(Some(getLookupMetrics(context.getMetricGroup)))

  protected final def closeLookup(): Unit = {
    Iterator.continually(lookupResources.poll()).takeWhile(_ != null).foreach { resource =>
      Try(resource.close()).failed.foreach(ex => lookupLog.warn("Failed to close a lookup resource", ex))
    }
    jdbcConnection.close()
  }

  /** Closes `resource` when the function closes */
  protected final def closedWithFunction[R <: AutoCloseable](resource: R): R = resource.tap(lookupResources.add)

  /** A resource of each thread that asks for it, made on its first ask and closed with the function */
  protected final def perThread[R <: AutoCloseable](make: () => R): ThreadLocal[R] =
    ThreadLocal.withInitial(() => closedWithFunction(make()))

  /**
   * `lookupAsyncScaleFactor` workers per shard, behind a queue of `lookupAsyncBufferCapacity`
   * lookups; while the queue is full, the caller runs a lookup itself.
   */
  protected final def newLookupWorkers(): ExecutorService = {
    val workers = math.max(1, config.lookupAsyncScaleFactor * shardDiscovery.retrieveUrls().size)
    lookupLog.info(s"Lookup workers: $workers")
    new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue[Runnable](config.lookupAsyncBufferCapacity),
      new ExecutorThreadFactory("clickhouse-lookup"), new ThreadPoolExecutor.CallerRunsPolicy)
      .tap(pool => closedWithFunction[AutoCloseable](() => pool.shutdownNow()))
  }

  /**
   * The rows of one lookup query of `keyCount` keys. A failed attempt is counted and tried again,
   * up to `lookupMaxRetries` attempts in all; the last failure is thrown.
   */
  protected final def queried(keyCount: Int)(query: RowDeserializer => Seq[RowData]): Seq[RowData] = {
    val started = System.nanoTime()
    RetryUtils.retry(Octopus.defaultOpRetryDelay, FiniteAttempt(config.lookupMaxRetries), enableJitter = false) {
      try query(rowDeserializer) catch { case NonFatal(ex) => lookupMetrics.foreach(_.reportFailure()); throw ex }
    }.get.tap { rows =>
      lookupMetrics.foreach(_.reportLookup(keyCount, rows.size, (System.nanoTime() - started).nanos))
    }
  }

  /** The rows whose key columns equal the key row's, through the lookup SQL of one key */
  protected final def lookupByKey(statement: JdbcPreparedStatementOctopus[_], keyRow: RowData): Seq[RowData] =
    queried(1) { deserializer =>
      statement.op(_ => (), (s: LazyPreparedStatement) =>
        Using.resource(keyRowSerializer.serialize(keyRow, s()).executeQuery())(_.parsedBy[RowData](deserializer.deserialize(_))))
    }
}
