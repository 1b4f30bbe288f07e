package com.bytedance.bytehouse.jdbc

import java.sql.Connection

/** A connection opened on the first `apply()`; `close()` closes it if it was opened. */
final class LazyConnection(open: () => Connection) extends AutoCloseable {
  private var connection: Option[Connection] = None

  def apply(): Connection = synchronized {
    connection.getOrElse { val c = open(); connection = Some(c); c }
  }

  override def close(): Unit = synchronized {
    try connection.foreach(_.close()) finally connection = None
  }
}
