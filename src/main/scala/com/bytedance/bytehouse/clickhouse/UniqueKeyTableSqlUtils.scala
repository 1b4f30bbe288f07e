package com.bytedance.bytehouse.clickhouse

/**
 * Upserts into a table with a UNIQUE KEY: an INSERT replaces the row of the same key.
 */
object UniqueKeyTableSqlUtils {

  /** The column whose value 1 deletes the row of the key instead of upserting it */
  final val DeleteFlagColumnName = "_delete_flag_"

  /**
   * What the rows of an upsert statement may do.
   */
  sealed abstract class Op extends Product with Serializable

  object Op {
    /** Rows also bind the delete flag, the last parameter: 1 deletes the row of the key, 0 upserts it */
    case object Delete extends Op
  }

  /**
   * A prepared upsert, e.g. INSERT INTO t (id, name, _delete_flag_) VALUES (?, ?, ?) for Some(Op.Delete)
   * and INSERT INTO t (id, name) VALUES (?, ?) otherwise.
   *
   * @param quoteIdentifier whether table and column names are back-quoted
   */
  def sqlUpsert(tableName: String, fieldNames: Array[String], op: Option[Op], quoteIdentifier: Boolean,
                settings: Seq[ClickHouseSetting[_]]): String = {
    val deleteFlag = if (op.contains(Op.Delete)) Seq(DeleteFlagColumnName) else Nil
    ClickHouseSqlUtils.sqlInsert(tableName, fieldNames.toSeq ++ deleteFlag, quoteIdentifier, settings)
  }
}
