package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.commons.StringOps

/**
 * A query-level setting, written `name = value` in a SETTINGS clause. Serializable, since settings
 * are kept in Flink functions.
 *
 * @param name  setting name, e.g. max_threads
 * @param value a Boolean (written 1 or 0), a number, or anything else (written single-quoted)
 */
class ClickHouseSetting[T](val name: String, val value: T) extends Serializable {
  require(name.nonBlank, "Blank setting name")

  /** e.g. `max_threads = 1`, `log_queries = 0`, `insert_quorum_timeout = '60s'` */
  def toSqlString: String = value match {
    case b: Boolean => s"$name = ${if (b) 1 else 0}"
    case n: java.lang.Number => s"$name = $n"
    case v => s"$name = ${String.valueOf(v).singleQuoted}"
  }
}

/**
 * The settings the connector adds to its queries.
 */
object ClickHouseSettings {

  /**
   * A Boolean setting, with its two values and `by` to pick one.
   */
  sealed abstract class BooleanSetting(val name: String) extends Serializable {
    final val Enable: ClickHouseSetting[Boolean] = new ClickHouseSetting(name, true)
    final val Disable: ClickHouseSetting[Boolean] = new ClickHouseSetting(name, false)

    final def by(enabled: Boolean): ClickHouseSetting[Boolean] = if (enabled) Enable else Disable
  }

  object LogQueries extends BooleanSetting("log_queries")

  object EnableLocalExecution extends BooleanSetting("enable_local_execution")

  object UseSyncPipelineExecutor extends BooleanSetting("use_sync_pipeline_executor")

  object UseUniqueIndexFilter extends BooleanSetting("use_unique_index_filter")

  object CompileExpressions extends BooleanSetting("compile_expressions")

  object EnableOptimizer extends BooleanSetting("enable_optimizer")

  final class MaxThreads(n: Int) extends ClickHouseSetting[Int]("max_threads", n) {
    require(n > 0, s"max_threads must be positive: [Actual] $n")
  }
}
