package com.bytedance.bytehouse.jdbc

import java.sql.{Connection, PreparedStatement, Statement}

object JdbcStatement {
  /** How a statement is created on its connection (`createStatement()` when none is given). */
  trait StatementMagnet extends Serializable {
    def apply(connection: Connection): Statement
  }
}

object JdbcPreparedStatement {
  /** How a prepared statement is created on its connection. */
  trait PreparedStatementMagnet extends Serializable {
    def apply(connection: Connection): PreparedStatement
  }

  final case class BySql(sql: String) extends PreparedStatementMagnet {
    override def apply(connection: Connection): PreparedStatement = connection.prepareStatement(sql)
  }
}
