/*
 * Helpers shared by the sink tests. withCluster starts a cluster named c1 with the requested
 * number of StandInServers and closes all of them after the body, even if it throws. query runs
 * SQL on one server over JDBC and returns the result rows as strings.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.sink

import stubs.clickhouse.StandInServer

import java.sql.DriverManager
import scala.util.Using

object SinkTestSupport {

  def withCluster[T](shards: Int)(f: Array[StandInServer] => T): T = {
    val servers = StandInServer.startCluster("c1", shards, "default", "")
    try f(servers) finally servers.foreach(_.close())
  }

  /** Runs the statements on the server; the rows of each query as comma-joined values. */
  def query(server: StandInServer, statements: String*): Seq[String] = query(server.port, statements: _*)

  /**
   * Opens a new JDBC connection per call, which Using.resource closes afterwards. Statements whose
   * execute returns false contribute nothing. Each result row becomes getString of every column
   * joined by commas, so SELECT id, name gives "1,abc".
   */
  def query(port: Int, statements: String*): Seq[String] =
    Using.resource(DriverManager.getConnection(s"jdbc:clickhouse://127.0.0.1:$port/default")) { c =>
      statements.flatMap { sql =>
        val stmt = c.createStatement
        if (!stmt.execute(sql)) Nil else {
          val rs = stmt.getResultSet
          Iterator.continually(rs).takeWhile(_.next())
            .map(r => (1 to r.getMetaData.getColumnCount).map(r.getString).mkString(",")).toVector
        }
      }
    }
}
