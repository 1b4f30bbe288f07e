/*
 * Flink gauge that returns the last Long passed to report, or zero before any call.
 */
package com.bytedance.bytehouse.flink.metrics

import org.apache.flink.metrics.Gauge

class SimpleGauge extends Gauge[Long] {
    private var value: Long = 0L
    def report(value: Long): Unit = this.value = value
    override def getValue(): Long = value
}
