package com.bytedance.bytehouse.flink.connector.clickhouse.selection

/**
 * Sealed, so every strategy is declared in this file, each under the name the `shardingStrategy`
 * option takes.
 */
sealed abstract class ClickHouseShardingStrategy(
  val name: String) extends Product with Serializable

object ClickHouseShardingStrategy extends Serializable {

  /**
   * Rows are not routed by their values.
   */
  case object NoSharding extends ClickHouseShardingStrategy("NONE")

  /**
   * A row goes to the shard that the sharding expression over its sharding key columns picks, modulo
   * the shard count, as the Distributed engine places it.
   */
  case object HashSharding extends ClickHouseShardingStrategy("HASH")

  // Strategies keyed by their upper-case name
  @transient
  private lazy val strategyNames: Map[String, ClickHouseShardingStrategy] =
    Seq(NoSharding, HashSharding).map(s => s.name -> s).toMap

  /**
   * Matching ignores case: "hash" and "Hash" both resolve to HASH.
   */
  def containsName(name: String): Boolean =
    strategyNames.contains(name.toUpperCase())

  /**
   * Unknown names give None rather than an error.
   */
  def forName(name: String): Option[ClickHouseShardingStrategy] =
    strategyNames.get(name.toUpperCase())
}
