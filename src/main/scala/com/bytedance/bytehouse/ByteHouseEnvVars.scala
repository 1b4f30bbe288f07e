package com.bytedance.bytehouse

/**
 * Settings read from the process environment.
 */
object ByteHouseEnvVars {

  /**
   * An environment variable, read on every `get()`, so a value set after start-up is seen.
   */
  final case class EnvVar(name: String) {
    def get(): Option[String] = sys.env.get(name)
  }

  val envClickhouseUsername: EnvVar = EnvVar("CLICKHOUSE_USERNAME")
  val envClickhousePassword: EnvVar = EnvVar("CLICKHOUSE_PASSWORD")

}
