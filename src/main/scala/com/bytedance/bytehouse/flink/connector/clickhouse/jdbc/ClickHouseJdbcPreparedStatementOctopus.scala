/*
 * Specializes JdbcPreparedStatementOctopus for the ClickHouse driver, forwarding a
 * prepared-statement magnet, a shard-address function and ClickHouse JDBC config to the parent,
 * and mixes in ByteHouseCeGatewayConnectable. The batch flush handler builds one per handler
 * around an INSERT magnet.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatementOctopus
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.PreparedStatementMagnet
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatementOctopus.MagnetAsConstructor._
import com.clickhouse.jdbc.ClickHouseDriver

final class ClickHouseJdbcPreparedStatementOctopus(
    override protected val paramsMagnet: PreparedStatementMagnet,
    override protected val getShardUrls: () => Seq[SchemedNetAddress],
    override protected val jdbcConfig  : ClickHouseJdbc.Config
) extends JdbcPreparedStatementOctopus[ClickHouseDriver](paramsMagnet, getShardUrls, jdbcConfig) with ByteHouseCeGatewayConnectable
