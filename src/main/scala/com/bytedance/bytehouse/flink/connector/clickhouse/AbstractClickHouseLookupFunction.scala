/*
 * Looks up each probe key synchronously in the calling task's thread. Flink calls open, then
 * lookup once per key, then close. Each lookup runs lookupByKey on a prepared statement held in a
 * ThreadLocal built by perThread, so each calling thread gets its own statement, created the first
 * time that thread looks up a key.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.jdbc.JdbcPreparedStatementOctopus
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.{FunctionContext, LookupFunction}

import java.util.Collection
import scala.collection.JavaConverters._

/**
 * Synchronous lookup: each probe row's key is looked up in the calling task's thread.
 */
abstract class AbstractClickHouseLookupFunction extends LookupFunction {
  this: ClickHouseLookupFunctionLike[_ <: ClickHouseConfigLike with ClickHouseSourceConfig] =>

  /**
   * Transient and lazy, so the ThreadLocal is built on the task after deserialization rather than
   * serialized with the function.
   */
  @transient private lazy val statement: ThreadLocal[JdbcPreparedStatementOctopus[_]] =
    perThread(() => newLookupPreparedStatement())

  override def open(context: FunctionContext): Unit = openLookup(context)

  override def lookup(keyRow: RowData): Collection[RowData] = lookupByKey(statement.get(), keyRow).asJava

  override def close(): Unit = closeLookup()
}
