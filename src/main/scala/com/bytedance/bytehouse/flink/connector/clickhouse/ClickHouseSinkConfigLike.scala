package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.jdbc.UserDefinedDml
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.types.RowKind

import scala.concurrent.duration.Duration

/**
 * The settings of the sinks.
 */
trait ClickHouseSinkConfigLike {

  val groupByKey: Option[String]
  val groupByExpression: Option[String]
  val groupByNumberOfGroups: Option[Int]
  val partitionKey: Option[String]
  val partitionExpression: Option[String]

  val flushInterval: Duration
  val flushBatchSize: Int
  val flushQueueCapacity: Int
  val flushMaxRetries: Int
  val flushParallelism: Option[Int]
  val maxRowsPerSecond: Option[Long]
  val maxPartitionsPerBatch: Option[Int]

  val sinkMode: Option[String]
  val isUpsert: Boolean
  val providedUpdateColumns: Option[String]
  val isPartialUpsertIgnoreNull: Boolean
  val userDefinedDml: Option[UserDefinedDml]

  val sinkDataValidationMode: String
  val logInvalidFieldValue: Boolean
  val logRecordsIn: Boolean
  val logRecordsOut: Boolean
  val isCheckpointDrainBuffer: Boolean

  /**
   * The first of: the `sinkMode` named by the option (an unknown name throws), upsert when
   * `isUpsert`, upsert when the upstream changelog holds more than inserts, `default`, insert. The
   * by-name arguments are evaluated only when reached.
   */
  def getSinkMode(
      upstreamChangelogMode: => Option[ChangelogMode],
      schema: ResolvedSchema,
      default: => Option[SinkMode]
  ): SinkMode =
    sinkMode.map { name =>
      Seq(SinkMode.Insert, SinkMode.Upsert(schema), SinkMode.UpsertAll(schema))
        .find(_.typeName.equalsIgnoreCase(name))
        .getOrElse(throw new IllegalArgumentException(s"Invalid sink mode: $name"))
    }
      .orElse(Option.when(isUpsert)(SinkMode.Upsert(schema)))
      .orElse(upstreamChangelogMode.filterNot(_.containsOnly(RowKind.INSERT)).map(_ => SinkMode.Upsert(schema)))
      .orElse(default)
      .getOrElse(SinkMode.Insert)
}
