/*
 * Reads a table's `CREATE` statement by running the server's show-create query on one shard of a
 * statement octopus and taking the first column of the first row.
 */
package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.commons.Using

object JdbcOpsUtils {

  /** The `CREATE` statement of a table, as the server shows it. */
  def retrieveTableDdl(stmt: JdbcStatementOctopus[_])(database: String, table: String): String = {
    val sql = ClickHouseSqlUtils.sqlShowCreateTable(database, table)
    // The initializer passed to `op` does nothing, and `Using.resource` closes the result set
    // before the DDL string is returned.
    stmt.op(_ => (), (s: LazyStatement) => Using.resource(s().executeQuery(sql)) { rs =>
      // An empty result raises an exception, which `op` sees as a failed operation, as it would
      // any other exception.
      if (rs.next()) rs.getString(1) else throw new IllegalStateException(s"No DDL of table $database.$table")
    })
  }
}
