package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.WhereClauseSetting
import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseJdbcRowDataQueryExecutionHandler
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.{AsyncLookupFunction, FunctionContext}
import org.apache.flink.util.concurrent.ExecutorThreadFactory

import java.lang.reflect.{InvocationTargetException, Proxy}
import java.sql.PreparedStatement
import java.util.Collection
import java.util.concurrent.{CompletableFuture, ExecutorService, Executors, ScheduledExecutorService, ScheduledFuture, TimeUnit}
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.control.NonFatal

/**
 * Asynchronous lookup in batches: probe rows gather into a batch, whose keys are looked up by one
 * query on one of the lookup workers, and each probe gets the rows of its own key. A batch is sent
 * when it holds `lookupMaxBatchSize` probes, `lookupMaxBatchInterval` after its first probe, or
 * `lookupBatchStragglerTimeout` after its latest probe, whichever comes first.
 */
abstract class AbstractClickHouseAsyncBatchLookupFunction extends AsyncLookupFunction {
  this: ClickHouseLookupFunctionLike[_ <: ClickHouseConfigLike with ClickHouseSourceConfig] =>

  import AbstractClickHouseAsyncBatchLookupFunction._

  @transient private lazy val handler: ThreadLocal[ClickHouseJdbcRowDataQueryExecutionHandler] =
    perThread(() => new ClickHouseJdbcRowDataQueryExecutionHandler(newLookupStatement()))

  @transient private lazy val workers: ExecutorService = newLookupWorkers()

  @transient private lazy val timer: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor(new ExecutorThreadFactory("clickhouse-lookup-batch"))
      .tap(executor => closedWithFunction[AutoCloseable](() => executor.shutdownNow()))

  /** The batch gathering probes; guarded by `this` */
  private var gathering: Option[Batch] = None

  override def open(context: FunctionContext): Unit = openLookup(context)

  override def asyncLookup(keyRow: RowData): CompletableFuture[Collection[RowData]] = {
    val probe = Probe(keyRow, new CompletableFuture[Collection[RowData]]())
    val full = synchronized {
      val batch = gathering.getOrElse(new Batch(System.nanoTime()).tap(b => gathering = Some(b)))
      batch.probes += probe
      batch.closer.foreach(_.cancel(false))
      if (batch.probes.size >= config.lookupMaxBatchSize) {
        gathering = None
        Some(batch)
      } else {
        val now = System.nanoTime()
        val due = math.min(batch.openedAt + config.lookupMaxBatchInterval.toNanos, now + config.lookupBatchStragglerTimeout.toNanos)
        batch.closer = Some(timer.schedule((() => sendIfGathering(batch)): Runnable, due - now, TimeUnit.NANOSECONDS))
        None
      }
    }
    full.foreach(send)
    probe.result
  }

  override def close(): Unit = closeLookup()

  private def sendIfGathering(batch: Batch): Unit =
    synchronized { if (gathering.contains(batch)) { gathering = None; Some(batch) } else None }.foreach(send)

  private def send(batch: Batch): Unit = {
    val probes = batch.probes.toVector
    workers.execute(() => run(probes))
  }

  /** Looks the distinct keys of the probes up by one query, and completes each probe with its key's rows */
  private def run(probes: Vector[Probe]): Unit = try {
    val keyRows = probes.map(_.keyRow).distinctBy(keyOfProbe)
    val arity = keyNames.length
    val rows = queried(keyRows.size) { deserializer =>
      handler.get().query(sqlLookupBatch(keyRows.size), deserializer) { stmt =>
        keyRows.zipWithIndex.foreach { case (keyRow, i) => keyRowSerializer.serialize(keyRow, shifted(stmt, i * arity)) }
      }
    }
    val rowsByKey = rows.groupBy(keyOfRow)
    probes.foreach(p => p.result.complete(rowsByKey.getOrElse(keyOfProbe(p.keyRow), Nil).asJava))
  } catch {
    case NonFatal(ex) => probes.foreach(_.result.completeExceptionally(ex))
  }

  @transient private lazy val probeKeyGetters =
    keyTypes.zipWithIndex.map { case (t, i) => RowData.createFieldGetter(t.getLogicalType, i) }

  @transient private lazy val rowKeyGetters =
    keyNames.map(fieldNames.indexOf(_)).map(i => RowData.createFieldGetter(fieldTypes(i).getLogicalType, i))

  private def keyOfProbe(keyRow: RowData): Seq[AnyRef] = probeKeyGetters.toSeq.map(_.getFieldOrNull(keyRow))

  private def keyOfRow(row: RowData): Seq[AnyRef] = rowKeyGetters.toSeq.map(_.getFieldOrNull(row))

  /**
   * The lookup SQL of `n` keys, e.g. SELECT `a`, `b` FROM `t` WHERE (`a` = ?) OR (`a` = ?), the key
   * values as parameters key after key.
   */
  private def sqlLookupBatch(n: Int): String = {
    val keyCondition = keyNames.map(k => s"${k.backQuoted} = ?").mkString("(", " AND ", ")")
    val where = WhereClauseSetting(Seq.fill(n)(keyCondition).mkString(" OR "))
    val settings = commonLookupSettings ++ config.resolvedQuerySettings
    s"SELECT ${fieldNames.map(_.backQuoted).mkString(", ")} FROM ${config.tableName.backQuoted}${where.toSqlString}${settings.toSqlString}"
  }
}

object AbstractClickHouseAsyncBatchLookupFunction {

  private final case class Probe(keyRow: RowData, result: CompletableFuture[Collection[RowData]])

  private final class Batch(val openedAt: Long) {
    val probes: ArrayBuffer[Probe] = ArrayBuffer.empty
    var closer: Option[ScheduledFuture[_]] = None
  }

  /**
   * `stmt` as a serializer that numbers parameters from 1 sees it, when its parameters start after
   * `offset` others: every setter of a parameter index sets index + `offset`.
   */
  private def shifted(stmt: PreparedStatement, offset: Int): PreparedStatement =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[PreparedStatement]), (_, method, args) => {
      if (method.getName.startsWith("set") && args != null && args.length > 1 && method.getParameterTypes()(0) == classOf[Int])
        args(0) = Int.box(args(0).asInstanceOf[Int] + offset)
      try method.invoke(stmt, Option(args).getOrElse(Array.empty[AnyRef]).toSeq: _*) catch { case ex: InvocationTargetException => throw ex.getCause }
    }).asInstanceOf[PreparedStatement]
}
