/*
 * Defers creating a statement, and with it opening the connection, until first use. It ties the
 * two lifetimes together, so closing the statement also closes its connection.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.{Connection, PreparedStatement, Statement}

/** A statement created on the first `apply()` over its own lazy connection; `close()` closes both. */
class LazyStatement(connection: LazyConnection, create: Connection => Statement) extends AutoCloseable {
  private var statement: Option[Statement] = None

  def apply(): Statement = synchronized {
    statement.getOrElse { val s = create(connection()); statement = Some(s); s }
  }

  override def close(): Unit = synchronized {
    // The `finally` forgets the statement and closes the connection even when closing the
    // statement throws. A later `apply()` then opens both again.
    try statement.foreach(_.close()) finally { statement = None; connection.close() }
  }
}

final class LazyPreparedStatement(connection: LazyConnection, magnet: JdbcPreparedStatement.PreparedStatementMagnet)
  extends LazyStatement(connection, magnet(_)) {
  /**
   * The cast holds because the magnet passed to the parent creates only `PreparedStatement`s.
   */
  override def apply(): PreparedStatement = super.apply().asInstanceOf[PreparedStatement]
}
