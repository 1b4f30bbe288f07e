package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.table.catalog.{ObjectPath, ResolvedSchema}

import scala.collection.concurrent.TrieMap

/**
 * The tables a multi-table sink writes into: each is read from the server the first time it is
 * asked for, and kept until it is removed.
 */
abstract class ClickHouseTableCache extends Serializable {

  @transient private lazy val tables = TrieMap.empty[ObjectPath, ClickHouseTableCache.Table]

  /** Reads the table from the server. */
  protected def load(path: ObjectPath): ClickHouseTableCache.Table

  def get(path: ObjectPath): ClickHouseTableCache.Table = tables.getOrElseUpdate(path, load(path))

  /** Forgets the table: the next `get` reads it again. */
  def remove(path: ObjectPath): Unit = tables.remove(path)
}

object ClickHouseTableCache {

  /**
   * @param schema   the columns of the table, in order
   * @param sinkMode how rows are written into it: insert or upsert
   */
  final case class Table(schema: ResolvedSchema, sinkMode: SinkMode)
}
