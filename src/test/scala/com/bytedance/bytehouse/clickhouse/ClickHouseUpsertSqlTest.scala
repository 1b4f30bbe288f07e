/*
 * Checks the generated INSERT and lookup SQL: column lists with one `?` per column, optional
 * identifier quoting, an extra delete-flag or sign column, and a `SETTINGS` clause placed where
 * ClickHouse expects it.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSettings.{LogQueries, MaxThreads}
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.clickhouse.UniqueKeyTableSqlUtils.Op
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ClickHouseUpsertSqlTest {
  private val fields = Array("id", "name", "price")

  @Test
  def uniqueKeyAndPartialUpsertColumns(): Unit = {
    // `Op.Delete` appends the `_delete_flag_` column and a fourth placeholder, and with quoting
    // off no backquotes appear.
    assertEquals("INSERT INTO t (id, name, price, _delete_flag_) VALUES (?, ?, ?, ?)",
      UniqueKeyTableSqlUtils.sqlUpsert("t", fields, Some(Op.Delete), quoteIdentifier = false, Nil))
    // `SETTINGS` goes between the column list and `VALUES`, and the enabled setting renders as 1.
    assertEquals("INSERT INTO `t` (`id`, `name`, `price`) SETTINGS log_queries = 1 VALUES (?, ?, ?)",
      UniqueKeyTableSqlUtils.sqlUpsert("t", fields, None, quoteIdentifier = true, Seq(LogQueries.Enable)))
    // A partial upsert lists only the given columns, one placeholder each.
    assertEquals("INSERT INTO t (id, price) VALUES (?, ?)",
      ClickhouseUpsertPartialSqlUtils.sqlUpsertPartial("t", Array("id", "price"), quoteIdentifier = false, Nil))
  }

  @Test
  def collapsingSignColumnTakesItsPosition(): Unit = {
    // The sign position counts from 1: position 3 puts sign before price, position 4 (fields.size
    // + 1) appends it, and position 5 is out of range.
    assertEquals("INSERT INTO `t` (`id`, `name`, `sign`, `price`) VALUES (?, ?, ?, ?)",
      CollapsingMergeTreeSqlUtils.sqlUpsert("t", fields, "sign", 3, Nil))
    assertEquals("INSERT INTO `t` (`id`, `name`, `price`, `sign`) VALUES (?, ?, ?, ?)",
      CollapsingMergeTreeSqlUtils.sqlUpsert("t", fields, "sign", 4, Nil))
    assertThrows(classOf[IllegalArgumentException], () => CollapsingMergeTreeSqlUtils.sqlUpsert("t", fields, "sign", 5, Nil))
  }

  @Test
  def lookupBindsKeysAndLaterSettingsWin(): Unit = {
    // When two settings sequences are concatenated, the later `max_threads = 4` replaces 1 while
    // `log_queries` keeps its place first.
    val settings = SettingsClauseSetting.of(Seq(LogQueries.Disable, new MaxThreads(1))) ++
      SettingsClauseSetting.of(Seq(new MaxThreads(4)))
    // Each key column becomes `= ?` and the conditions join with AND.
    assertEquals("SELECT `name`, `price` FROM `t` WHERE `id` = ? AND `name` = ? SETTINGS log_queries = 0, max_threads = 4",
      ClickHouseSqlUtils.sqlLookupWithSettings("t", Array("name", "price"), Array("id", "name"), settings))
  }
}
