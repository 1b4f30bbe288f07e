/*
 * Defines the enumerator that hands ClickHouse source splits to readers; all split bookkeeping
 * lives in the inherited LazySplitEnumerator and the state object passed to it, so this class only
 * chooses how that state is built.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.enumerator

import com.bytedance.bytehouse.flink.api.connector.source.enumerator.LazySplitEnumerator
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.ClickHouseSourceSplit
import org.apache.flink.api.connector.source.SplitEnumeratorContext

final class ClickHouseSplitEnumerator(
  enumCtx: SplitEnumeratorContext[ClickHouseSourceSplit],
  enumState: ClickHouseSplitEnumeratorState)
  extends LazySplitEnumerator[ClickHouseSourceSplit, ClickHouseSplitEnumeratorState](enumCtx, enumState) {

  /**
   * A fresh job builds its state from the config, so the table's record count is read here, before
   * any split is assigned.
   */
  def this(config: ClickHouseConfig, enumCtx: SplitEnumeratorContext[ClickHouseSourceSplit]) = this(
    enumCtx,
    ClickHouseSplitEnumeratorState.init(config))

}
