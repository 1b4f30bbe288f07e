package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.metrics.SimpleGauge
import org.apache.flink.metrics.MetricGroup
import org.apache.logging.log4j.{Level, LogManager}

import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * The counts of a sink, reported every `metricsUpdateInterval` to gauges of the group
 * `clickhouse` of the sink's metric group, and logged then at `metricsLogLevel` (unless nothing
 * changed and `logMetricsWhenIdle` is off).
 */
final class ClickHouseSinkMetrics(group: MetricGroup, config: ClickHouseConfig) {

  @transient private lazy val log = LogManager.getLogger(getClass)

  /** Rows the sink was given */
  val recordsIn = new AtomicLong
  /** Rows dropped as invalid */
  val invalidRecords = new AtomicLong
  /** Rows written */
  val recordsOut = new AtomicLong
  /** Batches written */
  val flushes = new AtomicLong
  /** Failed attempts of writing a batch that were retried */
  val flushRetries = new AtomicLong

  private val counts = Seq("recordsIn" -> recordsIn, "invalidRecords" -> invalidRecords,
    "recordsOut" -> recordsOut, "flushes" -> flushes, "flushRetries" -> flushRetries)

  private val gauges: Seq[SimpleGauge] = {
    val clickhouseGroup = group.addGroup("clickhouse")
    counts.map { case (name, _) => clickhouseGroup.gauge[Long, SimpleGauge](name, new SimpleGauge) }
  }

  private val logLevel = Option(Level.getLevel(config.metricsLogLevel.trim.toUpperCase(Locale.ROOT)))
    .getOrElse(throw new IllegalArgumentException(s"Illegal metrics log level: ${config.metricsLogLevel}"))

  private var lastValues: Seq[Long] = Seq.fill(counts.size)(0L)

  /**
   * Reports the current counts to the gauges and logs them.
   */
  def update(): Unit = synchronized {
    val values = counts.map(_._2.get())
    gauges.zip(values).foreach { case (gauge, value) => gauge.report(value) }
    if (config.logMetricsWhenIdle || values != lastValues) {
      log.log(logLevel, s"Sink metrics of ${config.database}.${config.tableName}: " +
        counts.map(_._1).zip(values).map { case (name, value) => s"$name=$value" }.mkString(", "))
    }
    lastValues = values
  }
}
