package com.bytedance.bytehouse.flink.connector.jdbc

object JdbcConfigDefaults {

  /**
   * A log4j level name: the level at which the JDBC layer logs its work.
   */
  final val DefaultJdbcLogLevel: String = "INFO"
}
