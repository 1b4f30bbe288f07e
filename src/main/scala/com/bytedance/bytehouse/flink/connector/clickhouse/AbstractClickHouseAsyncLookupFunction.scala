package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.jdbc.JdbcPreparedStatementOctopus
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.{AsyncLookupFunction, FunctionContext}

import java.util.Collection
import java.util.concurrent.{CompletableFuture, ExecutorService}
import scala.collection.JavaConverters._

/**
 * Asynchronous lookup: each probe row's key is looked up on one of the lookup workers, each worker
 * with a statement of its own.
 */
abstract class AbstractClickHouseAsyncLookupFunction extends AsyncLookupFunction {
  this: ClickHouseLookupFunctionLike[_ <: ClickHouseConfigLike with ClickHouseSourceConfig] =>

  @transient private lazy val statement: ThreadLocal[JdbcPreparedStatementOctopus[_]] =
    perThread(() => newLookupPreparedStatement())

  @transient private lazy val workers: ExecutorService = newLookupWorkers()

  override def open(context: FunctionContext): Unit = openLookup(context)

  override def asyncLookup(keyRow: RowData): CompletableFuture[Collection[RowData]] =
    CompletableFuture.supplyAsync(() => lookupByKey(statement.get(), keyRow).asJava, workers)

  override def close(): Unit = closeLookup()
}
