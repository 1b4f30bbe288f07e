/*
 * Finds shards by querying system.clusters over JDBC for the configured cluster name. A service
 * discovery supplies the address to connect to, and a statement helper runs the query. Each
 * returned row, one per replica, becomes a ShardHostInfo built from its shard number and host
 * address.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.sqlSelect
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.WhereClauseSetting
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.{ClickHouseJdbc, ClickHouseJdbcStatementOctopus}
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery.ShardHostInfo
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.jdbc.LazyStatement
import com.bytedance.bytehouse.jdbc.ResultSetUtils.{KeyValueColumns, ResultSetOps}
import org.apache.logging.log4j.LogManager

object ClickHouseClusterShardDiscovery {

  final val DefaultServicePort = 8123
}

class ClickHouseClusterShardDiscovery(config: ClickHouseConfig) extends AbstractClickHouseShardDiscovery(config) {

  @transient private lazy val log = LogManager.getLogger

  override protected def getShardHostInfo: Seq[ShardHostInfo] = {
    val discovery = new ClickHouseServiceShardDiscovery(config)
    Using.resource(new ClickHouseJdbcStatementOctopus(
      paramsMagnetOpt = None,
      getShardUrls = discovery.lookUp _,
      jdbcConfig = ClickHouseJdbc.Config.by(config)
    )) { op =>
      // Using.resource closes the statement helper after the query result has been built.
      op.op(_ => (), getShardHostInfo)
    }
  }

  private def getShardHostInfo(stmt: LazyStatement): Seq[ShardHostInfo] = {
    // Rows are read as (shard_num, host_address) string pairs, and the result set is closed before
    // the count is logged.
    val hostInfoList: Seq[(String, String)] = Using.resource(stmt.apply().executeQuery(sqlSelectSystemClusters)) {
      _.parsedBy(KeyValueColumns("shard_num" -> "host_address"))
    }
    log.info(s"Successfully obtained shard host info: ${hostInfoList.size} shard replica(s) found")
    // The shard number comes back as text, so "2" gives id 2; text that is not a number throws
    // NumberFormatException.
    for ((numStr, host) <- hostInfoList) yield ShardHostInfo(numStr.toInt, host)
  }

  /**
   * Built and logged once per instance. It compares the back-quoted cluster column with the
   * single-quoted configured name.
   */
  private lazy val sqlSelectSystemClusters: String = {
    log.info(s"Cluster name: ${config.clusterName}")
    val where = WhereClauseSetting("cluster".backQuoted + " = " + config.clusterName.singleQuoted)
    sqlSelect()("system", "clusters", where)
  }
}
