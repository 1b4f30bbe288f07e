/*
 * Binds JdbcConnectionOctopus to the ClickHouse driver type and mixes in
 * ByteHouseCeGatewayConnectable; clickhouseJdbcConfig is public so the batch flush handler can
 * reuse it when building statements.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.JdbcConnectionOctopus
import com.bytedance.bytehouse.jdbc.JdbcConnectionOctopus.MagnetAsConstructor._
import com.clickhouse.jdbc.ClickHouseDriver

final class ClickHouseJdbcConnectionOctopus(
    override protected val getShardUrls: () => Seq[SchemedNetAddress],
    val clickhouseJdbcConfig          : ClickHouseJdbc.Config,
) extends JdbcConnectionOctopus[ClickHouseDriver](getShardUrls, clickhouseJdbcConfig) with ByteHouseCeGatewayConnectable
