package com.bytedance.bytehouse.jdbc

import java.sql.ResultSet

object ResultSetUtils {

  /** Reads a value from the current row of a result set. */
  trait ResultSetParser[T] {
    def parse(rs: ResultSet): T
  }

  /** The string values of two columns, named key first. */
  final case class KeyValueColumns(columns: (String, String)) extends ResultSetParser[(String, String)] {
    override def parse(rs: ResultSet): (String, String) = rs.getString(columns._1) -> rs.getString(columns._2)
  }

  object ValueStringParsers {
    /** The string value of one column. */
    final case class SingleColumn(name: String) extends ResultSetParser[String] {
      override def parse(rs: ResultSet): String = rs.getString(name)
    }
  }

  implicit class ResultSetOps(rs: ResultSet) {
    /** Every remaining row, parsed. */
    def parsedBy[T](parser: ResultSetParser[T]): Seq[T] =
      Iterator.continually(rs).takeWhile(_.next()).map(parser.parse).toVector
  }
}
