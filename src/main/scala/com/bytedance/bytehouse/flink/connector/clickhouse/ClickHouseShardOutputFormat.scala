package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.clickhouse.UniqueKeyTableSqlUtils
import com.bytedance.bytehouse.clickhouse.functions.{CityHash64N, Mod64, SipHash64N, XxHash64N}
import com.bytedance.bytehouse.commons.{ExponentialBackoff, TimeUtils}
import com.bytedance.bytehouse.expr4s.FunctionExpr
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc._
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.ClickHouseSinkMetrics
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHouseShardingStrategy
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ByteHouseCeSqlUtils
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.RowTypeUtils
import com.bytedance.bytehouse.flink.table.data.RowDataValidator.ValidationMode
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement
import org.apache.flink.api.common.functions.RuntimeContext
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.api.common.typeutils.TypeSerializer
import org.apache.flink.table.data.{RowData, StringData}
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.LogManager
import shaded.bytehouse.com.google.common.util.concurrent.RateLimiter

import java.io.{Flushable, IOException}
import java.util.concurrent._
import java.util.concurrent.atomic.AtomicReference
import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.concurrent.duration._
import scala.jdk.OptionConverters._
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
 * Writes rows into the table of `config` on the shards of its cluster. Rows are buffered in
 * batches, one per shard (the one the hash sharding expression picks; any shard without hash
 * sharding) and group (by the group-by expression); a batch is flushed when it holds
 * `flushBatchSize` rows or would hold more than `maxPartitionsPerBatch` partitions, and every
 * batch every `flushInterval`, on `flush()` and at `close()`. Flushes run on `flushParallelism`
 * writers (the batches of one shard and group always on the same writer, so they keep their
 * order), each taking at most `flushQueueCapacity` waiting batches, and a failed one is retried
 * `flushMaxRetries` times after an exponential backoff of at most `jdbcMaxRetryBackoff`.
 *
 * @param typeInfo the type of the rows as callers give it, a generic RowData type: the row type of
 *                 the fields ([[rowTypeInfo]]) copies reused rows and checkpoints buffered ones
 */
