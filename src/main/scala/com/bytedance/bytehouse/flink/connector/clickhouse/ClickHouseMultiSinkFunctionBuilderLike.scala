package com.bytedance.bytehouse.flink.connector.clickhouse

/**
 * Sets up a multi-table sink function: each setting returns a new builder (see `copy`), and
 * `build()` makes the sink function.
 *
 * @tparam IN the type of the records
 */
trait ClickHouseMultiSinkFunctionBuilderLike[IN] {

  protected val config: ClickHouseConfig

  protected def copy(config: ClickHouseConfig): ClickHouseMultiSinkFunctionBuilderLike[IN]

  protected def buildSinkFunction(): ClickHouseMultiSinkFunction[IN]

  def build(): ClickHouseMultiSinkFunction[IN] = buildSinkFunction()

  /** How the shards of the cluster are found: a `ClickHouseShardDiscoveryKind` name and the address it asks. */
  def withShardDiscovery(kind: String, host: String, port: Int): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(shardDiscoveryKind = kind, shardDiscoveryServiceHost = host, shardDiscoveryServicePort = port))

  def withCredentials(username: String, password: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(username = Option(username), password = Option(password)))
}
