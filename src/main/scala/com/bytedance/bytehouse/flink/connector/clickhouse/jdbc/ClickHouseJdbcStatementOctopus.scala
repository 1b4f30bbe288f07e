/*
 * Specializes JdbcStatementOctopus for the ClickHouse driver with an optional statement magnet, a
 * shard-address function and ClickHouse JDBC config, and mixes in ByteHouseCeGatewayConnectable;
 * the query execution handler creates one with no magnet.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.JdbcStatement.StatementMagnet
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus.MagnetAsConstructor._
import com.clickhouse.jdbc.ClickHouseDriver

final class ClickHouseJdbcStatementOctopus(
    override protected val paramsMagnetOpt: Option[StatementMagnet],
    override protected val getShardUrls   : () => Seq[SchemedNetAddress],
    override protected val jdbcConfig     : ClickHouseJdbc.Config
) extends JdbcStatementOctopus[ClickHouseDriver](paramsMagnetOpt, getShardUrls, jdbcConfig) with ByteHouseCeGatewayConnectable
