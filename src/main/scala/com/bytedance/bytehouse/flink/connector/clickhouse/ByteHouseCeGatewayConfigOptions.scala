/*
 * Declares the Flink options for the gateway host and port, with keys built by
 * ByteHouseCeGatewayConfig.optionKey.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import org.apache.flink.configuration.ConfigOption
import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._

trait ByteHouseCeGatewayConfigOptions {
    /**
     * No default is given, so the host stays unset unless configured.
     */
    val gatewayHost: ConfigOption[String] = stringOption(
        ByteHouseCeGatewayConfig.optionKey("host"),
        None,
        Some("the host of ByteHouse CE Gateway")
    )

    /**
     * Defaults to 8123, so a port is present even when no host is.
     */
    val gatewayPort: ConfigOption[Integer] = intOption(
        ByteHouseCeGatewayConfig.optionKey("port"),
        Some(8123),
        Some("the port of ByteHouse CE Gateway")
    )
}
