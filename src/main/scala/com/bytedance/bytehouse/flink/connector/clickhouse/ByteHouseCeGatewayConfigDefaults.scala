package com.bytedance.bytehouse.flink.connector.clickhouse

/**
 * The gateway has no address by default; the port's default (8123) is that of the `gatewayPort`
 * option in [[ByteHouseCeGatewayConfigOptions]].
 */
trait ByteHouseCeGatewayConfigDefaults
