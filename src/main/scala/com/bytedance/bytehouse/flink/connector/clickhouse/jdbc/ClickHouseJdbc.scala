/*
 * Builds the JDBC connection settings for the ClickHouse client driver from a ClickHouseConfig.
 * Config.by puts together constant settings, timeouts, credentials or an access-token header,
 * optional fixed credentials for Dorado shard discovery, and a combined custom-settings string.
 * The resulting Config keeps these as a property map, with a masked view for output.
 * DriverSettingKeyNames takes every key from the driver's own option definitions, so keys always
 * match what the driver reads.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.ByteHouseEnvVars.{envClickhousePassword, envClickhouseUsername}
import com.bytedance.bytehouse.commons.{Properties, StringOps}
import com.bytedance.bytehouse.commons.Properties.PropertiesType
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscoveryKind
import com.bytedance.bytehouse.jdbc.JdbcOctopus
import com.clickhouse.client.config.{ClickHouseClientOption, ClickHouseDefaults}
import com.clickhouse.client.http.config.ClickHouseHttpOption
import org.apache.logging.log4j.{Level, LogManager}

import scala.util.chaining._

object ClickHouseJdbc {

  val envUsername = envClickhouseUsername
  val envPassword = envClickhousePassword

  final case class Config(override val database: String,
      override val queryIdPrefix: Option[String],
      override val jdbcLogLevel: Level,
      override val properties: Properties.PropertiesType = Properties.PropertiesType.empty
      )
    extends JdbcOctopus.Config {

    /**
     * @return properties with the password and custom HTTP headers masked and the custom settings single-quoted.
     */
    override lazy val desensitizedProperties: PropertiesType = {
      // Computed lazily, once per instance, by mapping each entry: the password and custom HTTP
      // header values become "####", which hides the access token carried in the header. Custom
      // settings are quoted, and all other entries pass through unchanged.
      properties.map {
        case (DriverSettingKeyNames.password, _) =>
          DriverSettingKeyNames.password -> "####"
        case (DriverSettingKeyNames.customHttpHeaders, _) =>
          DriverSettingKeyNames.customHttpHeaders -> "####"
        case (DriverSettingKeyNames.customSettings, value) =>
          DriverSettingKeyNames.customSettings -> String.valueOf(value).singleQuoted
        case t => t
      }
    }

    /**
     * Keeps database, query ID prefix and log level, and replaces only the property map.
     */
    override def copyWith(newProps: PropertiesType): JdbcOctopus.Config = this.copy(properties = newProps)
  }

  object Config {
    @transient private lazy val log = LogManager.getLogger(getClass)

    private val baseConstantProps: PropertiesType = PropertiesType(
      DriverSettingKeyNames.compress -> false
    )

    /**
     * Each operand of the final ++ is a separate property group; customProps can throw
     * IllegalArgumentException when the CE gateway IDs are missing.
     */
    def by(ckConfig: ClickHouseConfig): Config = {
      // Both timeouts come from one duration in different units. For example, a 30 second
      // jdbcQueryTimeout gives a max execution time of 30 and a socket timeout of 30000.
      val baseProps = PropertiesType(
        DriverSettingKeyNames.maxExecutionTime -> ckConfig.jdbcQueryTimeout.toSeconds.toInt, // Server side query timeout
        DriverSettingKeyNames.socketTimeout -> ckConfig.jdbcQueryTimeout.toMillis.toInt, // Network level send/receive timeout
      ) ++ directConnectionPropertiesBy(ckConfig)

      val doradoProps = {
        // Compares against the raw discovery kind string, whereas customProps matches on the typed
        // kind.
        if (ClickHouseShardDiscoveryKind.DoradoApiClusters.name == ckConfig.shardDiscoveryKind) {
          log.info("Using Dorado API for shard discovery")
          PropertiesType(
            DriverSettingKeyNames.user -> "dba",
            DriverSettingKeyNames.password -> "<password>",
          )
        } else {
          PropertiesType.empty
        }
      }

      Config(
        database = ckConfig.database,
        queryIdPrefix = ckConfig.queryIdPrefix,
        jdbcLogLevel = ckConfig.typedJdbcLogLevel,
        baseConstantProps ++ baseProps ++ doradoProps ++ customProps(ckConfig)
      )
    }

    // An access token takes precedence: it is sent as the Authorization header, as ClickHouseCredentials.fromAccessToken does
    private def directConnectionPropertiesBy(ckConfig: ClickHouseConfig): PropertiesType = ckConfig.accessToken.fold {
      (ckConfig.username orElse envUsername.get()) match {
        case Some(username) =>
          val password = (ckConfig.password orElse envPassword.get())
            .getOrElse(throw new IllegalArgumentException("Missing password"))

          PropertiesType(
            DriverSettingKeyNames.user -> username,
            DriverSettingKeyNames.password -> password,
          )
        case None =>
          log.warn("Missing username and password for direct JDBC connection")
          PropertiesType.empty
      }
    }(token => PropertiesType(DriverSettingKeyNames.customHttpHeaders -> s"authorization=$token"))

    private def customProps(ckConfig: ClickHouseConfig): PropertiesType = {
      // An absent jdbcCustomSettings contributes an empty map rather than an empty string.
      val jdbcSettings = ckConfig.jdbcCustomSettings.map { settings =>
        PropertiesType(DriverSettingKeyNames.customSettings -> settings)
      }.getOrElse(PropertiesType.empty)

      val ceServiceGatewaySettings = ckConfig.typedShardDiscoveryKind match {
        case ClickHouseShardDiscoveryKind.ByteHouseCeServiceGateway =>
          PropertiesType(
            DriverSettingKeyNames.customSettings -> bytehouseCeServiceGatewaySettings(ckConfig)
          )
        case _ => PropertiesType.empty
      }

      // Both sources write the same customSettings key, so they are joined into one value rather
      // than one replacing the other. The merged result is logged before it is returned.
      Properties.PropertiesType.mergeStringValue(
        DriverSettingKeyNames.customSettings,
        jdbcSettings,
        ceServiceGatewaySettings
      ).tap(prop => log.info(s"All the custom settings are : $prop"))
    }

    /**
     * See [[com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.ByteHouseCeGatewayConnectable.JdbcSettings]]
     */
    private def bytehouseCeServiceGatewaySettings(ckConfig: ClickHouseConfig): String = {
      // Elements are built in order, so a missing account ID throws before the user ID is checked.
      // isServiceAccount is always true here.
      val settings = List(
        ByteHouseCeGatewayConnectable.JdbcSettings.clusterName -> ckConfig.clusterName,
        ByteHouseCeGatewayConnectable.JdbcSettings.isServiceAccount -> true,
        ByteHouseCeGatewayConnectable.JdbcSettings.apiAccountIdParam ->
          ckConfig.apiAccountId.getOrElse(throw new IllegalArgumentException(
            "Missing account ID for connecting to ByteHouse CE Gateway")),
        ByteHouseCeGatewayConnectable.JdbcSettings.apiUserIdParam ->
          ckConfig.apiUserId.getOrElse(throw new IllegalArgumentException(
            "Missing user ID for connecting to ByteHouse CE Gateway")),
      )
      // Joins each pair as "key = value" with ", ". For example, two pairs (a, 1) and (b, 2) give
      // "a = 1, b = 2".
      settings.map { case (key, value) => s"$key = $value" }.mkString(", ")
    }

  }

  /**
   * This instance should contain constant names from the underlying driver
   */
  object DriverSettingKeyNames {
    lazy val user = ClickHouseDefaults.USER.getKey
    lazy val password = ClickHouseDefaults.PASSWORD.getKey
    lazy val compress = ClickHouseClientOption.COMPRESS.getKey
    lazy val customHttpHeaders = ClickHouseHttpOption.CUSTOM_HEADERS.getKey
    lazy val customSettings = ClickHouseClientOption.CUSTOM_SETTINGS.getKey
    lazy val maxExecutionTime = ClickHouseClientOption.MAX_EXECUTION_TIME.getKey
    lazy val socketTimeout = ClickHouseClientOption.SOCKET_TIMEOUT.getKey
  }

}
