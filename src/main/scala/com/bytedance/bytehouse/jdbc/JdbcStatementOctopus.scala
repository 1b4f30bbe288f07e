/*
 * Builds an octopus whose muscles are lazy plain statements, one per shard, each on its own lazy
 * connection, so nothing is opened until a muscle is first applied.
 */
package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.JdbcStatement.StatementMagnet

import java.sql.Driver

/** One lazily created statement per shard, each on its own connection. */
abstract class JdbcStatementOctopus[D <: Driver](
    protected val paramsMagnetOpt: Option[StatementMagnet],
    protected val getShardUrls: () => Seq[SchemedNetAddress],
    protected val jdbcConfig: JdbcOctopus.Config
)(implicit protected val driverMagnet: JdbcOctopus.DriverMagnet[D]) extends JdbcOctopus[LazyStatement, D] {
  override protected def muscleOf(connection: LazyConnection): LazyStatement =
    // With no magnet, the statement comes from `createStatement()`. With a magnet, the magnet
    // creates it on the opened connection.
    new LazyStatement(connection, c => paramsMagnetOpt.fold(c.createStatement())(_(c)))
}

object JdbcStatementOctopus {
  object MagnetAsConstructor extends JdbcOctopus.MagnetAsConstructor
}