abstract class ClickHouseShardOutputFormat(
    protected val config: ClickHouseConfig,
    protected val fieldNames: Array[String],
    protected val fieldTypes: Array[DataType],
    typeInfo: TypeInformation[RowData]
) extends Serializable with Flushable with AutoCloseable {
  import ClickHouseShardOutputFormat._

  require(fieldNames.length == fieldTypes.length,
    s"Mismatching numbers of field names (${fieldNames.length}) and field types (${fieldTypes.length})")

  @transient private lazy val log = LogManager.getLogger(getClass)

  /** The statement the row is written with */
  protected def generatedSqlOf(row: RowData): String

  protected def newRowSerializer(): RowSerializer

  @transient lazy val rowTypeInfo: TypeInformation[RowData] = InternalTypeInfo.of(RowTypeUtils.rowTypeOf(fieldNames, fieldTypes))

  @transient private lazy val jdbcConfig = ClickHouseJdbc.Config.by(config)
  @transient private lazy val shardDiscovery = new ClickHouseShardDiscovery(config)
  @transient protected implicit lazy val jdbcConnection: ClickHouseJdbcConnectionOctopus =
    new ClickHouseJdbcConnectionOctopus(shardDiscovery.retrieveUrls _, jdbcConfig)
  @transient protected lazy val rowSerializer: RowSerializer = newRowSerializer()
  @transient private lazy val handlers = TrieMap.empty[String, ClickhouseJdbcBatchFlushOperationHandler]

  @transient private lazy val validator: Option[ClickHouseRowDataValidator] =
    ValidationMode.forName(config.sinkDataValidationMode)
      .getOrElse(throw new IllegalArgumentException(s"Invalid sink data validation mode: ${config.sinkDataValidationMode}")) match {
      case ValidationMode.NoValidation => None
      case mode => Some(new ClickHouseRowDataValidator(fieldNames, fieldTypes, mode == ValidationMode.FailOnInvalid, config.logInvalidFieldValue))
    }

  @transient private lazy val rateLimiter = config.maxRowsPerSecond.map(n => RateLimiter.create(n.toDouble))

  /** The index of the shard of a row, with hash sharding */
  @transient private lazy val shardOf: Option[RowData => Int] =
    ClickHouseShardingStrategy.forName(config.resolvedShardingStrategy) match {
      case Some(ClickHouseShardingStrategy.HashSharding) =>
        val expr = evaluatorOf(config.resolvedShardingExpression, config.resolvedShardingKey, fieldNames, fieldTypes)
          .getOrElse(throw new IllegalArgumentException("Hash sharding needs a sharding key or expression"))
        val mod = new Mod64(shardDiscovery.retrieveUrls().size)
        Some(row => mod.applyToAny(expr(row)))
      case _ => None
    }

  /** The group of a row: the group-by expression's value modulo the number of groups, if given */
  @transient private lazy val groupOf: RowData => Any =
    evaluatorOf(config.resolvedGroupByExpression, config.resolvedGroupByKey, fieldNames, fieldTypes) match {
      case Some(expr) => config.resolvedGroupByNumberOfGroups match {
        case Some(n) => val mod = new Mod64(n); row => mod.applyToAny(expr(row))
        case None => expr
      }
      case None => _ => ()
    }

  @transient private lazy val partitionOf: Option[RowData => Any] =
    evaluatorOf(config.partitionExpression, config.partitionKey, fieldNames, fieldTypes)

  private final class Batch {
    val rows = mutable.ArrayBuffer.empty[RowData]
    val partitions = mutable.HashSet.empty[Any]
  }

  @transient private lazy val batches = mutable.LinkedHashMap.empty[(Option[Int], Any), Batch]
  @transient private lazy val pending = new ConcurrentLinkedQueue[Future[_]]
  @transient private lazy val flushFailure = new AtomicReference[Throwable]

  @transient private var metrics: ClickHouseSinkMetrics = _
  @transient private var copier: Option[TypeSerializer[RowData]] = None
  @transient private var workers: IndexedSeq[ThreadPoolExecutor] = IndexedSeq.empty
  @transient private var scheduler: Option[ScheduledExecutorService] = None

  def open(runtimeContext: RuntimeContext): Unit = {
    metrics = new ClickHouseSinkMetrics(runtimeContext.getMetricGroup, config)
    copier = Option.when(runtimeContext.isObjectReuseEnabled)(runtimeContext.createSerializer(rowTypeInfo))
    // A bad setting fails here rather than at the first row
    validator; shardOf; groupOf; partitionOf
    workers = IndexedSeq.fill(config.retrieveFlushParallelism.getOrElse(1))(newWorker())
    val s = Executors.newSingleThreadScheduledExecutor(daemonThreads("clickhouse-sink-scheduler"))
    scheduler = Some(s)
    s.scheduleWithFixedDelay(() => Try(submitAll()).failed.foreach(ex => log.error("Periodic flush failed", ex)),
      config.flushInterval.toMillis, config.flushInterval.toMillis, TimeUnit.MILLISECONDS)
    s.scheduleWithFixedDelay(() => metrics.update(),
      config.metricsUpdateInterval.toMillis, config.metricsUpdateInterval.toMillis, TimeUnit.MILLISECONDS)
  }

  def writeRecord(row: RowData): Unit = {
    checkFlushFailure()
    metrics.recordsIn.incrementAndGet()
    if (config.logRecordsIn) log.info(s"Record in: $row")
    rateLimiter.foreach(_.acquire())
    if (validator.forall(_.validate(row))) add(copier.fold(row)(_.copy(row)))
    else metrics.invalidRecords.incrementAndGet()
  }

  /** Takes back rows that a checkpoint kept (see `snapshot`). */
  def restore(rows: Seq[RowData]): Unit = rows.foreach(add)

  /**
   * Flushes every batch and waits until all are written.
   *
   * @throws IOException if a flush failed
   */
  override def flush(): Unit = {
    checkFlushFailure()
    submitAll()
    awaitPending()
  }

  /**
   * At a checkpoint: with `isCheckpointDrainBuffer`, flushes and returns no rows; otherwise waits
   * for the flushes under way and returns the buffered rows, which the checkpoint keeps.
   */
  def snapshot(): Seq[RowData] =
    if (config.isCheckpointDrainBuffer) { flush(); Nil }
    else synchronized { awaitPending(); batches.values.flatMap(_.rows).toVector }

  override def close(): Unit = {
    try {
      if (scheduler.isDefined && flushFailure.get == null) flush()
    } finally {
      scheduler.foreach(_.shutdownNow())
      scheduler = None
      workers.foreach(_.shutdownNow())
      handlers.values.foreach(h => Try(h.close()))
      Try(jdbcConnection.close())
      Option(metrics).foreach(_.update())
    }
  }

  private def add(row: RowData): Unit = synchronized {
    val key = (shardOf.map(_(row)), groupOf(row))
    val partition = partitionOf.map(_(row))
    val isPartitionFull = for (b <- batches.get(key); p <- partition; max <- config.maxPartitionsPerBatch)
      yield !b.partitions.contains(p) && b.partitions.size >= max
    if (isPartitionFull.contains(true)) submit(key, batches.remove(key).get)
    val batch = batches.getOrElseUpdate(key, new Batch)
    batch.rows += row
    partition.foreach(batch.partitions += _)
    if (batch.rows.size >= config.flushBatchSize) submit(key, batches.remove(key).get)
  }

  private def submitAll(): Unit = synchronized {
    batches.foreach { case (key, batch) => submit(key, batch) }
    batches.clear()
  }

  /** Hands the batch to the writer of its key; blocks while that writer's queue is full. */
  private def submit(key: (Option[Int], Any), batch: Batch): Unit = {
    val rows = batch.rows.toVector
    pending.removeIf(_.isDone)
    pending.add(workers(Math.floorMod(key.hashCode, workers.size)).submit(new Runnable {
      override def run(): Unit = write(key._1, rows)
    }))
  }

  private def awaitPending(): Unit = {
    Iterator.continually(pending.poll()).takeWhile(_ != null).foreach(f => Try(f.get()))
    checkFlushFailure()
  }

  /** Writes the rows, each run of rows with the same statement as one batch. */
  private def write(shard: Option[Int], rows: Vector[RowData]): Unit =
    try {
      for ((sql, run) <- runsOf(rows)) withRetries(handlerOf(sql).flush(run, shard))
      metrics.recordsOut.addAndGet(rows.size)
      metrics.flushes.incrementAndGet()
    } catch {
      case NonFatal(ex) =>
        log.error(s"Failed to write ${rows.size} rows into ${config.database}.${config.tableName}", ex)
        flushFailure.compareAndSet(null, ex)
    }

  private def runsOf(rows: Vector[RowData]): Vector[(String, Vector[RowData])] =
    rows.foldLeft(Vector.empty[(String, Vector[RowData])]) { (runs, row) =>
      val sql = config.userDefinedDml.map(_.sql).getOrElse(generatedSqlOf(row))
      runs.lastOption match {
        case Some((`sql`, run)) => runs.init :+ (sql -> (run :+ row))
        case _ => runs :+ (sql -> Vector(row))
      }
    }

  private def withRetries(f: => Unit): Unit = {
    val backoff = new ExponentialBackoff(InitialRetryBackoff, config.jdbcMaxRetryBackoff)
    @tailrec def attempt(n: Int): Unit = Try(f) match {
      case Success(_) =>
      case Failure(ex) if n < config.flushMaxRetries =>
        val pause = backoff.nextDuration()
        log.warn(s"Flush attempt ${n + 1} of ${config.flushMaxRetries + 1} failed; retrying in $pause", ex)
        metrics.flushRetries.incrementAndGet()
        TimeUtils.sleep(pause)
        attempt(n + 1)
      case Failure(ex) => throw ex
    }
    attempt(0)
  }

  private def handlerOf(sql: String): ClickhouseJdbcBatchFlushOperationHandler =
    handlers.getOrElseUpdate(sql, {
      log.info(s"SQL for writing into ${config.database}.${config.tableName}: $sql")
      new ClickhouseJdbcBatchFlushOperationHandler(
        new ClickHouseJdbcPreparedStatementOctopus(JdbcPreparedStatement.BySql(sql), shardDiscovery.retrieveUrls _, jdbcConfig),
        rowSerializer,
        config.jdbcQueryTimeout)
    })

  private def checkFlushFailure(): Unit =
    Option(flushFailure.get).foreach(ex => throw new IOException(s"Writing into ${config.database}.${config.tableName} failed", ex))

  private def newWorker(): ThreadPoolExecutor = {
    val queue = new ArrayBlockingQueue[Runnable](config.flushQueueCapacity)
    new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue, daemonThreads("clickhouse-sink-writer"),
      (r: Runnable, executor: ThreadPoolExecutor) =>
        if (executor.isShutdown) throw new RejectedExecutionException("The writer is shut down") else queue.put(r))
  }
}

