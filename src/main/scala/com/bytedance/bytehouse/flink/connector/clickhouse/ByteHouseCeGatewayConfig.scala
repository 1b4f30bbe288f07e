/*
 * Holds the optional gateway host and port, and builds one address from them only when both are
 * set.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.net.NetAddress

trait ByteHouseCeGatewayConfig {
    val gatewayHost: Option[String]
    val gatewayPort: Option[Int]

    /**
     * Transient, so the address is left out of serialized form; being lazy, it is built from host
     * and port on first use.
     */
    @transient
    lazy val gatewayAddress: Option[NetAddress] = {
        for {
            host <- gatewayHost
            port <- gatewayPort
        } yield new NetAddress(host, port)
    }
}

object ByteHouseCeGatewayConfig {
    /**
     * For example, optionKey("port") gives bytehouse.ce.gateway.port.
     */
    def optionKey(identifier: String): String = "bytehouse.ce.gateway." + identifier
}
