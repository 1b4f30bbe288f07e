/*
 * Checks the JDBC properties built from a ClickHouseConfig. The CE_SERVICE_GATEWAY cluster and
 * account settings are appended to the custom settings. The 1500 ms query timeout appears as a
 * 1500 ms socket timeout and as 1 second of max execution time. The desensitized properties mask
 * the password and quote the custom settings.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ClickHouseJdbc.DriverSettingKeyNames._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._

class ClickHouseJdbcTest {

  @Test def configMergesCustomSettingsAndMasksThePassword(): Unit = {
    val jdbc = ClickHouseJdbc.Config.by(ClickHouseConfig(shardDiscoveryKind = "CE_SERVICE_GATEWAY", clusterName = "c1",
      database = "db", tableName = "t", username = Some("u"), password = Some("secret"), jdbcQueryTimeout = 1500.millis,
      jdbcCustomSettings = Some("max_threads=2"), apiAccountId = Some("a1"), apiUserId = Some("u1")))
    val gatewaySettings = "cluster = c1, is_service_account = true, target_account_id = a1, target_user_id = u1"
    assertEquals(Map(user -> "u", password -> "secret", compress -> false, maxExecutionTime -> 1, socketTimeout -> 1500,
      customSettings -> s"max_threads=2,$gatewaySettings"), jdbc.properties)
    assertEquals(Some("####"), jdbc.desensitizedProperties.get(password))
    assertEquals(Some(s"'max_threads=2,$gatewaySettings'"), jdbc.desensitizedProperties.get(customSettings))
  }
}