object ClickHouseShardOutputFormat {

  /** The first pause before a failed flush is retried */
  final val InitialRetryBackoff: FiniteDuration = 100.millis

  /**
   * Appends every row, whatever its kind.
   */
  final class Insert(
      config: ClickHouseConfig,
      fieldNames: Array[String],
      fieldTypes: Array[DataType],
      typeInfo: TypeInformation[RowData]
  ) extends ClickHouseShardOutputFormat(config, fieldNames, fieldTypes, typeInfo) {

    @transient private lazy val sql = ByteHouseCeSqlUtils.sqlInsert(fieldNames, config)

    override protected def generatedSqlOf(row: RowData): String = sql

    override protected def newRowSerializer(): RowSerializer =
      new ClickHouseRowSerializer(fieldNames, fieldTypes, config.timestampOffsetWithFallback, useDeleteFlag = false, config.logRecordsOut)
  }

  /**
   * Writes a changelog: with a collapsing sign column, every row with its sign; with update columns
   * (`providedUpdateColumns`), the key and those columns of each row (a retracting row, DELETE or
   * UPDATE_BEFORE, sets them to NULL); otherwise every row with the delete flag of the unique key
   * table (1 for a retracting row). An UPDATE_BEFORE row is written too: it may retract a key that
   * no UPDATE_AFTER row follows (the table sink asks the planner for no such rows in upsert mode
   * when it has the key).
   */
  final class Upsert(
      config: ClickHouseConfig,
      fieldNames: Array[String],
      fieldTypes: Array[DataType],
      typeInfo: TypeInformation[RowData]
  )(implicit sinkMode: SinkMode) extends ClickHouseShardOutputFormat(config, fieldNames, fieldTypes, typeInfo) {

    // Only what is serializable is kept of the sink mode: the key
    private val upsertKey: Set[String] = sinkMode match {
      case mode: SinkMode.UpsertLike =>
        mode.schema.getPrimaryKey.toScala.map(_.getColumns.asScala.toSet).getOrElse(Set.empty[String])
      case other => throw new IllegalArgumentException(s"Not an upsert sink mode: ${other.typeName}")
    }

    @transient private lazy val partialSerializer: Option[ClickHouseUpsertPartialRowSerializer] =
      config.providedUpdateColumns.filter(_ => config.collapsingSignColumnName.isEmpty).map(_ =>
        new ClickHouseUpsertPartialRowSerializer(fieldNames, fieldTypes, config.timestampOffsetWithFallback,
          isUpsertWithDeleteToNull = true, upsertKey, config))

    @transient private lazy val sql =
      ByteHouseCeSqlUtils.sqlUpsert(fieldNames, config, UniqueKeyTableSqlUtils.Op.Delete)

    override protected def generatedSqlOf(row: RowData): String = partialSerializer match {
      case Some(s) => ByteHouseCeSqlUtils.sqlUpsert(s.columnsOf(row), config, isPartial = true)
      case None => sql
    }

    override protected def newRowSerializer(): RowSerializer = config.collapsingSignColumnName match {
      case Some(_) =>
        new ClickHouseCollapsingMergeTreeSerializer(config.signColumnIndex.get, fieldNames, fieldTypes, config)
      case None => partialSerializer.getOrElse(
        new ClickHouseRowSerializer(fieldNames, fieldTypes, config.timestampOffsetWithFallback, useDeleteFlag = true, config.logRecordsOut))
    }
  }

