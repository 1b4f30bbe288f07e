package com.bytedance.bytehouse.flink.connector.clickhouse

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._

class ClickHouseConfigTest {

  private val base = ClickHouseConfig(clusterName = "c", database = "db", tableName = "t")

  private def rejects(message: String)(config: => ClickHouseConfig): Unit =
    assertTrue(assertThrows(classOf[IllegalArgumentException], () => config).getMessage.contains(message), message)

  @Test def requireChecksRejectInvalidSettings(): Unit = {
    rejects("Missing cluster name")(base.copy(clusterName = " "))
    rejects("Invalid shard discovery kind")(base.copy(shardDiscoveryKind = "DNS"))
    rejects("Invalid sharding strategy")(base.copy(shardingStrategy = "RANDOM"))
    rejects("Flush interval must be at least")(base.copy(flushInterval = 99.millis))
    rejects("Flush batch size must be at least 100")(base.copy(flushBatchSize = 99))
    rejects("Flush queue capacity")(base.copy(flushQueueCapacity = 0))
    rejects("Username and password need to coexist")(base.copy(username = Some("u")))
    rejects("Username and password need to coexist")(base.copy(password = Some("p")))
    rejects("Metrics update interval")(base.copy(metricsUpdateInterval = 999.millis))
    rejects("Lookup max retries must be positive")(base.copy(lookupMaxRetries = 0))
    // Bounds and names ignoring case pass
    base.copy(flushInterval = 100.millis, flushBatchSize = 100, shardDiscoveryKind = "local", shardingStrategy = "hash",
      username = Some("u"), password = Some("p"), metricsUpdateInterval = 1.second, lookupMaxRetries = 1)
    // Lazy checks throw only when read
    val badKinds = base.copy(clickhouseKind = "mysql", jdbcLogLevel = "LOUD")
    assertThrows(classOf[IllegalArgumentException], () => badKinds.typedClickHouseKind)
    assertThrows(classOf[IllegalArgumentException], () => badKinds.typedJdbcLogLevel())
    assertThrows(classOf[IllegalArgumentException], () => base.typedCredentials)
  }
}
