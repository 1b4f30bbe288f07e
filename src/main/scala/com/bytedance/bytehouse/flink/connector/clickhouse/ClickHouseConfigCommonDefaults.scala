package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.concurrent.duration._

trait ClickHouseConfigCommonDefaults {

  /**
   * Both the server's max execution time and the driver's socket timeout.
   */
  final val DefaultJdbcQueryTimeout: FiniteDuration = 30.seconds

  /**
   * The cap of the exponential backoff between retried JDBC operations.
   */
  final val DefaultJdbcMaxRetryBackoff: FiniteDuration = 10.seconds

  final val DefaultMetricsUpdateInterval: FiniteDuration = 10.seconds
  final val MinMetricsUpdateInterval: FiniteDuration = 1.second

  /**
   * A log4j level name.
   */
  final val DefaultMetricsLogLevel: String = "INFO"
}
