/*
 * Makes each shard's muscle its lazy connection itself, so `op` hands callers a `LazyConnection`
 * that they apply to open or reuse the shard's connection.
 */
package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress

import java.sql.Driver

/** One lazily opened connection per shard. */
abstract class JdbcConnectionOctopus[D <: Driver](
    protected val getShardUrls: () => Seq[SchemedNetAddress],
    protected val jdbcConfig: JdbcOctopus.Config
)(implicit protected val driverMagnet: JdbcOctopus.DriverMagnet[D]) extends JdbcOctopus[LazyConnection, D] {
  override protected def muscleOf(connection: LazyConnection): LazyConnection = connection
}

object JdbcConnectionOctopus {
  /**
   * Import its implicit where such an octopus is constructed, so the driver magnet is built from
   * the driver's `ClassTag`.
   */
  object MagnetAsConstructor extends JdbcOctopus.MagnetAsConstructor
}
