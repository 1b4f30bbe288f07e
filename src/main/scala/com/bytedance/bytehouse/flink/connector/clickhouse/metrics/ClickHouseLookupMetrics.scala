package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import org.apache.flink.metrics.MetricGroup

/**
 * Lookup metrics of a ClickHouse table, in a group named by the table, e.g. `table.db.t`.
 */
final class ClickHouseLookupMetrics private (group: MetricGroup) extends AbstractClickHouseLookupMetrics(group)

object ClickHouseLookupMetrics {
  def apply(group: MetricGroup, config: ClickHouseConfig): AbstractClickHouseLookupMetrics =
    new ClickHouseLookupMetrics(group.addGroup("table", s"${config.database}.${config.tableName}"))
}
