/*
 * Points ClickHouse JDBC connections at a gateway when the address has a proxy, and otherwise
 * falls back to the inherited address builder. With a proxy, the URI is built from the proxy
 * address and the database, and the connection properties carry a custom setting naming the real
 * host so the gateway can forward to it. The self-type means this trait can only be mixed into a
 * JdbcOctopus for ClickHouseDriver, which supplies jdbcConfig.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.{JdbcAddressBuilder, JdbcOctopus}
import com.clickhouse.jdbc.ClickHouseDriver
import ClickHouseJdbc.DriverSettingKeyNames
import ByteHouseCeGatewayConnectable.JdbcSettings
import com.bytedance.bytehouse.commons.Properties.PropertiesType

import java.net.URI

trait ByteHouseCeGatewayConnectable extends JdbcAddressBuilder { this: JdbcOctopus[_, ClickHouseDriver] =>

  override protected def jdbcUriOf(url: SchemedNetAddress, database: String): URI = {
    url.schemedProxy match {
      // The URI targets the proxy, not the shard host itself.
      case Some(proxyUrl) => uriBuilderBase(proxyUrl, database).build()
      case None => super.jdbcUriOf(url, database)
    }
  }

  override def jdbcProperties(url: SchemedNetAddress): PropertiesType = {
    if (url.schemedProxy.isDefined) {
      // For a host "ck-3" the value is "custom_gw_force_ck_node=ck-3".
      val gatewayForwardSettings = PropertiesType(DriverSettingKeyNames.customSettings -> s"${JdbcSettings.gatewayForwardShardHost}=${url.address.host}")
      // Merged with the configured properties under the customSettings key.
      PropertiesType.mergeStringValue(DriverSettingKeyNames.customSettings, jdbcConfig.properties, gatewayForwardSettings)
    } else {
      super.jdbcProperties(url)
    }
  }
}

object ByteHouseCeGatewayConnectable {
  object JdbcSettings {
    lazy val clusterName = "cluster"
    lazy val gatewayForwardShardHost = "custom_gw_force_ck_node"
    lazy val isServiceAccount = "is_service_account"
    lazy val apiAccountIdParam = "target_account_id"
    lazy val apiUserIdParam = "target_user_id"
    lazy val apiAccountId = "apiAccountId"
    lazy val apiUserId = "apiUserId"
  }
}
