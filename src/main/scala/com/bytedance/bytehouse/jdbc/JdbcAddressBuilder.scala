package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.commons.Properties.PropertiesType
import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}

import java.net.URI

/** Where and with which properties the connection to a shard URL is opened. */
trait JdbcAddressBuilder { this: JdbcOctopus[_, _] =>

  /** For example, `clickhouse` at 10.0.0.1:8123 and database `db` give `jdbc:clickhouse://10.0.0.1:8123/db`. */
  protected def uriBuilderBase(url: SchemedNetAddress, database: String): JdbcAddressBuilder.UriBuilder =
    JdbcAddressBuilder.UriBuilder(url.scheme, url.address, database)

  protected def jdbcUriOf(url: SchemedNetAddress, database: String): URI = uriBuilderBase(url, database).build()

  def jdbcProperties(url: SchemedNetAddress): PropertiesType = jdbcConfig.properties
}

object JdbcAddressBuilder {
  final case class UriBuilder(scheme: String, address: NetAddress, database: String) {
    def build(): URI = URI.create("jdbc:" + new URI(scheme, null, address.host, address.port, "/" + database, null, null))
  }
}
