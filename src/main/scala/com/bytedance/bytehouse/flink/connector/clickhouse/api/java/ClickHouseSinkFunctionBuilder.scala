/*
 * Builds Flink sink functions that write RowData into a ClickHouse table, in either insert or
 * upsert form. A builder made from a cluster, database and table name starts with an empty schema
 * and a config whose sharding strategy is "NONE"; the two kinds differ in the isUpsert flag. copy
 * lets the shared base produce an updated builder of the same concrete kind. buildSinkFunction
 * then feeds the schema's column names and types into a shard output format and wraps it in the
 * matching sink function.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.api.java

import com.bytedance.bytehouse.commons.Preconditions
import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.flink.connector.clickhouse.{ClickHouseConfig, ClickHouseShardOutputFormat, ClickHouseSinkFunction}
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData

import scala.collection.JavaConverters.{asScalaBufferConverter, seqAsJavaListConverter}

object ClickHouseSinkFunctionBuilder {

  /**
   * An empty column list, so a builder made from names alone passes empty name and type arrays to
   * its output format unless it is created with another schema.
   */
  final val dummyTableSchema = ResolvedSchema.of(List.empty[org.apache.flink.table.catalog.Column].asJava)

  /**
   * Each name goes through checkNonBlank before use; each caller then sets isUpsert on the
   * returned config.
   */
  private def baseClickHouseConfig(clusterName: String, database: String, tableName: String) =
    ClickHouseConfig(
      clusterName = Preconditions.checkNonBlank(clusterName),
      database = Preconditions.checkNonBlank(database),
      tableName = Preconditions.checkNonBlank(tableName),
      shardingStrategy = "NONE"
    )

  final class Insert(
    override protected val schema: ResolvedSchema,
    override protected val config: ClickHouseConfig)
    extends ClickHouseSinkFunctionBuilderLike[RowData, Insert] {

    def this(clusterName: String, database: String, tableName: String) = this(dummyTableSchema, baseClickHouseConfig(clusterName, database, tableName).copy(isUpsert = false))

    /**
     * Returns the concrete builder type, which is the second type parameter of the base trait.
     */
    override protected def copy(newSchema: ResolvedSchema, newConfig: ClickHouseConfig): Insert = new Insert(newSchema, newConfig)

    /**
     * Names and data types come from the same schema in the same order, so index i in both arrays
     * describes one column.
     */
    override protected def buildSinkFunction(): ClickHouseSinkFunction[RowData] = {
      new ClickHouseShardOutputFormat.Insert(
        config,
        schema.getColumnNames.asScala.toArray,
        schema.getColumnDataTypes.asScala.toArray,
        TypeInformation.of(classOf[RowData])
      ) pipe { it => new ClickHouseSinkFunction.Insert(it) }
    }
  }

  final class Upsert(
    override protected val schema: ResolvedSchema,
    override protected val config: ClickHouseConfig)
    extends ClickHouseSinkFunctionBuilderLike[RowData, Upsert] {

    // falls back to upsert mode derived from the schema
    implicit lazy private val sinkMode: SinkMode = config.getSinkMode(
      None,
      schema,
      Some(SinkMode.Upsert(schema))
    )

    /**
     * Same as Insert's name-only constructor, but with isUpsert set to true.
     */
    def this(clusterName: String, database: String, tableName: String) = this(dummyTableSchema, baseClickHouseConfig(clusterName, database, tableName).copy(isUpsert = true))

    override protected def copy(newSchema: ResolvedSchema, newConfig: ClickHouseConfig): Upsert = new Upsert(newSchema, newConfig)

    /**
     * Mirrors Insert.buildSinkFunction, using the upsert output format and sink function instead.
     */
    override protected def buildSinkFunction(): ClickHouseSinkFunction[RowData] = {
      new ClickHouseShardOutputFormat.Upsert(
        config,
        schema.getColumnNames.asScala.toArray,
        schema.getColumnDataTypes.asScala.toArray,
        TypeInformation.of(classOf[RowData])
      ) pipe { it => new ClickHouseSinkFunction.Upsert(it) }
    }
  }
}
