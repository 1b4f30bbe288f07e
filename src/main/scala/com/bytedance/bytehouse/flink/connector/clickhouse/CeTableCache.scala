/*
 * Loads one table's description on demand for ClickHouseTableCache. The columns are read from
 * system.columns through a statement opened on the table's shards, then turned into a Flink
 * schema. The sink mode comes either from the table's DDL, read through a ByteHouseCeClient, or
 * from the config. Both the statement and the client are opened inside load and closed by Using
 * before it returns, so nothing stays open between loads.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.{ClickHouseJdbc, ClickHouseJdbcStatementOctopus}
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.jdbc.LazyStatement
import com.bytedance.bytehouse.jdbc.ResultSetUtils._
import com.bytedance.bytehouse.flink.table.catalog.ClickhouseCatalog
import org.apache.flink.table.catalog.{Column, ObjectPath, ResolvedSchema}
import org.apache.logging.log4j.LogManager

/**
 * The tables of the server of `config`: the columns of a table from `system.columns`; with
 * `autoInferenceEnable`, its write path from its DDL (a UNIQUE KEY means upsert, anything else
 * insert), otherwise from the config's sink mode.
 */
final class CeTableCache(config: ClickHouseConfig) extends ClickHouseTableCache {

  @transient private lazy val log = LogManager.getLogger(getClass)

  override protected def load(path: ObjectPath): ClickHouseTableCache.Table = {
    // The database and table come from the requested path, not from the config, and both the query
    // parameters and the copied config use them.
    val (db, table) = (path.getDatabaseName, path.getObjectName)
    // Connections open in the database of the config
    val tableConfig = config.copy(database = db, tableName = table)
    val columns = Using.resource(new ClickHouseJdbcStatementOctopus(
      None, new ClickHouseShardDiscovery(tableConfig).retrieveUrls _, ClickHouseJdbc.Config.by(tableConfig))) {
      // op gets a no-op as its first argument; the second runs the query on the connection of the
      // lazily created statement. ORDER BY position keeps the columns in table order, which the
      // schema keeps.
      _.op(_ => (), (stmt: LazyStatement) =>
        Using.resource(stmt().getConnection.prepareStatement(CeTableCache.sqlColumns)) { ps =>
          ps.setString(1, db)
          ps.setString(2, table)
          Using.resource(ps.executeQuery())(_.parsedBy(KeyValueColumns("name" -> "type")))
        })
    }
    // An empty result means no such table, so loading fails here instead of building an empty
    // schema.
    require(columns.nonEmpty, s"Table $path not found")
    val schema = ResolvedSchema.of(columns.map { case (name, t) => Column.physical(name, ClickhouseCatalog.dataTypeOf(t)) }: _*)
    val sinkMode =
      // The client is new for each load, so its DDL cache lasts only for this call. A UNIQUE KEY
      // clause selects Upsert over the loaded schema, and the configured sink mode is not
      // consulted.
      if (config.autoInferenceEnable) Using.resource(new ByteHouseCeClient(tableConfig)) { client =>
        if (client.getCachedTableDdlInfo(db, table).optionalClauseUniqueKey.isPresent) SinkMode.Upsert(schema) else SinkMode.Insert
      }
      else tableConfig.getSinkMode(None, schema, None)
    log.info(s"Table $path: $schema, sink mode ${sinkMode.typeName}")
    ClickHouseTableCache.Table(schema, sinkMode)
  }
}

object CeTableCache {

  private val sqlColumns = "SELECT name, type FROM system.columns WHERE database = ? AND table = ? ORDER BY position"
}
