/*
 * Builds Flink's runtime providers for this table. The scan path wraps the AbstractSource that a
 * subclass supplies. The lookup path maps the join's key indexes to column names, picks the
 * asynchronous or synchronous function that a subclass supplies, and wraps it in a partial-caching
 * provider when a cache is configured. Subclasses implement only the three factory methods; the
 * schema's physical row type supplies the field names and types, and the scan's type information.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.api.connector.source.AbstractSource
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.table.connector.source.LookupTableSource.{LookupContext, LookupRuntimeProvider}
import org.apache.flink.table.connector.source.ScanTableSource.{ScanContext, ScanRuntimeProvider}
import org.apache.flink.table.connector.source.lookup.cache.{DefaultLookupCache, LookupCache}
import org.apache.flink.table.connector.source.lookup.{AsyncLookupFunctionProvider, LookupFunctionProvider, PartialCachingAsyncLookupProvider, PartialCachingLookupProvider}
import org.apache.flink.table.connector.source.{LookupTableSource, ScanTableSource, SourceProvider}
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.{AsyncLookupFunction, LookupFunction}
import org.apache.flink.table.types.DataType

import scala.collection.JavaConverters._

/**
 * A table that Flink SQL reads (`SELECT … FROM`) through the scan source, and joins
 * (`JOIN … FOR SYSTEM_TIME AS OF`) through a lookup function: asynchronous when
 * `lookupAsyncScaleFactor` is positive, synchronous when it is 0. Its lookups are cached when
 * `lookupCacheMaxRows` is positive: up to that many keys, each for `lookupCacheTtl` if set, and
 * keys without rows too unless `lookupCacheSkipMissingKey`.
 */
abstract class AbstractClickHouseTableSource[C <: ClickHouseSourceConfig](schema: ResolvedSchema, config: C)
    extends ScanTableSource with LookupTableSource {

  /**
   * The produced type is derived from the physical row type, so computed and metadata columns of
   * the schema are not part of the scanned rows.
   */
  protected def getScanSource(ctx: ScanContext, config: C, producedType: TypeInformation[RowData]): AbstractSource[RowData, _, _]

  /**
   * keyNames follows the order of ctx.getKeys and holds names from fieldNames, which are the
   * physical columns in schema order.
   */
  protected def getLookupFunction(ctx: LookupContext, config: C,
      fieldNames: Array[String], fieldTypes: Array[DataType], keyNames: Array[String]): LookupFunction

  protected def getAsyncLookupFunction(ctx: LookupContext, config: C,
      fieldNames: Array[String], fieldTypes: Array[DataType], keyNames: Array[String]): AsyncLookupFunction

  private def physicalRowType: DataType = schema.toPhysicalRowDataType

  override def getChangelogMode: ChangelogMode = ChangelogMode.insertOnly()

  override def getScanRuntimeProvider(ctx: ScanContext): ScanRuntimeProvider =
    SourceProvider.of(getScanSource(ctx, config, ctx.createTypeInformation(physicalRowType)))

  /**
   * Example: with physical columns (id, name, city) and ctx.getKeys = [[0], [2]], keyNames is [id,
   * city]. A key path such as [2, 1], which points into a nested field, fails the require before
   * any function is built.
   */
  override def getLookupRuntimeProvider(ctx: LookupContext): LookupRuntimeProvider = {
    val fieldNames = DataType.getFieldNames(physicalRowType).asScala.toArray
    val fieldTypes = DataType.getFieldDataTypes(physicalRowType).asScala.toArray
    val keyNames = ctx.getKeys.map { key =>
      require(key.length == 1, "Lookup keys in nested columns are not supported")
      fieldNames(key(0))
    }
    // A scale factor of 0 or below selects the synchronous path, so async lookups need a positive
    // value.
    if (config.lookupAsyncScaleFactor > 0) {
      val function = getAsyncLookupFunction(ctx, config, fieldNames, fieldTypes, keyNames)
      // With no cache, fold gives the plain provider. With a cache, it gives the partial-caching
      // provider built on the same function.
      lookupCache.fold[LookupRuntimeProvider](AsyncLookupFunctionProvider.of(function))(PartialCachingAsyncLookupProvider.of(function, _))
    } else {
      val function = getLookupFunction(ctx, config, fieldNames, fieldTypes, keyNames)
      lookupCache.fold[LookupRuntimeProvider](LookupFunctionProvider.of(function))(PartialCachingLookupProvider.of(function, _))
    }
  }

  /**
   * lookupCache is a def, so each call builds a new cache; Option.when builds it only for a
   * positive row limit, so 0 means no caching. Missing keys are cached only when
   * lookupCacheSkipMissingKey is false. Without a TTL the cache gets no expireAfterWrite, and a
   * set TTL is passed in whole milliseconds.
   */
  private def lookupCache: Option[LookupCache] = Option.when(config.lookupCacheMaxRows > 0) {
    val builder = DefaultLookupCache.newBuilder()
      .maximumSize(config.lookupCacheMaxRows)
      .cacheMissingKey(!config.lookupCacheSkipMissingKey)
    config.lookupCacheTtl.fold(builder)(ttl => builder.expireAfterWrite(java.time.Duration.ofMillis(ttl.toMillis))).build()
  }
}
