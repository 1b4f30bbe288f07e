/*
 * Checks how ClickHouse `CREATE TABLE` text is parsed: the engine name, its parameters, the
 * `SETTINGS` pairs, and the sharding expression and key columns of a `Distributed` engine. Each
 * case feeds a literal DDL string and compares the parsed values.
 */
package com.bytedance.bytehouse.clickhouse

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ClickHouseTableDdlInfoTest {
  /**
   * The anonymous subclass makes the abstract parser usable directly on any DDL string.
   */
  private def ddlInfo(ddl: String) = new AbstractClickHouseTableDdlInfo(ddl) {}

  private val localDdl =
    """CREATE TABLE db.events_local
      |(
      |    `event_id` UInt64,
      |    `amount` Decimal(18, 2),
      |    `d` Date
      |)
      |ENGINE = ReplicatedMergeTree('/clickhouse/tables/{shard}/events', '{replica}')
      |PARTITION BY toYYYYMM(d)
      |ORDER BY (event_id, d)
      |SETTINGS index_granularity = 8192, storage_policy = 'hot,cold'
      |COMMENT 'events'""".stripMargin

  private def distributedDdl(shardingExpr: String) =
    s"CREATE TABLE db.events (`event_id` UInt64) ENGINE = Distributed('c1', 'db', 'events_local', $shardingExpr)"

  @Test
  def readsEngineAndSettingsClauses(): Unit = {
    val info = ddlInfo(localDdl)
    assertEquals("ReplicatedMergeTree", info.engineName)
    // Quotes are stripped from the engine parameters, and the braces in the path stay as they are.
    assertArrayEquals(Array[AnyRef]("/clickhouse/tables/{shard}/events", "{replica}"), info.engineParameters.toArray[AnyRef])
    // The comma inside the quoted `storage_policy` value does not split the settings, and the
    // `COMMENT` after them is not read as a setting.
    assertEquals(Map("index_granularity" -> "8192", "storage_policy" -> "hot,cold"), info.settings.asScala.toMap)

    // An engine named without parentheses still yields its name, and the table has no settings
    // clause.
    val noSettings = ddlInfo("CREATE TABLE t (`id` UInt64) ENGINE = MergeTree ORDER BY id")
    assertEquals("MergeTree", noSettings.engineName)
    assertTrue(noSettings.settings.isEmpty)
    assertFalse(noSettings.optionalClauseSettings.isPresent)
    // With the second setting removed, the single remaining setting parses and ends before
    // `COMMENT`.
    assertEquals(Map("index_granularity" -> "8192"),
      ddlInfo(localDdl.replace(", storage_policy = 'hot,cold'", "")).settings.asScala.toMap)

    // A statement with no `ENGINE` clause gives an `IllegalArgumentException` instead of an empty
    // name.
    assertThrows(classOf[IllegalArgumentException], () => ddlInfo("CREATE VIEW v AS SELECT 1").engineName)
  }

  @Test
  def resolvesShardingFromDistributedEngine(): Unit = {
    val ddl = distributedDdl("cityHash64(bitAnd(event_id, 15))")
    // Parameters split only on top-level commas, so the fourth keeps the commas nested inside
    // `bitAnd(...)`.
    assertEquals(Array("c1", "db", "events_local", "cityHash64(bitAnd(event_id, 15))").toSeq, ddlInfo(ddl).engineParameters.toSeq)
    assertEquals(Some("cityHash64(bitAnd(event_id, 15))"), ClickHouseSqlUtils.resolvedShardingExpression(ddl))
    // Only the column names in the expression form the key, so the constant 15 and the function
    // names are dropped.
    assertEquals(Some("event_id"), ClickHouseSqlUtils.resolvedShardingKey(ddl))
    // Backquotes are removed and the string literal 'c' is excluded, so the columns join as a,b
    // with no space.
    assertEquals(Some("a,b"), ClickHouseSqlUtils.resolvedShardingKey(distributedDdl("cityHash64(a, `b`, 'c')")))

    // no key column to hash, or no Distributed engine
    assertEquals(None, ClickHouseSqlUtils.resolvedShardingKey(distributedDdl("rand()")))
    // A local table has no `Distributed` engine, so there is no sharding expression.
    assertEquals(None, ClickHouseSqlUtils.resolvedShardingExpression(localDdl))
  }
}
