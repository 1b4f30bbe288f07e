package com.bytedance.bytehouse.clickhouse

/**
 * Upserts into a CollapsingMergeTree table: each row is written with a sign, 1 to add it and -1 to
 * cancel an earlier row.
 */
object CollapsingMergeTreeSqlUtils {

  /**
   * A prepared INSERT of the fields with the sign column at its 1-based position, e.g.
   * INSERT INTO `t` (`id`, `sign`, `name`) VALUES (?, ?, ?) for fields (id, name), sign column sign at 2.
   */
  def sqlUpsert(tableName: String, fieldNames: Array[String], signColName: String, signColIndex: Int,
                settings: Seq[ClickHouseSetting[_]]): String = {
    require(signColIndex >= 1 && signColIndex <= fieldNames.length + 1,
      s"Sign column index out of [1, ${fieldNames.length + 1}]: [Actual] $signColIndex")
    ClickHouseSqlUtils.sqlInsert(tableName, fieldNames.toSeq.patch(signColIndex - 1, Seq(signColName), 0),
      quoteIdentifier = true, settings)
  }
}
