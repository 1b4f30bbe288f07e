/*
 * Registers the connector metadata adapter under the instance name bytehouse-ce.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

object ByteHouseCeConnectorMetaAdapter extends AbstractClickHouseConnectorMetaAdapter {
    override val instanceName: String = "bytehouse-ce"
}
