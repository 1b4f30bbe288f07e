/*
 * Creates builders for a ClickHouse sink that writes to many tables. A shared base config carries
 * the cluster name, placeholder database and table names, no sharding, upsert mode and auto
 * inference. MultiTable is generic over a record serializer, and MultiRowDataTable fixes it to the
 * trivial RowData serializer. The Java-facing constructors turn a java.time.Duration into a Scala
 * duration. copy rebuilds the table cache for the new config, and buildSinkFunction hands config,
 * cache, interval and serializer to ClickHouseMultiSinkFunction.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.api.java

import java.time.Duration

import com.bytedance.bytehouse.commons.Preconditions._
import com.bytedance.bytehouse.commons.JavaDurationOps
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction.{RecordSerializer, TrivialRowDataRecordSerializer}
import com.bytedance.bytehouse.flink.connector.clickhouse._

import org.apache.flink.table.data.RowData

object ClickHouseMultiSinkFunctionBuilder {
  /**
   * The cluster name is the only real input and goes through checkNonBlank first.
   */
  def baseClickHouseConfig(clusterName: String): ClickHouseConfig = ClickHouseConfig(
    clusterName = checkNonBlank(clusterName),
    database = "<dummy>",
    tableName = "<dummy>",
    shardingStrategy = "NONE",
    sinkMode = Some("Upsert"),
    autoInferenceEnable = true
  )

  final class MultiRowDataTable(
    config: ClickHouseConfig,
    tableCache: ClickHouseTableCache,
    cleanupInterval: scala.concurrent.duration.Duration
  ) extends MultiTable[RowData](config, tableCache, cleanupInterval, TrivialRowDataRecordSerializer) {

    /**
     * baseClickHouseConfig runs twice here, so the cache and the builder get equal but separate
     * config objects.
     */
    def this(clusterName: String, cleanupInterval: Duration) {
      this(
        config = baseClickHouseConfig(clusterName),
        tableCache = new CeTableCache(baseClickHouseConfig(clusterName)),
        cleanupInterval = cleanupInterval.asScala
      )
    }
  }

  class MultiTable[IN](
    protected override val config: ClickHouseConfig,
    tableCache: ClickHouseTableCache,
    cleanupInterval: scala.concurrent.duration.Duration,
    serializer: RecordSerializer[IN]) extends ClickHouseMultiSinkFunctionBuilderLike[IN] {

    def this(clusterName: String, cleanupInterval: Duration, serializer: RecordSerializer[IN]) {
      this(
        config = baseClickHouseConfig(clusterName),
        tableCache = new CeTableCache(baseClickHouseConfig(clusterName)),
        cleanupInterval = cleanupInterval.asScala,
        serializer = serializer)
    }

    /**
     * A fresh CeTableCache is built from the changed config instead of reusing the old cache.
     */
    override protected def copy(config: ClickHouseConfig): MultiTable[IN] = new MultiTable[IN](
      config,
      new CeTableCache(config),
      cleanupInterval,
      serializer
    )

    override protected def buildSinkFunction(): ClickHouseMultiSinkFunction[IN] =
      new ClickHouseMultiSinkFunction[IN](config, tableCache, cleanupInterval, serializer)
  }
}
