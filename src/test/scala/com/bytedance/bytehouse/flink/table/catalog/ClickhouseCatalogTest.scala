/*
 * Tests the 'bytehouse-ce' catalog against one StandInServer in batch mode. After shop.orders is
 * created over JDBC, the test checks that the catalog lists the database and table, maps the
 * ClickHouse column types to Flink types, and rejects CREATE TABLE. It then inserts a row through
 * the connector and reads it back, with the scan settings passed as a table hint.
 */
package com.bytedance.bytehouse.flink.table.catalog

import java.sql.DriverManager

import org.apache.flink.table.api.{EnvironmentSettings, TableEnvironment}
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.types.Row
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import stubs.clickhouse.StandInServer

import scala.collection.JavaConverters._
import scala.util.Using

class ClickhouseCatalogTest {

  @Test def readsTheServerAndWritesThroughTheConnector(): Unit = Using.resource(StandInServer.start("127.0.0.1", 0, "c1",
    java.util.List.of(), "default", "")) { server =>
    Using.resource(DriverManager.getConnection(s"jdbc:clickhouse://127.0.0.1:${server.port}/default")) { conn =>
      val stmt = conn.createStatement
      stmt.execute("CREATE DATABASE shop")
      stmt.execute("CREATE TABLE shop.orders (id Int64, name LowCardinality(String), price Nullable(Decimal(10, 2)), " +
        "tags Array(String), at DateTime64(3)) ENGINE = MergeTree ORDER BY id")
    }
    val tEnv = TableEnvironment.create(EnvironmentSettings.inBatchMode())
    tEnv.executeSql("CREATE CATALOG ch WITH ('type' = 'bytehouse-ce', 'default-database' = 'shop', " +
      "'connector' = 'bytehouse-ce', 'cluster-name' = 'c1', 'shard-discovery-kind' = 'SYSTEM_CLUSTERS', " +
      s"'shard-discovery-service-host' = '127.0.0.1', 'shard-discovery-service-port' = '${server.port}', " +
      s"""'address-mapping' = '"''127.0.0.1'':''127.0.0.1:${server.port}''"', """ +
      "'username' = 'default', 'password' = '')")
    tEnv.useCatalog("ch")
    def rows(sql: String) = tEnv.executeSql(sql).collect().asScala.toList
    assertTrue(rows("SHOW DATABASES").contains(Row.of("shop")))
    assertEquals(List(Row.of("orders")), rows("SHOW TABLES"))
    val schema = tEnv.from("orders").getResolvedSchema
    // Non-Nullable ClickHouse columns come out NOT NULL. LowCardinality(String) maps to STRING,
    // Nullable(Decimal(10, 2)) to a nullable DECIMAL, Array(String) to a NOT NULL array of NOT
    // NULL strings, and DateTime64(3) to TIMESTAMP(3).
    assertEquals(List(BIGINT().notNull(), STRING().notNull(), DECIMAL(10, 2), ARRAY(STRING().notNull()).notNull(),
      TIMESTAMP(3).notNull()), schema.getColumnDataTypes.asScala.toList)
    // Creating a table through the catalog must fail; any exception type passes.
    assertThrows(classOf[Exception], () => { tEnv.executeSql("CREATE TABLE t2 (id INT)"); () })

    tEnv.executeSql("INSERT INTO orders VALUES (1, 'pen', 1.50, ARRAY['a'], TIMESTAMP '2024-01-02 03:04:05.678')").await()
    // The catalog DDL gives no scan-host, scan-port or scan-order-by, so the read supplies them
    // through an OPTIONS hint on the fully qualified table.
    assertEquals(List(Row.of(Long.box(1L), "pen")), rows(s"SELECT id, name FROM ch.shop.orders " +
      s"/*+ OPTIONS('scan-host' = '127.0.0.1', 'scan-port' = '${server.port}', 'scan-order-by' = 'id') */"))
  }
}
