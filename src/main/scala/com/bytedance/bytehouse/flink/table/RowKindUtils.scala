package com.bytedance.bytehouse.flink.table

import org.apache.flink.table.catalog.ResolvedSchema

object RowKindUtils {

  /**
   * How a sink treats the [[org.apache.flink.types.RowKind]] of its rows. `typeName` is also the
   * value of the `sinkMode` option that selects the mode (matched ignoring case).
   */
  sealed abstract class SinkMode(val typeName: String) extends Product with Serializable

  object SinkMode {

    /**
     * The upsert modes write into a table by its schema's keys. The schema is not serializable;
     * take from it what a running sink needs before the sink is serialized.
     */
    sealed trait UpsertLike extends SinkMode {
      val schema: ResolvedSchema
    }

    /** Every row is appended. */
    case object Insert extends SinkMode("INSERT")

    /** Inserts and updates are upserted by key, deletes delete by key; update-before rows are dropped. */
    final case class Upsert(schema: ResolvedSchema) extends SinkMode("UPSERT") with UpsertLike

    /** Every row kind, update-before included, is handed to the writer (e.g. as collapsing sign rows). */
    final case class UpsertAll(schema: ResolvedSchema) extends SinkMode("UPSERT_ALL") with UpsertLike
  }
}
