/*
 * Tests the 'bytehouse-ce' SQL table sink end to end. Each test creates ClickHouse tables with
 * SinkTestSupport.query, declares a Flink table named sink over them with flink, runs INSERT
 * statements, and reads the result back from the servers. The cases cover plain inserts, hash
 * routing across two shards, changelog upserts into a UNIQUE KEY table, partial upserts that
 * ignore nulls, and sign rows for a CollapsingMergeTree table.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.sink

import com.bytedance.bytehouse.clickhouse.functions.CityHash64
import com.bytedance.bytehouse.flink.connector.clickhouse.sink.SinkTestSupport._
import org.apache.flink.table.api.{EnvironmentSettings, TableEnvironment}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import shaded.bytehouse.com.google.common.primitives.UnsignedLong
import stubs.clickhouse.StandInServer

class ClickHouseTableSinkTest {

  /** Creates the sink table over `table` of the cluster of `servers` and runs the statements. */
  private def flink(servers: Array[StandInServer], table: String, columns: String, options: String, statements: String*): Unit = {
    // A fresh TableEnvironment on every call, so the name sink can be declared again by a later
    // call in the same test.
    val tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode())
    tEnv.executeSql(s"CREATE TABLE sink ($columns) WITH ('connector' = 'bytehouse-ce', 'cluster-name' = 'c1', " +
      s"'database' = 'default', 'table' = '$table', 'shard-discovery-kind' = 'API_CLUSTERS', " +
      s"'shard-discovery-service-host' = '127.0.0.1', 'shard-discovery-service-port' = '${servers(0).port}'$options)")
    // await blocks until each statement's job has finished, so the caller's queries see every
    // written row.
    statements.foreach(tEnv.executeSql(_).await())
  }

  @Test def insertsRows(): Unit = withCluster(1) { s =>
    query(s(0), "CREATE TABLE t (id Int64, name String) ENGINE = MergeTree ORDER BY id")
    flink(s, "t", "id BIGINT, name STRING", "", "INSERT INTO sink VALUES (1, 'a'), (2, 'b'), (3, 'c')")
    assertEquals(Seq("1,a", "2,b", "3,c"), query(s(0), "SELECT id, name FROM t ORDER BY id"))
  }

  @Test def routesRowsToTheShardOfTheirHash(): Unit = withCluster(2) { s =>
    s.foreach(query(_, "CREATE TABLE t (id Int64, name String) ENGINE = MergeTree ORDER BY id"))
    flink(s, "t", "id BIGINT, name STRING", ", 'sharding-strategy' = 'HASH', 'sharding-expression' = 'cityHash64(id)'",
      "INSERT INTO sink VALUES " + (1 to 10).map(i => s"($i, 'n$i')").mkString(", "))
    for (shard <- 0 to 1) {
      // Recomputes each id's target shard as cityHash64(id) taken unsigned, modulo 2. The test
      // relies on the order of `s` matching the shard index that the HASH strategy picks.
      val expected = (1L to 10L).filter(id => CityHash64.applyToAny(id).mod(UnsignedLong.valueOf(2)).intValue == shard)
      assertEquals(expected.map(id => s"$id,n$id"), query(s(shard), "SELECT id, name FROM t ORDER BY id"))
    }
  }

  /**
   * The aggregation emits a changelog. For key 1, MAX goes from 'a' to 'c'. For key 3, it goes
   * from 'x' to 'y', and then the third row makes COUNT(*) equal 3, so a retraction deletes the
   * key. The table must end with only 1,c and 2,b.
   */
  @Test def changelogLeavesTheLatestRowPerKey(): Unit = withCluster(1) { s =>
    query(s(0), "CREATE TABLE u (k Int64, v String) ENGINE = MergeTree ORDER BY k UNIQUE KEY k")
    // key 1 is updated, key 3 updated and then deleted (its third row fails HAVING)
    flink(s, "u", "k BIGINT, v STRING, PRIMARY KEY (k) NOT ENFORCED", "", "INSERT INTO sink SELECT k, MAX(v) " +
      "FROM (VALUES (1, 'a'), (2, 'b'), (1, 'c'), (3, 'x'), (3, 'y'), (3, 'z')) AS t(k, v) GROUP BY k HAVING COUNT(*) < 3")
    assertEquals(Seq("1,c", "2,b"), query(s(0), "SELECT k, v FROM u ORDER BY k"))
  }

  @Test def writesPartialUpsertsAndCollapsingSignRows(): Unit = withCluster(1) { s =>
    query(s(0), "CREATE TABLE p (id Int64, a String, b String, c String) ENGINE = MergeTree ORDER BY id UNIQUE KEY id",
      "INSERT INTO p VALUES (1, 'a0', 'b0', 'c0')",
      "CREATE TABLE cm (id Int64, sign Int8, v String) ENGINE = CollapsingMergeTree(sign) ORDER BY id")
    // the sink mode comes from the DDL's UNIQUE KEY; a null of an update column leaves the value
    flink(s, "p", "id BIGINT, a STRING, b STRING, c STRING, PRIMARY KEY (id) NOT ENFORCED",
      ", 'provided-update-columns' = 'a,b', 'is-partial-upsert-ignore-null' = 'true'",
      "INSERT INTO sink VALUES (1, CAST(NULL AS STRING), 'b1', 'c1'), (2, 'a2', 'b2', 'c2')")
    // For existing key 1, only a and b are update columns: the null a keeps a0, b becomes b1, and
    // c stays c0 even though c1 was sent. The new key 2 gets a2 and b2, and c reads back as an
    // empty string.
    assertEquals(Seq("1,a0,b1,c0", "2,a2,b2,"), query(s(0), "SELECT id, a, b, c FROM p ORDER BY id"))
    // The update of key 1 from 'a' to 'b' arrives as a retraction and an insert. The sign column
    // records them as -1 for the old 'a' row and +1 rows.
    flink(s, "cm", "id BIGINT, v STRING", ", 'collapsing-sign-column-name' = 'sign'",
      "INSERT INTO sink SELECT k, MAX(v) FROM (VALUES (1, 'a'), (1, 'b')) AS t(k, v) GROUP BY k")
    // sorted is needed because the query has no ORDER BY. As strings, "1,-1,a" sorts before
    // "1,1,a" because '-' precedes '1'.
    assertEquals(Seq("1,-1,a", "1,1,a", "1,1,b"), query(s(0), "SELECT id, sign, v FROM cm").sorted)
  }
}