  private def daemonThreads(name: String): ThreadFactory = (r: Runnable) => {
    val t = new Thread(r, name)
    t.setDaemon(true)
    t
  }

  private val callPattern = """(?s)\s*(\w+)\s*\((.*)\)\s*""".r

  /**
   * The value of an expression over a row: `f(c1, ..., cn)` with `f` one of ClickHouse's hash
   * functions cityHash64, xxHash64 and sipHash64 over columns; without an expression, the value of
   * the one key column (the values of several).
   */
  private[clickhouse] def evaluatorOf(expression: Option[String], key: Option[String],
                                      fieldNames: Array[String], fieldTypes: Array[DataType]): Option[RowData => Any] = {
    def columnsOf(list: String): Array[RowData => Any] = list.split(',').map { c =>
      val name = c.trim.stripPrefix("`").stripSuffix("`")
      val i = fieldNames.indexOf(name)
      require(i >= 0, s"Unknown column '$name' in '$list' (columns: ${fieldNames.mkString(", ")})")
      val getter = RowData.createFieldGetter(fieldTypes(i).getLogicalType, i)
      (row: RowData) => getter.getFieldOrNull(row) match {
        case s: StringData => s.toString
        case v => v
      }
    }
    expression.filter(_.trim.nonEmpty) match {
      case Some(callPattern(fn, args)) =>
        val columns = columnsOf(args)
        val f = hashFunctionOf(fn, columns.length)
        Some(row => f.applyToAny(columns.map(_(row)).toSeq: _*))
      case Some(other) => Some(valueOf(columnsOf(other)))
      case None => key.filter(_.trim.nonEmpty).map(k => valueOf(columnsOf(k)))
    }
  }

  private def valueOf(columns: Array[RowData => Any]): RowData => Any =
    if (columns.length == 1) row => columns.head(row) match {
      case v: java.lang.Short => v.intValue()
      case v: java.lang.Byte => v.intValue()
      case v => v
    } else row => columns.map(_(row)).toSeq

  private def hashFunctionOf(name: String, numArgs: Int): FunctionExpr = name match {
    case "cityHash64" => CityHash64N(numArgs)
    case "xxHash64" => XxHash64N(numArgs)
    case "sipHash64" => SipHash64N(numArgs)
    case _ => throw new IllegalArgumentException(s"Unsupported function of an expression: $name")
  }
}
