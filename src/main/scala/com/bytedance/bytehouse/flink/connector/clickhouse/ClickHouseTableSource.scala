/*
 * Turns a resolved schema and a ClickHouseConfig into Flink's scan and lookup runtime objects for
 * ClickHouse tables. The protected overrides are factory hooks declared by
 * AbstractClickHouseTableSource. A scan gets a ClickHouseSource built from this schema and the
 * produced row type. A lookup gets either a synchronous function, a per-key async function, or a
 * batching async function.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.api.connector.source.{AbstractSource => ByteHouseAbstractSource}
import com.bytedance.bytehouse.flink.connector.clickhouse.source.ClickHouseSource
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.connector.source.{DynamicTableSource, ScanTableSource}
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.{AsyncLookupFunction, LookupFunction}
import org.apache.flink.table.types.DataType

/**
 * The type argument ClickHouseConfig fixes the config type that the base class hands back to each
 * hook.
 */
final class ClickHouseTableSource(schema: org.apache.flink.table.catalog.ResolvedSchema, config: ClickHouseConfig)
    extends AbstractClickHouseTableSource[ClickHouseConfig](schema, config) {
  import org.apache.flink.table.connector.source.LookupTableSource.LookupContext

  override val asSummaryString: String = "ClickHouse Table Source"

  override protected def getScanSource(
      ctx: ScanTableSource.ScanContext,
      config: ClickHouseConfig,
      producedType: TypeInformation[RowData]
  ): ByteHouseAbstractSource[RowData, _, _] =
    // Here `config` is the method parameter, which shadows the constructor's config; `schema`
    // still comes from the constructor.
    new ClickHouseSource(schema, config, producedType)

  /**
   * The column names, their types and the lookup key names pass through to Sync unchanged.
   */
  override protected def getLookupFunction(
      ctx: LookupContext, config: ClickHouseConfig,
      fieldNames: Array[String], fieldTypes: Array[DataType], keyNames: Array[String]
  ): LookupFunction = new ClickHouseLookupFunction.Sync(config, fieldNames, fieldTypes, keyNames)

  /**
   * `isBatchLookup` only affects the async path. Synchronous lookup always uses `Sync`.
   */
  override protected def getAsyncLookupFunction(
      ctx: LookupContext, config: ClickHouseConfig,
      fieldNames: Array[String], fieldTypes: Array[DataType], keyNames: Array[String]
  ): AsyncLookupFunction = if (config.isBatchLookup)
    // The batching and per-key variants both receive the same key columns and config.
    new ClickHouseLookupFunction.AsyncBatch(config, fieldNames, fieldTypes, keyNames)
  else
    new ClickHouseLookupFunction.Async(config, fieldNames, fieldTypes, keyNames)

  /**
   * The copy shares the schema and config instances. No per-instance state is carried over.
   */
  override def copy(): DynamicTableSource =
    new ClickHouseTableSource(schema, config)

}
