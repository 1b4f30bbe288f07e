package com.bytedance.bytehouse.flink.connector.clickhouse.api.java

import com.bytedance.bytehouse.flink.connector.clickhouse.{ClickHouseConfig, ClickHouseSinkFunction}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData

import scala.jdk.DurationConverters._

/**
 * Sets up a sink function: each setting returns a new builder (see `copy`), and `build()` makes
 * the sink function of the rows of `schema` into the table of `config`.
 *
 * @tparam T    the type of the rows
 * @tparam Self the type of the builder
 */
trait ClickHouseSinkFunctionBuilderLike[T <: RowData, Self <: ClickHouseSinkFunctionBuilderLike[T, Self]] {

  protected val schema: ResolvedSchema
  protected val config: ClickHouseConfig

  protected def copy(newSchema: ResolvedSchema, newConfig: ClickHouseConfig): Self

  protected def buildSinkFunction(): ClickHouseSinkFunction[T]

  def build(): ClickHouseSinkFunction[T] = {
    require(schema.getColumnCount > 0, "The schema of the rows has no columns; set it with withSchema")
    buildSinkFunction()
  }

  /** The columns of the rows, in order (and the primary key, the key of an upsert). */
  def withSchema(newSchema: ResolvedSchema): Self = copy(newSchema, config)

  /** How the shards of the cluster are found: a `ClickHouseShardDiscoveryKind` name and the address it asks. */
  def withShardDiscovery(kind: String, host: String, port: Int): Self =
    copy(schema, config.copy(shardDiscoveryKind = kind, shardDiscoveryServiceHost = host, shardDiscoveryServicePort = port))

  def withCredentials(username: String, password: String): Self =
    copy(schema, config.copy(username = Option(username), password = Option(password)))

  def withFlushBatchSize(size: Int): Self = copy(schema, config.copy(flushBatchSize = size))

  def withFlushInterval(interval: java.time.Duration): Self = copy(schema, config.copy(flushInterval = interval.toScala))

  /** A `RowDataValidator.ValidationMode` name: NONE, SKIP or FAIL (invalid rows). */
  def withSinkDataValidationMode(mode: String): Self = copy(schema, config.copy(sinkDataValidationMode = mode))

  /** How many times a failed flush is retried, and the cap of the backoff between the attempts. */
  def withFlushMaxRetries(maxRetries: Int, maxBackoff: java.time.Duration): Self =
    copy(schema, config.copy(flushMaxRetries = maxRetries, jdbcMaxRetryBackoff = maxBackoff.toScala))
}
