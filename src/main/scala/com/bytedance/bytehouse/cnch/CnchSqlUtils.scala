package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.clickhouse.{ClickHouseSetting, ClickHouseSqlUtils}

object CnchSqlUtils {

  /**
   * A prepared INSERT, the settings before VALUES, e.g. INSERT INTO `t` (`a`, `b`) VALUES (?, ?)
   */
  def sqlInsertWithSettings(tableName: String, fieldNames: Array[String],
                            settings: Seq[ClickHouseSetting[_]]): String =
    ClickHouseSqlUtils.sqlInsertWithSettings(tableName, fieldNames, settings)
}
