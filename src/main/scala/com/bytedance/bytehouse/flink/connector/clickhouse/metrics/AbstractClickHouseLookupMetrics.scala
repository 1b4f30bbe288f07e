package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import com.bytedance.bytehouse.flink.metrics.SimpleGauge
import org.apache.flink.metrics.MetricGroup

import java.util.concurrent.atomic.AtomicLong
import scala.concurrent.duration.FiniteDuration

/**
 * Gauges of a lookup function on `group`: the lookup queries made, the keys they asked for, the rows
 * they found, the attempts that failed, and the latency of the latest lookup in milliseconds.
 */
abstract class AbstractClickHouseLookupMetrics(group: MetricGroup) {

  private val queries, keys, rows, failures = new AtomicLong()

  private val queryCount = group.gauge[Long, SimpleGauge]("lookupQueryCount", new SimpleGauge)
  private val keyCount = group.gauge[Long, SimpleGauge]("lookupKeyCount", new SimpleGauge)
  private val rowCount = group.gauge[Long, SimpleGauge]("lookupRowCount", new SimpleGauge)
  private val failureCount = group.gauge[Long, SimpleGauge]("lookupFailureCount", new SimpleGauge)
  private val latencyMillis = group.gauge[Long, SimpleGauge]("lookupLatencyMillis", new SimpleGauge)

  /** A lookup query of `lookupKeys` keys found `foundRows` rows, `latency` after it started */
  def reportLookup(lookupKeys: Int, foundRows: Int, latency: FiniteDuration): Unit = {
    queryCount.report(queries.incrementAndGet())
    keyCount.report(keys.addAndGet(lookupKeys))
    rowCount.report(rows.addAndGet(foundRows))
    latencyMillis.report(latency.toMillis)
  }

  /** An attempt of a lookup query failed */
  def reportFailure(): Unit = failureCount.report(failures.incrementAndGet())
}
