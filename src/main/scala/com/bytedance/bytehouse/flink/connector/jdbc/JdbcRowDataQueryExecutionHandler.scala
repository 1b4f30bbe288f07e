package com.bytedance.bytehouse.flink.connector.jdbc

import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.table.jdbc.RowDeserializer
import com.bytedance.bytehouse.jdbc.{JdbcStatementOctopus, LazyStatement}
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetOps
import org.apache.flink.table.data.RowData

import java.sql.PreparedStatement

/**
 * Runs queries built as they are run on the shards of `opStmt`, and returns their rows as RowData.
 * The statement is lent: whoever made it closes it.
 */
class JdbcRowDataQueryExecutionHandler(opStmt: JdbcStatementOctopus[_]) extends AutoCloseable {

  @volatile private var closed = false

  /**
   * Prepares `sql` on the connection of one of the statement's shards, sets its parameters by
   * `setParameters`, and returns every row of its result.
   */
  def query(sql: String, deserializer: RowDeserializer)(setParameters: PreparedStatement => Unit): Seq[RowData] = {
    require(!closed, "The query handler is closed")
    opStmt.op(_ => (), (s: LazyStatement) => Using.resource(s().getConnection.prepareStatement(sql)) { stmt =>
      setParameters(stmt)
      Using.resource(stmt.executeQuery())(_.parsedBy[RowData](deserializer.deserialize(_)))
    })
  }

  /** No query runs after this */
  override def close(): Unit = closed = true
}
