package com.bytedance.bytehouse.clickhouse

/**
 * Partial upserts into a table with a UNIQUE KEY: the row of the key changes in the given columns only.
 */
object ClickhouseUpsertPartialSqlUtils {

  /**
   * A prepared INSERT naming only the given columns (the key columns among them), e.g.
   * INSERT INTO t (id, price) VALUES (?, ?).
   *
   * @param quoteIdentifier whether table and column names are back-quoted
   */
  def sqlUpsertPartial(tableName: String, fieldNames: Array[String], quoteIdentifier: Boolean,
                       settings: Seq[ClickHouseSetting[_]]): String =
    ClickHouseSqlUtils.sqlInsert(tableName, fieldNames.toSeq, quoteIdentifier, settings)
}
