/*
 * Builds an octopus whose muscles are lazy prepared statements, one per shard, each on its own
 * lazy connection. `paramsMagnet`, for example `BySql`, prepares the statement only on the first
 * `apply()`, so generating or regenerating the muscles opens no connection until a muscle is used.
 */
package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.PreparedStatementMagnet

import java.sql.Driver

/** One lazily prepared statement per shard, each on its own connection. */
abstract class JdbcPreparedStatementOctopus[D <: Driver](
    protected val paramsMagnet: PreparedStatementMagnet,
    protected val getShardUrls: () => Seq[SchemedNetAddress],
    protected val jdbcConfig: JdbcOctopus.Config
)(implicit protected val driverMagnet: JdbcOctopus.DriverMagnet[D]) extends JdbcOctopus[LazyPreparedStatement, D] {
  /**
   * Closing this muscle closes its prepared statement and then its connection.
   */
  override protected def muscleOf(connection: LazyConnection): LazyPreparedStatement =
    new LazyPreparedStatement(connection, paramsMagnet)
}

object JdbcPreparedStatementOctopus {
  object MagnetAsConstructor extends JdbcOctopus.MagnetAsConstructor
}
