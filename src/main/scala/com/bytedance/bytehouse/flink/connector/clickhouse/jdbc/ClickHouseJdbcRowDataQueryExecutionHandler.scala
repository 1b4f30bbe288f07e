/*
 * Runs row-data queries on ClickHouse through a ClickHouseJdbcStatementOctopus, which is either
 * passed in or built from a ClickHouseConfig, and closes that statement as part of its own close.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcRowDataQueryExecutionHandler

final class ClickHouseJdbcRowDataQueryExecutionHandler(opStmt: ClickHouseJdbcStatementOctopus)
    extends JdbcRowDataQueryExecutionHandler(opStmt) {

  def this(config: ClickHouseConfig) =
    // No magnet is given, and retrieveUrls is passed as a function value, so no shard lookup
    // happens while constructing.
    this(
      new ClickHouseJdbcStatementOctopus(
        paramsMagnetOpt = None,
        getShardUrls = new ClickHouseShardDiscovery(config).retrieveUrls,
        jdbcConfig = ClickHouseJdbc.Config.by(config)
      )
    )

  override def close(): Unit = {
    // The statement is closed first; if this throws, super.close is not reached.
    opStmt.close()
    super.close()
  }
}
